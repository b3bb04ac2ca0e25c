/*
 * Drives the story loader screen under Robolectric while LocalCouch answers server requests. A
 * code is typed or scanned and submitted, and each test then checks the error display, the list of
 * earlier sandbox stories, or the StoryActivity launched with the downloaded Story. The helpers
 * open and submit share the activity and code fields, so open must run before submit in every
 * test. The download finishes after the click returns, so the checks that follow it wait through
 * LocalCouch.await.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

import gr.zaltelin.di.madgik.fernweh.LocalCouch;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryLoaderActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoryLoaderActivity activity;
    private EditText code;

    @Before
    public void setUp() throws IOException {
        // Runs before every test, so LocalCouch is started before any route is registered or the
        // activity is opened.
        LocalCouch.start(app);
    }

    private void open() {
        // setupActivity takes the activity through creation and resume, so its views exist before
        // findViewById looks them up.
        activity = Robolectric.setupActivity(StoryLoaderActivity.class);
        code = (EditText) activity.findViewById(R.id.story_loader_edit_text);
    }

    private void submit(String text) {
        code.setText(text);
        activity.findViewById(R.id.story_loader_submit_button).performClick();
    }

    @Test
    public void shortCodeIsRefusedAndAValidOneOpensTheDownloadedSandboxStory() {
        // The route is registered before the screen opens, so the request made after the valid
        // submit is answered with this story document.
        LocalCouch.route("GET /sandbox/654321", 200, Dashboard.storyJson("654321", "Found tale"));
        open();
        // Five characters is one short of the six a code needs, so the loader shows the
        // not-enough-chars message and paints the field's background red.
        submit("12345");
        TextView error = (TextView) activity.findViewById(R.id.story_loader_error_message_textview);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.story_loader_error_not_enough_chars), error.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.red), ((ColorDrawable) code.getBackground()).getColor());

        submit("654321");
        // INVISIBLE rather than GONE: a valid code hides the message but keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, error.getVisibility());
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        LocalCouch.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
        Story story = next.getParcelableExtra(StoryActivity.STORY_TAG);
        assertEquals("654321", story.getId());
        assertEquals("Found tale", story.getTitle());
        // A story downloaded from the sandbox carries no organization.
        assertNull(story.getOrganization());
    }

    @Test
    public void unknownCodeIsReportedAndEarlierSandboxStoriesListNewestFirst() {
        // The last argument decides the order, so the story stored with 2 lists above the one
        // stored with 1. The museum story has an organization and is left out of this list.
        Dashboard.storeStory(app, null, "111111", "Older", 1);
        Dashboard.storeStory(app, null, "222222", "Newer", 2);
        Dashboard.storeStory(app, "museum", "s1", "Museum tale", 3);
        open();
        View root = activity.getWindow().getDecorView();
        // The list fills after open returns, so the test waits until both sandbox entries are
        // shown.
        LocalCouch.await(() -> Dashboard.storyTitles(root).size() == 2);
        assertEquals(Arrays.asList("Newer", "Older"), Dashboard.storyTitles(root));

        // The sandbox list has no organization: its refresh starts no sync
        shadowOf(activity).clickMenuItem(R.id.action_update_stories);
        assertEquals(0, ShadowToast.shownToastCount());

        submit("999999");
        LocalCouch.await(() -> Dashboard.shows(activity, R.string.story_loader_story_not_available));
        // After the failed lookup the submit button is enabled again, so another code can be
        // tried.
        assertTrue(activity.findViewById(R.id.story_loader_submit_button).isEnabled());
    }

    @Test
    public void qrButtonOpensTheScannerWhoseResultMustBeSixDigits() {
        LocalCouch.route("GET /sandbox/123456", 200, Dashboard.storyJson("123456", "Scanned tale"));
        open();
        activity.findViewById(R.id.story_loader_barcode_imagebutton).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        // One input contains a letter and the other has only five digits. Each is refused with a
        // toast made of the wrong-QR text followed by the input in quotes.
        for (String refused : new String[]{"12a456", "12345"}) {
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().setData(Uri.parse(refused)));
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                    .startsWith(activity.getString(R.string.story_loader_wrong_QR_input) + ": '" + refused + "'"));
        }
        // Neither refused scan result reaches the server.
        assertEquals(0, LocalCouch.requests.size());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().setData(Uri.parse("123456")));
        // An accepted scan is copied into the code field and leads to the same download and
        // StoryActivity launch as a typed code.
        assertEquals("123456", code.getText().toString());
        LocalCouch.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("Scanned tale", ((Story) shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(StoryActivity.STORY_TAG)).getTitle());
    }
}
