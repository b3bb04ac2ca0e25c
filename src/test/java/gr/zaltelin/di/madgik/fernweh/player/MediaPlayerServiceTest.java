/*
 * Tests MediaPlayerService under Robolectric by collecting the messages it broadcasts locally and
 * comparing them, joined by single spaces, with the expected sequence. Each test gets a new
 * service and a story folder holding two placeholder assets. The tests drive the service through
 * setSource, play and pause, and the StoryFolder helpers advance the main looper. The receiver is
 * registered before the service starts and is removed in tearDown, so broadcasts from one test
 * never reach another.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static gr.zaltelin.di.madgik.fernweh.player.StoryFolder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the MESSAGE_TAG extra of each broadcast in arrival order; heard() drains it, so each
     * assertion sees only what followed the previous one.
     */
    private final List<String> messages = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messages.add(intent.getStringExtra(MediaPlayerService.MESSAGE_TAG));
        }
    };
    private MediaPlayerService service;
    private String folder;

    @Before
    public void setUp() throws Exception {
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(MediaPlayerService.MESSAGE_FILTER));
        service = Robolectric.setupService(MediaPlayerService.class);
        // Only a.mp3 and broken.mp3 are written, each with 1000 ms of shadow media info;
        // missing.mp3 never exists on disk.
        folder = write(app, story(), "a.mp3", "broken.mp3").getLocalFolder();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
    }

    /** The messages broadcast since the last call. */
    private String heard() {
        // Idles the main looper first so queued broadcasts are delivered before joining. An empty
        // list joins to "", which is how the test checks that nothing was broadcast.
        settle();
        String heard = String.join(" ", messages);
        messages.clear();
        return heard;
    }

    @Test
    public void loadsPlaysPausesAndCompletes() {
        service.setSource(folder + "/a.mp3", true);
        assertEquals("loading ready playing", heard());
        assertTrue(service.isPlaying());
        service.pause();
        assertEquals("paused", heard());
        assertFalse(service.isPlaying());
        service.play();
        // The placeholder lasts 1000 ms, so letting 1000 ms pass is exactly enough to reach
        // completion.
        elapse(1000);
        assertEquals("playing completed", heard());

        // With false the source loads but does not start, so "ready" arrives without "playing".
        service.setSource(folder + "/a.mp3", false);
        assertEquals("loading ready", heard());
        assertFalse(service.isPlaying());
        service.play();
        assertEquals("playing", heard());
    }

    @Test
    public void failsOnAMissingOrUnreadableFileAndThenIgnoresPlay() {
        service.setSource(folder + "/missing.mp3", true);
        assertEquals("loading error", heard());
        // After a failed load, play broadcasts nothing at all.
        service.play();
        assertEquals("", heard());

        // The registered exception makes the shadow player fail on this path even though the file
        // exists, as the last assertion confirms, so the error comes from reading and not from a
        // missing file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(folder + "/broken.mp3"), new IOException("unreadable"));
        service.setSource(folder + "/broken.mp3", true);
        assertEquals("loading error", heard());
        assertFalse(service.isPlaying());
        assertTrue(new File(folder, "broken.mp3").exists());
    }
}
