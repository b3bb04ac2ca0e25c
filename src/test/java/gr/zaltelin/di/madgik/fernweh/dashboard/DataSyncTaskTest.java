/*
 * Runs DataSyncTask against routes given to LocalCouch, each a method and path with a status and
 * body, then checks what the content provider holds and which message the host screen shows. setUp
 * starts LocalCouch and opens a StoryLoaderActivity as host before every test. sync starts a task
 * and blocks until it is finished, so every assertion sees the task's completed work. The tests
 * cover a sync of all organizations, of a given list of organizations, of one organization limited
 * by a story list, and failing requests.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import gr.zaltelin.di.madgik.fernweh.LocalCouch;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract.OrganizationEntry;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract.StoryEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTaskTest {

    /**
     * The view read when the task gets an empty organization list, shared by the first and last
     * tests.
     */
    private static final String BY_NAME = "GET /organizations/_design/organizations/_view/byName";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The task reports through this activity, and the message checks read its window.
     */
    private Activity host;

    @Before
    public void setUp() throws IOException {
        LocalCouch.start(app);
        host = Robolectric.setupActivity(StoryLoaderActivity.class);
    }

    private void sync(DataSyncTask task) {
        task.execute();
        // AsyncTask sets FINISHED only after onPostExecute has run, so waiting for it ensures both
        // the stored rows and the shown message are final.
        LocalCouch.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private List<String> discontinued(String flag) {
        // The flag is joined into the selection as text, e.g. "discontinued=0"; sorting makes
        // comparisons independent of table order.
        List<String> ids = Dashboard.column(app, OrganizationEntry.CONTENT_URI, "organization_id", "discontinued=" + flag);
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void allOrganizationsKeepOnlyThoseWithSyncedStoriesAndMarkVanishedOnes() {
        Dashboard.storeOrganization(app, "gone", "Gone");
        Dashboard.storeOrganization(app, "quiet", "Quiet");
        LocalCouch.route(BY_NAME, 200, "{\"rows\":[" + Dashboard.organizationRow("museum", "Museum") + ","
                + Dashboard.organizationRow("quiet", "Quiet") + "," + Dashboard.organizationRow("broken", "Broken") + "]}");
        LocalCouch.route("GET /museum/_all_docs", 200, Dashboard.rows("s1", "missing"));
        LocalCouch.route("GET /museum/s1", 200, Dashboard.storyJson("s1", "Tale"));
        LocalCouch.route("GET /quiet/_all_docs", 200, Dashboard.rows());
        LocalCouch.route("GET /broken/_all_docs", 500, "{}");

        sync(new DataSyncTask(host, new ArrayList<String>()));
        // Museum and quiet end unflagged, gone, absent from the server list, is flagged, and
        // broken, whose listing failed, is not stored under either flag.
        assertEquals(Arrays.asList("museum", "quiet"), discontinued("0"));
        assertEquals(Collections.singletonList("gone"), discontinued("1"));
        assertEquals(Collections.singletonList("s1"), Dashboard.column(app, StoryEntry.CONTENT_URI, "story_id",
                "organization=?", "museum"));
        assertTrue(Dashboard.shows(host, R.string.toast_stories_updated));
    }

    @Test
    public void aListOfOrganizationsIsAskedByKeysAndMarksOnlyThoseListed() {
        Dashboard.storeOrganization(app, "other", "Other");
        Dashboard.storeOrganization(app, "gone", "Gone");
        LocalCouch.route("GET /organizations/_design/organizations/_view/filtered", 200,
                "{\"rows\":[" + Dashboard.organizationRow("museum", "Museum") + "]}");
        LocalCouch.route("GET /museum/_all_docs", 200, Dashboard.rows("s1"));
        LocalCouch.route("GET /museum/s1", 200, Dashboard.storyJson("s1", "Tale"));

        sync(new DataSyncTask(host, new ArrayList<>(Arrays.asList("museum", "gone"))));
        // The first recorded request is the view query, and its keys parameter, decoded, is a JSON
        // array of the ids in the order given.
        assertEquals("[\"museum\",\"gone\"]", Uri.parse(LocalCouch.requests.get(0).uri).getQueryParameter("keys"));
        // Other stays unflagged because it was not asked for; only gone, asked for and missing
        // from the answer, is flagged.
        assertEquals(Arrays.asList("museum", "other"), discontinued("0"));
        assertEquals(Collections.singletonList("gone"), discontinued("1"));
        assertTrue(Dashboard.shows(host, R.string.toast_stories_updated));
    }

    @Test
    public void aStoryListLimitsTheSyncOfOneOrganization() {
        Dashboard.storeStory(app, "museum", "s2", "Other tale", 1);
        Dashboard.storeStory(app, "museum", "s3", "Gone tale", 1);
        LocalCouch.route("GET /organizations/museum", 200, "{\"_id\":\"museum\",\"name\":\"Museum\"}");
        LocalCouch.route("GET /museum/_all_docs", 200, Dashboard.rows("s1", "s2"));
        LocalCouch.route("GET /museum/s1", 200, Dashboard.storyJson("s1", "Tale"));
        LocalCouch.route("GET /museum/s2", 200, Dashboard.storyJson("s2", "Other tale"));

        sync(new DataSyncTask(host, "museum", new ArrayList<>(Arrays.asList("s1", "s3"))));
        // s2, left out by the list, stays; s3, listed but gone from the server, is deleted
        assertEquals(Arrays.asList("s1", "s2"), Dashboard.column(app, StoryEntry.CONTENT_URI, "story_id", null));
        // s2 is left out of the given list, so its document is never fetched even though the
        // server lists it.
        assertTrue(LocalCouch.requests.stream().noneMatch(r -> r.uri.equals("/museum/s2")));
        // The organization document is read by id, and its name is stored as the only organization
        // row.
        assertEquals(Collections.singletonList("Museum"), Dashboard.column(app, OrganizationEntry.CONTENT_URI, "name", null));
        assertTrue(Dashboard.shows(host, R.string.toast_stories_updated));
    }

    @Test
    public void failuresAreReportedAndMarkNothing() {
        Dashboard.storeOrganization(app, "museum", "Museum");
        LocalCouch.route(BY_NAME, 500, "{}");
        sync(new DataSyncTask(host, new ArrayList<String>()));
        assertTrue(Dashboard.shows(host, R.string.toast_stories_update_failed));
        // A failed sync does not flag the stored organization as discontinued.
        assertEquals(Collections.singletonList("museum"), discontinued("0"));

        // A new host window holds no message from the first sync, so the check below can only pass
        // on the second task's report.
        host = Robolectric.setupActivity(StoryLoaderActivity.class);
        LocalCouch.route("GET /museum/_all_docs", 200, Dashboard.rows("s1"));
        LocalCouch.route("GET /museum/s1", 404, "{}");
        // A null story list still leads to the organization's listing and story fetches, as the
        // routes show.
        sync(new DataSyncTask(host, "museum", null));
        assertTrue(Dashboard.shows(host, R.string.toast_stories_update_failed));
    }
}
