/*
 * Checks the story screen from a story row stored before every test and read back through
 * DataHelper into the intent. It covers how details and credits are formatted, which buttons show
 * for a story that is not downloaded, downloaded, or downloaded and discontinued, deleting a
 * story, and a download whose progress and result must reach a recreated activity. Each change to
 * the row is made before the screen is opened again, because the screen shows the story it was
 * given at start.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.DataHelper;
import gr.zaltelin.di.madgik.fernweh.data.DownloadStoryService;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract.StoryEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts from story s1 under museum, with date 1 and no details.
        Dashboard.storeStory(app, "museum", "s1", "Tale", 1);
    }

    private StoryActivity open() {
        // The story is read again on each call, so it carries the row changes made before the
        // call.
        Intent intent = new Intent(app, StoryActivity.class)
                .putExtra(StoryActivity.STORY_TAG, DataHelper.getStoryWithStoryId(app, "s1"));
        // setup() runs the activity to resumed, so its views are ready to read.
        return Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
    }

    private static String text(StoryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(StoryActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void showsDetailsAndOffersTheDownload() {
        ContentValues details = new ContentValues();
        details.put("long_desc", "A long tale");
        details.put("duration", "30 min");
        details.put("genre", "Drama");
        details.put("theme", "Myths");
        details.put("credits", "Voices:<ul><li>Ann</li><li>Bob</li></ul>");
        // Details are written to the stored row before opening, since the screen shows only what
        // the story held when opened.
        app.getContentResolver().update(StoryEntry.CONTENT_URI, details, "story_id=?", new String[]{"s1"});
        StoryActivity activity = open();

        assertEquals("A long tale", text(activity, R.id.story_description_textview));
        // Duration, genre and theme are each shown as a bulleted line in that order, e.g. "•
        // Duration: 30 min".
        assertEquals("\u2022 Duration: 30 min\n\u2022 Genre: Drama\n\u2022 Theme: Myths", text(activity, R.id.story_other_textview));
        // The HTML list in the credits becomes one bulleted line per item; trim drops the
        // whitespace around the text.
        assertEquals("Voices:\n\u2022 Ann\n\u2022 Bob", text(activity, R.id.story_credits_textview).trim());
        // Without a story.json on disk, only the download button is offered.
        assertEquals(View.VISIBLE, visibility(activity, R.id.story_download_button));
        assertEquals(View.GONE, visibility(activity, R.id.story_start_button));
        assertEquals(View.GONE, visibility(activity, R.id.story_update_button));
        assertEquals(View.GONE, visibility(activity, R.id.story_discontinued_notice));
    }

    @Test
    public void downloadedStoryStartsOrUpdatesAndWhenDiscontinuedIsNoticedAndDeleted() throws IOException {
        // Creating story.json marks s1 as downloaded, which brings start and update in place of
        // download.
        Dashboard.download(app, "museum", "s1");
        StoryActivity activity = open();
        assertEquals(View.VISIBLE, visibility(activity, R.id.story_start_button));
        assertEquals(View.VISIBLE, visibility(activity, R.id.story_update_button));
        assertEquals(View.GONE, visibility(activity, R.id.story_download_button));
        // no details nor credits: their labels go with them
        assertNull(activity.findViewById(R.id.story_other_textview));
        assertNull(activity.findViewById(R.id.story_credits_textview));
        assertFalse(Dashboard.shows(activity, R.string.story_label_details));
        assertFalse(Dashboard.shows(activity, R.string.story_label_credits));

        ContentValues discontinued = new ContentValues();
        discontinued.put("discontinued", 1);
        // Flagging the row discontinued hides update but keeps start, and shows the notice.
        app.getContentResolver().update(StoryEntry.CONTENT_URI, discontinued, "story_id=?", new String[]{"s1"});
        activity = open();
        assertEquals(View.VISIBLE, visibility(activity, R.id.story_discontinued_notice));
        assertEquals(View.VISIBLE, visibility(activity, R.id.story_start_button));
        assertEquals(View.GONE, visibility(activity, R.id.story_update_button));
        // Delete removes the row and closes the screen.
        activity.findViewById(R.id.story_delete_button).performClick();
        assertNull(DataHelper.getStoryWithStoryId(app, "s1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadProgressReachesTheScreenAfterARotation() throws IOException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The test makes the active network a connected Wi-Fi one before tapping download.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityController<StoryActivity> controller = Robolectric.buildActivity(StoryActivity.class, new Intent(app, StoryActivity.class)
                .putExtra(StoryActivity.STORY_TAG, DataHelper.getStoryWithStoryId(app, "s1"))).setup();
        controller.get().findViewById(R.id.story_download_button).performClick();
        // the service's side: it reports to the receiver it was started with
        ResultReceiver service = shadowOf(app).getNextStartedService().getParcelableExtra(DownloadStoryService.TAG_RECEIVER);
        // The PREPARING_DOWNLOAD code goes to the receiver; idling the main looper lets the screen
        // handle it before the rotation.
        service.send(DownloadStoryService.PREPARING_DOWNLOAD, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() destroys the activity and builds a new one as a rotation does; the progress
        // dialog fragment must be found again by its tag and still be showing.
        StoryActivity rotated = controller.recreate().get();
        DialogFragment progress = (DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        assertTrue(progress.getDialog().isShowing());
        // The download mark is written before success is reported, so the screen finds the story
        // downloaded and shows the start button.
        Dashboard.download(app, "museum", "s1");
        // The receiver is the one the first activity passed to the service, yet the result must
        // reach the recreated activity.
        service.send(DownloadStoryService.DOWNLOAD_SUCCEED, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        // After success, the dialog is either gone or no longer showing.
        assertFalse(progress.getDialog() != null && progress.getDialog().isShowing());
        assertTrue(Dashboard.shows(rotated, R.string.story_download_success));
        assertEquals(View.VISIBLE, visibility(rotated, R.id.story_start_button));
    }
}
