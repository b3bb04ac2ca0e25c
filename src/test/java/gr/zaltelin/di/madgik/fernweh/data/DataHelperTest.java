/*
 * Checks how DataHelper turns documents served by LocalCouch into stored stories and
 * organizations. It covers which fields fall back to another field or stay null, that a story
 * without a title is never stored, and that a failed download leaves the earlier row in place.
 * Each case downloads or syncs first, then reads the result back through DataHelper's getters.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import gr.zaltelin.di.madgik.fernweh.LocalCouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        LocalCouch.start(context);
    }

    @Test
    public void storyFieldsFallBackAndAStoryWithoutTitleIsRefused() {
        LocalCouch.route("GET /sandbox/123456", 200,
                "{\"_id\":\"123456\",\"title\":\"T\",\"short_description\":\"S\",\"genre\":null}");
        // The document has no long description, so the stored long description falls back to
        // short_description. Genre is null, and theme, duration and credits are absent; all four
        // read back as null.
        assertTrue(DataHelper.downloadSandboxStoryById("123456", context));
        Story story = DataHelper.getStoryWithStoryId(context, "123456");
        assertEquals("T", story.getTitle());
        assertEquals("S", story.getLongDescription());
        assertNull(story.getGenre());
        assertNull(story.getTheme());
        assertNull(story.getDuration());
        assertNull(story.getCredits());
        assertNull(story.getOrganization());
        // The image is the cover attachment URL of the sandbox document, with an updated query
        // appended.
        assertTrue(story.getImage(), story.getImage().startsWith("http://127.0.0.2:5984/sandbox/123456/cover?updated="));
        LocalCouch.route("GET /sandbox/123456", 500, "");
        // A 500 answer makes the download return false and leaves the row stored earlier
        // untouched.
        assertFalse(DataHelper.downloadSandboxStoryById("123456", context));
        assertEquals("T", DataHelper.getStoryWithStoryId(context, "123456").getTitle());

        LocalCouch.route("GET /sandbox/654321", 200, "{\"_id\":\"654321\",\"short_description\":\"S\"}");
        // Without a title the download returns false and no row is stored. The sync under museum
        // below refuses the same document in the same way.
        assertFalse(DataHelper.downloadSandboxStoryById("654321", context));
        assertNull(DataHelper.getStoryWithStoryId(context, "654321"));
        LocalCouch.route("GET /museum/654321", 200, "{\"_id\":\"654321\",\"short_description\":\"S\"}");
        DataHelper.syncStoryWithServer(context, "museum", "654321");
        assertNull(DataHelper.getStoryWithStoryId(context, "654321"));
    }

    @Test
    public void organizationFieldsFallBackAndAMissingOneIsNotStored() {
        LocalCouch.route("GET /organizations/org1", 200, "{\"_id\":\"org1\",\"url\":null}");
        DataHelper.syncOrganizationWithServer(context, "org1");
        Organization organization = DataHelper.getOrganizationFromProvider(context, "org1");
        // A missing name is stored as an empty string, while a missing or null url and description
        // read back as null.
        assertEquals("", organization.getName());
        assertNull(organization.getUrl());
        assertNull(organization.getDescription());
        assertTrue(organization.getLogo(),
                organization.getLogo().startsWith("http://127.0.0.2:5984/organizations/org1/logo?updated="));

        // No route is registered for org2, so its sync stores nothing.
        DataHelper.syncOrganizationWithServer(context, "org2");
        assertNull(DataHelper.getOrganizationFromProvider(context, "org2"));
    }
}
