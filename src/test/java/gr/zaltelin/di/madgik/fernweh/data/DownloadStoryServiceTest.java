/*
 * Exercises DownloadStoryService in two ways: through StoryActivity's download button, and by
 * starting the service directly. LocalCouch serves the story document, its story.json, its
 * attachments or a story.zip. Through the activity, the network type decides between an
 * explanation dialog, a confirmation dialog and an immediate start, and the service's end result
 * shows either the success view or a retry/cancel dialog. Started directly, the service reports
 * DOWNLOAD_SUCCEED or DOWNLOAD_FAILED through a ResultReceiver, and the test then inspects the
 * story folder and the requests LocalCouch recorded.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import gr.zaltelin.di.madgik.fernweh.LocalCouch;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;
import gr.zaltelin.di.madgik.fernweh.dashboard.StoryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoryServiceTest {

    /**
     * The single page references images/a.jpg and b.mp3. The assertions expect both files directly
     * in the story folder, as a.jpg and b.mp3.
     */
    private static final String STORY_JSON = "{\"nodes\":[{\"type\":\"Story\",\"id\":\"s1\",\"nodes\":[{\"type\":\"Page\","
            + "\"id\":\"p1\",\"data\":{\"image\":{\"src\":\"images/a.jpg\"},\"audio\":{\"src\":\"b.mp3\"}}}]}]}";
    /**
     * The document lists story.json with its true length, plus three attachments of three bytes
     * each. No page references unused.png.
     */
    private static final String STORY_DOC = "{\"_id\":\"s1\",\"_attachments\":{\"story.json\":{\"length\":" + STORY_JSON.length()
            + "},\"a.jpg\":{\"length\":3},\"b.mp3\":{\"length\":3},\"unused.png\":{\"length\":3}}}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * With organization org1, every request the service makes goes under /org1/s1.
     */
    private final Story story = new Story("s1", null, "Title", "Short", "Long", null, null, null, null, "org1", 0);
    private File folder;

    @Before
    public void setUp() throws IOException {
        LocalCouch.start(app);
        ServerAndFilesConfig.init(app);
        // The folder is read from the Story only after ServerAndFilesConfig.init has run; every
        // test compares files under it.
        folder = new File(story.getLocalFolder());
    }

    private void serveStory() {
        LocalCouch.route("GET /org1/s1/story.json", 200, STORY_JSON);
        // Both the document and its story.json attachment are routed. Every asset answers with the
        // text new, so a file holding new was fetched during this run.
        LocalCouch.route("GET /org1/s1", 200, STORY_DOC);
        for (String asset : new String[]{"a.jpg", "b.mp3", "unused.png"}) {
            LocalCouch.route("GET /org1/s1/" + asset, 200, "new");
        }
    }

    private void setNetwork(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null type leaves no active network. Otherwise a connected network of the given type is
        // set, for example TYPE_WIFI or TYPE_MOBILE.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private StoryActivity openStory() {
        Intent intent = new Intent(app, StoryActivity.class).putExtra(StoryActivity.STORY_TAG, story);
        return Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
    }

    /** Runs the service the activity started, as the platform would, until it reports the end. */
    private void runStartedService(StoryActivity activity, String endText) {
        // The activity only records the service intent; nothing runs until the test builds the
        // service from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // create and then startCommand with flags 0 and start id 1, the order in which the
        // platform calls them.
        Robolectric.buildService(DownloadStoryService.class, started).create().startCommand(0, 1);
        // The end text appears in the activity window on success and inside the alert dialog on
        // failure, so both windows are searched.
        LocalCouch.await(() -> LocalCouch.shows(activity.getWindow().getDecorView(), endText)
                || alert(activity) != null && LocalCouch.shows(alert(activity).getWindow().getDecorView(), endText));
    }

    private List<Integer> runService() {
        // Results are posted through a main-looper Handler while the await condition reads the
        // list, so a copy-on-write list is used.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        Intent intent = new Intent(app, DownloadStoryService.class).putExtra(DownloadStoryService.TAG_STORY, story)
                .putExtra(DownloadStoryService.TAG_RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        codes.add(resultCode);
                    }
                });
        Robolectric.buildService(DownloadStoryService.class, intent).create().startCommand(0, 1);
        // Waits for either final code. Any other codes received before it stay in the returned
        // list for the caller to check.
        LocalCouch.await(() -> codes.contains(DownloadStoryService.DOWNLOAD_SUCCEED)
                || codes.contains(DownloadStoryService.DOWNLOAD_FAILED));
        return codes;
    }

    private static AlertDialog alert(StoryActivity activity) {
        // The alert lives in a support DialogFragment tagged alert_dialog. The method returns null
        // while no such fragment exists.
        android.support.v4.app.DialogFragment f = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private static void click(StoryActivity activity, int which) {
        alert(activity).getButton(which).performClick();
        // Idling the main looper lets work posted by the button handler finish before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(File file, String text) throws IOException {
        // Missing parent folders are created first, so files can be placed in a story folder that
        // does not yet exist.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
    }

    private static String read(File file) throws IOException {
        return new String(LocalCouch.readAll(new java.io.FileInputStream(file)));
    }

    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments alternate between entry name and entry text, so they must come in pairs. For
        // example, zip("story.json", "{}") builds one entry holding {}.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes());
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void downloadButtonOnWifiDownloadsTheStory() throws IOException {
        serveStory();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        StoryActivity activity = openStory();

        activity.findViewById(R.id.story_download_button).performClick();
        runStartedService(activity, app.getString(R.string.story_download_success));

        assertEquals(STORY_JSON, read(new File(folder, "story.json")));
        assertEquals("new", read(new File(folder, "a.jpg")));
        assertEquals("new", read(new File(folder, "b.mp3")));
        // unused.png is listed in the document but referenced by no page, so it is never written.
        assertFalse(new File(folder, "unused.png").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.story_start_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.story_download_button).getVisibility());
        boolean progressShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The check passes only if a ProgressDialog was shown and is no longer showing,
            // meaning it was dismissed by the end.
            progressShown |= dialog instanceof ProgressDialog && !dialog.isShowing();
        }
        assertTrue("progress dialog shown, then dismissed", progressShown);
    }

    @Test
    public void noNetworkExplainsAndOtherNetworkAsksFirst() {
        setNetwork(null);
        StoryActivity activity = openStory();
        activity.findViewById(R.id.story_download_button).performClick();
        // Idle first, so the dialog opened by the click exists before alert looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocalCouch.shows(alert(activity).getWindow().getDecorView(), app.getString(R.string.dialog_no_connection_title)));
        click(activity, DialogInterface.BUTTON_POSITIVE);
        // Confirming the no-connection dialog only closes it; no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        activity.findViewById(R.id.story_download_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocalCouch.shows(alert(activity).getWindow().getDecorView(), app.getString(R.string.dialog_on_cell_network_title)));
        // On a mobile network nothing starts until the user confirms the dialog.
        assertNull(shadowOf(app).getNextStartedService());
        click(activity, DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadStoryService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void failureOffersRetryAndCancelDeletesTheFolder() throws IOException {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // A leftover file makes the folder exist before any download, so the test can tell whether
        // it is kept or deleted.
        write(new File(folder, "partial.jpg"), "part");
        StoryActivity activity = openStory();
        String failed = app.getString(R.string.dialog_story_download_failed_title);

        activity.findViewById(R.id.story_download_button).performClick();
        // No routes are registered, so the download ends in the failure dialog.
        runStartedService(activity, failed);
        // The positive button retries: a new service intent is queued, and runStartedService runs
        // it until it fails again.
        click(activity, DialogInterface.BUTTON_POSITIVE);
        runStartedService(activity, failed);
        // Retrying keeps the folder and its leftover file; only the negative button removes them.
        assertTrue(folder.exists());
        click(activity, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(folder.exists());
        // After cancel, the download button is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.story_download_button).getVisibility());
    }

    @Test
    public void fetchesOnlyUsedAssetsNotYetDownloadedAndRemovesUnusedFiles() throws IOException {
        serveStory();
        // The local a.jpg holds three bytes, matching its listed length of 3. The local story.json
        // holds two bytes, not its listed length. The first is kept and the second is fetched
        // again.
        write(new File(folder, "a.jpg"), "old");
        write(new File(folder, "story.json"), "{}");
        // stale.png is in the folder but not in the document.
        write(new File(folder, "stale.png"), "old");

        assertTrue(runService().contains(DownloadStoryService.DOWNLOAD_SUCCEED));
        // The stale file may still be there when the success code arrives, so the test waits for
        // its removal.
        LocalCouch.await(() -> !new File(folder, "stale.png").exists());

        List<String> fetched = new ArrayList<>();
        // Only GET requests count as fetched assets.
        for (LocalCouch.Request request : LocalCouch.requests) {
            if (request.method.equals("GET")) {
                fetched.add(request.uri);
            }
        }
        assertFalse(fetched.contains("/org1/s1/a.jpg"));
        assertFalse(fetched.contains("/org1/s1/unused.png"));
        assertTrue(fetched.contains("/org1/s1/b.mp3"));
        // a.jpg still holds old, so the existing file was neither fetched again nor overwritten.
        assertEquals("old", read(new File(folder, "a.jpg")));
        assertEquals(STORY_JSON, read(new File(folder, "story.json")));
        assertFalse(new File(folder, "unused.png").exists());
    }

    @Test
    public void unpacksStoryZipAndRefusesEntriesOutsideTheFolder() throws IOException {
        // When story.zip is served, its entries are unpacked into the story folder, keeping
        // subfolders such as img.
        LocalCouch.route("GET /org1/s1/story.zip", 200, zip("story.json", "{}", "img/a.jpg", "A"));
        assertTrue(runService().contains(DownloadStoryService.DOWNLOAD_SUCCEED));
        assertEquals("{}", read(new File(folder, "story.json")));
        assertEquals("A", read(new File(folder, "img/a.jpg")));

        // ../s1x/evil.txt resolves outside the story folder, to a sibling whose name begins with
        // the folder's own name, s1. The run must report failure and write nothing there.
        LocalCouch.route("GET /org1/s1/story.zip", 200, zip("story.json", "{}", "../s1x/evil.txt", "E"));
        assertTrue(runService().contains(DownloadStoryService.DOWNLOAD_FAILED));
        assertFalse(new File(folder.getParentFile(), "s1x/evil.txt").exists());
    }

    @Test
    public void failedAssetRequestIsReported() {
        serveStory();
        // This 500 route for b.mp3 replaces the one serveStory set up.
        LocalCouch.route("GET /org1/s1/b.mp3", 500, "{\"error\":\"server\"}");
        List<Integer> codes = runService();
        assertTrue(codes.contains(DownloadStoryService.DOWNLOAD_FAILED));
        // Once an asset fails, the run never also reports success.
        assertFalse(codes.contains(DownloadStoryService.DOWNLOAD_SUCCEED));
    }
}
