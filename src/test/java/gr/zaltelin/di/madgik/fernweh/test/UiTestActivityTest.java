/*
 * Tests UiTestActivity in Robolectric by clicking each template button in turn and checking the
 * fragment placed in fragment_container. MediaPlayerService is set up and registered before the
 * activity starts, so the activity can bind to it. show() clicks a button, runs the main looper
 * and returns the container's current fragment. Later steps check files copied into the app
 * folder, tap a point of interest on an image map, and follow the book template into BookActivity.
 * At the end the choreographer is paused before the image menu, and the activity and service are
 * torn down.
 */
package gr.zaltelin.di.madgik.fernweh.test;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;
import gr.zaltelin.di.madgik.fernweh.player.BookActivity;
import gr.zaltelin.di.madgik.fernweh.player.ImageMapView;
import gr.zaltelin.di.madgik.fernweh.player.MediaPlayerService;
import gr.zaltelin.di.madgik.fernweh.player.PageFragmentBook;
import gr.zaltelin.di.madgik.fernweh.player.PageFragmentExhibitBrowser;
import gr.zaltelin.di.madgik.fernweh.player.PageFragmentSimple;
import gr.zaltelin.di.madgik.fernweh.player.PageFragmentVideo;
import gr.zaltelin.di.madgik.fernweh.player.branching_point.BPFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiTestActivityTest {

    @Test
    public void eachButtonShowsItsTemplate() {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
        // A bind to the MediaPlayerService component then receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        ActivityController<UiTestActivity> controller = Robolectric.buildActivity(UiTestActivity.class).setup();
        UiTestActivity a = controller.get();

        Fragment shown = show(a, R.id.btn_text_menu);
        RecyclerView choices = shown.getView().findViewById(R.id.bp_choices_recyclerview);
        assertTrue(shown instanceof BPFragment);
        // The text menu lists five choices in a linear list; the image menu further down shows the
        // same count in a two-column grid.
        assertEquals(5, choices.getAdapter().getItemCount());
        assertTrue(choices.getLayoutManager() instanceof LinearLayoutManager);

        shown = show(a, R.id.btn_video_template);
        // Advancing the clock three seconds runs the work the video template posts within that
        // time, before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shown instanceof PageFragmentVideo);
        assertEquals("This is a video template", ((TextView) shown.getView().findViewById(R.id.text)).getText().toString());

        // The image map template's fragment has an ImageMapView as its root view.
        assertTrue(show(a, R.id.btn_image_map).getView() instanceof ImageMapView);

        // The exhibit browser and book templates copy their images into this folder, and the test
        // checks for them after showing each template.
        String assets = ServerAndFilesConfig.APP_FOLDER_PATH + "/assets/";
        shown = show(a, R.id.btn_exhibit_browser_template);
        assertTrue(shown instanceof PageFragmentExhibitBrowser);
        assertTrue(new File(assets + "melesso.jpg").isFile());
        ImageMapView map = shown.getView().findViewById(R.id.exhibit_browser_imagemapview);
        float[] poi = {125, 225};
        // The point (125, 225) is given in image coordinates. Mapping it through the view's
        // private image matrix gives the on-screen spot where that point is drawn, whatever the
        // scaling.
        ReflectionHelpers.<Matrix>getField(map, "mImageMatrix").mapPoints(poi);
        // A down and an up event at the same spot make a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, poi[0], poi[1], 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, poi[0], poi[1], 0));
        // After the tap, the map's first child is a TextView holding the point's text.
        assertTrue(((TextView) map.getChildAt(0)).getText().toString().startsWith("Just a POI\nI am just"));

        shown = show(a, R.id.btn_html_simple_template);
        assertTrue(shown instanceof PageFragmentSimple);
        assertTrue(((TextView) shown.getView().findViewById(R.id.fragment_simple_text)).getText().toString().contains("asdasdasdas"));

        shown = show(a, R.id.btn_book_template);
        assertTrue(shown instanceof PageFragmentBook);
        assertTrue(new File(assets + "emmanouil-story.jpg").isFile());
        shown.getView().findViewById(R.id.page_book_btn_enter_fullscreen).performClick();
        // The click only records the start intent. The test takes that intent from the shadow and
        // builds BookActivity with it.
        BookActivity book = Robolectric.buildActivity(BookActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The book opens on the first of its two pages.
        assertEquals("1 / 2", ((TextView) book.findViewById(R.id.book_page_indicator)).getText().toString());

        ShadowChoreographer.setPaused(true); // tiles lay out again after every layout: frames only as the clock moves
        a.findViewById(R.id.btn_image_menu).performClick();
        // A bounded 100 ms of clock time replaces a full idle, so layout passes run only a limited
        // number of times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The fragment is looked up directly rather than through show(), whose full idle would not
        // be bounded.
        choices = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.bp_choices_recyclerview);
        assertEquals(2, ((StaggeredGridLayoutManager) choices.getLayoutManager()).getSpanCount());
        assertEquals(5, choices.getAdapter().getItemCount());

        // The activity is taken down in lifecycle order before the service. The service was set up
        // outside the activity, so it is destroyed directly.
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    private static Fragment show(UiTestActivity activity, int button) {
        activity.findViewById(button).performClick();
        // Work the click posted to the main looper runs here, before the container is read.
        // Otherwise the previous template's fragment could still be found.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
