package gr.zaltelin.di.madgik.fernweh.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import gr.zaltelin.di.madgik.fernweh.LocalCouch;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;
import gr.zaltelin.di.madgik.fernweh.data.Story;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: writes a downloaded story's folder (story.json from small JSON strings, ' for ",
 * and tiny placeholder assets, each playable for 1 s) and plays it in PresentationActivity.
 */
final class StoryFolder {

    private static final List<ActivityController<?>> started = new ArrayList<>();
    private static MediaPlayerService service;

    private StoryFolder() {
    }

    /** Writes the story and its assets; returns the Story the app would pass around. */
    static Story write(Context context, String storyJson, String... assets) throws IOException {
        ServerAndFilesConfig.init(context);
        Story story = new Story("s1", null, "Test story", "Short", "Long", null, null, null, null, "org1", 0);
        File folder = new File(story.getLocalFolder());
        folder.mkdirs();
        save(new File(folder, "story.json"), storyJson);
        for (String asset : assets) {
            File file = new File(folder, asset);
            save(file, "x");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return story;
    }

    /** The whole story.json: its first node is the container whose children are walked. */
    static String story(String... nodes) {
        return "{'data':{},'nodes':[" + node(0, "Presentation", "", nodes) + "]}";
    }

    /** A node of the story tree; data is the inside of its data object. */
    static String node(int id, String type, String data, String... children) {
        return ("{'id':" + id + ",'type':'" + type + "','data':{" + data + "},'nodes':["
                + String.join(",", children) + "]}").replace('\'', '"');
    }

    /** A Page node of the given template and title. */
    static String page(int id, String template, String title, String data) {
        return node(id, "Page", "'template':'" + template + "','title':'" + title + "'" + (data.isEmpty() ? "" : "," + data));
    }

    /**
     * What the host provides: MediaPlayerService bound as the platform binds it (one instance for
     * every client) and WorkManager started.
     */
    static MediaPlayerService startHost(Application app) {
        service = Robolectric.setupService(MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().build(), new WorkManagerTaskExecutor()));
        return service;
    }

    /** Destroys what the test started, so no receiver or WorkManager outlives it. */
    static void stopHost() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
        service.onDestroy();
        WorkManagerImpl.setDelegate(null);
    }

    static <T extends android.app.Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /** Starts the playback and waits for its first page. */
    static PresentationActivity play(Intent intent) {
        PresentationActivity activity = launch(PresentationActivity.class, intent).get();
        LocalCouch.await(() -> current(activity) != null);
        return activity;
    }

    static PresentationActivity play(Context context, Story story) {
        return play(new Intent(context, PresentationActivity.class).putExtra("story", story));
    }

    static ScrollableViewPager pager(PresentationActivity activity) {
        return activity.findViewById(R.id.persentation_viewpager);
    }

    static Fragment current(PresentationActivity activity) {
        PresentationPagerAdapter adapter = (PresentationPagerAdapter) pager(activity).getAdapter();
        return adapter == null ? null : adapter.getFragment(pager(activity).getCurrentItem());
    }

    static String title(PresentationActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets media time pass (a placeholder plays for 1 s). */
    static void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses Next, which must be enabled, and waits for the next page or the end. */
    static void next(PresentationActivity activity) {
        View next = activity.findViewById(R.id.button_next);
        assertTrue("next enabled", next.isEnabled());
        int before = pager(activity).getCurrentItem();
        next.performClick();
        LocalCouch.await(() -> pager(activity).getCurrentItem() == before + 1 || activity.isFinishing());
    }

    static void previous(PresentationActivity activity) {
        activity.findViewById(R.id.button_previous).performClick();
        settle();
    }

    /** Taps the menu choice showing title and waits for the branch's first page. */
    static void choose(PresentationActivity activity, String title) {
        int before = pager(activity).getCurrentItem();
        RecyclerView list = current(activity).getView().findViewById(R.id.bp_choices_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (title.equals(((TextView) card.findViewById(R.id.text_bp_choice)).getText().toString())) {
                card.performClick();
                LocalCouch.await(() -> pager(activity).getCurrentItem() == before + 1);
                return;
            }
        }
        fail("no choice " + title);
    }

    private static void save(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
    }
}
