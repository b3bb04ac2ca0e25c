/*
 * Plays whole stories in PresentationActivity under Robolectric and checks navigation, menus,
 * audio, dialogs and the recorded session. Each test writes a story folder with StoryFolder,
 * launches the activity, and steps through pages with next, previous and choose, which wait for
 * the pager to move. The MediaPlayerService returned by startHost is the instance every client
 * binds to, so its isPlaying reflects the activity's audio. Several tests read back the single
 * session row from the content provider to check what the activity recorded. tearDown destroys
 * every launched activity, the service and WorkManager.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;

import androidx.work.WorkManager;
import gr.zaltelin.di.madgik.fernweh.LocalCouch;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.SessionUploadingWorker;
import gr.zaltelin.di.madgik.fernweh.dashboard.StoryActivity;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract;
import gr.zaltelin.di.madgik.fernweh.data.Story;

import static gr.zaltelin.di.madgik.fernweh.player.StoryFolder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresentationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the one instance the activity also binds to, so assertions on it see the activity's
     * own playback.
     */
    private MediaPlayerService service;

    @Before
    public void setUp() {
        service = startHost(app);
    }

    @After
    public void tearDown() {
        stopHost();
    }

    @Test
    public void startButtonPlaysStoryPageByPage() throws Exception {
        // Top-level chapters 1, 7 and 5. Chapter 7 holds menu 3, whose Branch 31 leads to the page
        // Left and whose GoOn 32 has no children. Only a.mp3 is written.
        Story story = write(app, story(
                node(1, "Chapter", "'title':'Intro'",
                        page(2, "simple", "Welcome", "'text':'Hello','audio':{'src':'a.mp3'}")),
                node(7, "Chapter", "'title':'Menu'",
                        node(3, "More", "'title':'Pick','template':'list'",
                                node(31, "Branch", "'title':'Left','showTitle':true", page(4, "simple", "Left", "'text':'L'")),
                                node(32, "GoOn", "'title':'Go on','showTitle':true"))),
                node(5, "Chapter", "'title':'End'", page(6, "simple", "Bye", "'text':'B'"))), "a.mp3");
        // The story is started from the detail screen: its start button fires an intent that the
        // shadow records and play then launches.
        StoryActivity details = launch(StoryActivity.class, new Intent(app, StoryActivity.class).putExtra("story", story)).get();
        details.findViewById(R.id.story_start_button).performClick();
        PresentationActivity a = play(shadowOf(details).getNextStartedActivity());

        assertEquals("Welcome", title(a));
        // Previous is hidden on the first page.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_previous).getVisibility());
        // The first page's audio starts without a tap.
        assertTrue(service.isPlaying());
        View playPause = a.findViewById(R.id.button_play_pause);
        playPause.performClick();
        settle();
        assertFalse(service.isPlaying());
        playPause.performClick();
        settle();
        assertTrue(service.isPlaying());

        next(a);
        assertEquals("Pick", title(a));
        // On a menu page Next stays disabled until a choice is made.
        assertFalse(a.findViewById(R.id.button_next).isEnabled());
        choose(a, "Left");
        assertEquals("Left", title(a));
        // Previous from the branch's page returns to the menu.
        previous(a);
        assertEquals(0.3f, current(a).getView().getAlpha(), 0.01f); // a visited menu is disabled
        next(a);
        next(a); // the menu came back with only its GoOn unvisited and went on by itself
        assertEquals("Bye", title(a));
        // On the last page Next shows the done icon.
        assertEquals(R.drawable.ic_done_black_36dp, shadowOf(((ImageButton) a.findViewById(R.id.button_next)).getDrawable()).getCreatedFromResId());

        Menu chapters = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // There is one drawer item per top-level chapter. The lookups show their ids are 0 for
        // Intro, 1 for Menu and 3 for End, not the chapters' node ids.
        assertEquals(3, chapters.size());
        assertEquals("End", chapters.findItem(3).getTitle());
        chapters.performIdentifierAction(1, 0); // back to the visited menu: Next goes on again
        settle();
        // Away from the last page, Next shows the forward arrow again.
        assertEquals(R.drawable.ic_arrow_forward_black_36dp, shadowOf(((ImageButton) a.findViewById(R.id.button_next)).getDrawable()).getCreatedFromResId());
        // From the visited menu, Next leads to its branch page Left.
        next(a);
        assertEquals("Left", title(a));
        chapters.performIdentifierAction(0, 0);
        settle();
        assertEquals("Welcome", title(a));
        // Jumping to End and pressing Next on the last page finishes the activity; next() also
        // stops waiting on isFinishing.
        chapters.performIdentifierAction(3, 0);
        settle();
        next(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void mapMenuShowsTheImageAndNextTakesItsGoOn() throws Exception {
        // The map menu has one Branch with a three-point area and a GoOn with useNavButton,
        // followed by a plain page.
        PresentationActivity a = play(app, write(app, story(
                node(1, "More", "'title':'Map','template':'map','image':{'src':'map.png'}",
                        node(11, "Branch", "'points':[{'x':0,'y':0},{'x':9,'y':0},{'x':9,'y':9}]", page(2, "simple", "Room", "'text':'x'")),
                        node(12, "GoOn", "'useNavButton':true")),
                page(3, "simple", "End", "'text':'x'")), "map.png"));
        assertEquals("Map", title(a));
        // The map template hides the choice list and shows the image map instead.
        assertEquals(View.GONE, current(a).getView().findViewById(R.id.bp_choices_recyclerview).getVisibility());
        assertEquals(View.VISIBLE, current(a).getView().findViewById(R.id.bp_choices_imagemapview).getVisibility());
        // With the GoOn reachable through the nav button, Next skips the branch and goes to the
        // next page.
        next(a);
        assertEquals("End", title(a));
    }

    @Test
    public void tilesMenuShowsTwoColumns() throws Exception {
        ShadowChoreographer.setPaused(true); // tiles lay out again after every layout: frames only as the clock moves
        PresentationActivity a = launch(PresentationActivity.class, new Intent(app, PresentationActivity.class).putExtra("story", write(app, story(
                node(1, "More", "'title':'Tiles','template':'tiles'",
                        node(11, "Branch", "'title':'Left','showTitle':true", page(2, "simple", "Left", "'text':'x'")),
                        node(12, "Branch", "'image':{'src':'i.png'}", page(3, "simple", "Right", "'text':'x'")),
                        node(13, "Branch", "'title':'Last','showTitle':true", page(4, "simple", "Last", "'text':'x'"))))))).get();
        // With frames paused, each poll moves the clock 50 ms until the first page exists; the
        // extra 100 ms after it lets the tiles lay out.
        LocalCouch.await(() -> {
            elapse(50);
            return current(a) != null;
        });
        elapse(100);
        RecyclerView tiles = current(a).getView().findViewById(R.id.bp_choices_recyclerview);
        assertEquals(2, ((StaggeredGridLayoutManager) tiles.getLayoutManager()).getSpanCount());
        // The second tile lies to the right of the first, so they share a row.
        assertTrue(tiles.getChildAt(1).getLeft() > tiles.getChildAt(0).getLeft());
        RecyclerView.Adapter adapter = tiles.getAdapter(); // a tile bound again shows what its new branch has
        RecyclerView.ViewHolder tile = adapter.createViewHolder(tiles, 0);
        // Node 11 has a title and no image, and node 12 has an image and no title. Binding 0, then
        // 1, then 0 checks that each branch's own view reappears after the other's binding.
        adapter.bindViewHolder(tile, 0);
        adapter.bindViewHolder(tile, 1);
        assertEquals(View.VISIBLE, tile.itemView.findViewById(R.id.image_bp_choice).getVisibility());
        adapter.bindViewHolder(tile, 0);
        assertEquals(View.VISIBLE, tile.itemView.findViewById(R.id.text_bp_choice).getVisibility());
        tiles.getChildAt(1).performClick();
        LocalCouch.await(() -> {
            elapse(50);
            return title(a).equals("Right");
        });
        // A fresh holder that was never bound gives the unhighlighted card color to compare
        // against.
        int plain = ((CardView) adapter.createViewHolder(tiles, 0).itemView).getCardBackgroundColor().getDefaultColor();
        adapter.bindViewHolder(tile, 1); // the chosen branch's tile is highlighted, the other's bound after it is not
        adapter.bindViewHolder(tile, 0);
        assertEquals(plain, ((CardView) tile.itemView).getCardBackgroundColor().getDefaultColor());
        next(a); // the menu again, its visited branch dimmed and the other one not
        LocalCouch.await(() -> {
            elapse(50);
            return title(a).equals("Tiles");
        });
        RecyclerView again = current(a).getView().findViewById(R.id.bp_choices_recyclerview);
        // Bound to position 1, the visited branch, the holder is dimmed to 0.4; bound back to
        // position 0, which was not visited, it returns to full opacity.
        RecyclerView.ViewHolder dimmed = again.getAdapter().createViewHolder(again, 0);
        again.getAdapter().bindViewHolder(dimmed, 1);
        assertEquals(0.4f, dimmed.itemView.getAlpha(), 0.01f);
        again.getAdapter().bindViewHolder(dimmed, 0);
        assertEquals(1f, dimmed.itemView.getAlpha(), 0.01f);
    }

    @Test
    public void emptyStoryShowsDialogWhoseOkCloses() throws Exception {
        // story() with no nodes still writes the Presentation container, only without children.
        Story story = write(app, story());
        PresentationActivity a = launch(PresentationActivity.class, new Intent(app, PresentationActivity.class).putExtra("story", story)).get();
        // The dialog appears asynchronously, so the test polls for it.
        LocalCouch.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_story_empty_error_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(a.isFinishing());

        // an unreadable story.json: no session, the same dialog, and Exit from the back dialog closes
        assertTrue(new File(story.getLocalFolder(), "story.json").delete());
        PresentationActivity b = launch(PresentationActivity.class, new Intent(app, PresentationActivity.class).putExtra("story", story)).get();
        // getLatestDialog still returns the first dialog until the new one opens, so the wait is
        // for a different one.
        LocalCouch.await(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(app.getString(R.string.dialog_story_empty_error_message), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Back while the error dialog is showing opens the leave dialog, whose positive button
        // exits.
        b.onBackPressed();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(b.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        ActivityController<PresentationActivity> controller = launch(PresentationActivity.class, new Intent(app, PresentationActivity.class)
                .putExtra("story", write(app, story(page(1, "simple", "Only", "'text':'x','audio':{'src':'a.mp3'}")), "a.mp3")));
        // The first page must exist before recreating, so that the recreated pager has a page to
        // restore.
        LocalCouch.await(() -> current(controller.get()) != null);
        controller.recreate(); // a change the screen doesn't handle itself: the pager's restored page plays
        PresentationActivity a = controller.get();
        LocalCouch.await(() -> current(a) != null);
        DrawerLayout drawer = a.findViewById(R.id.presentation_drawer_layout);
        // Opening without animation makes the drawer open at once. Back then only closes it and
        // shows no dialog.
        drawer.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        settle();
        assertNull(ShadowDialog.getLatestDialog());

        drawer.closeDrawer(GravityCompat.START, false);
        // With the drawer closed, Back pauses the audio and asks first. The negative button
        // resumes playback and keeps the activity open.
        a.onBackPressed();
        settle();
        assertFalse(service.isPlaying());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(service.isPlaying());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(a.isFinishing());
        // Leaving enqueues one upload job, tagged with the worker's class name, on the WorkManager
        // set up by startHost.
        assertEquals(1, WorkManager.getInstance().getWorkInfosByTag(SessionUploadingWorker.class.getName()).get().size());
    }

    @Test
    public void pageAudioDrivesControlsAndAutoProceedsOnFirstVisitOnly() throws Exception {
        // Page 2 names missing.mp3, which is never written, so its audio fails to load.
        PresentationActivity a = play(app, write(app, story(
                page(1, "simple", "One", "'text':'x','audio':{'src':'a.mp3'}"),
                page(2, "simple", "Two", "'text':'x','audio':{'src':'missing.mp3'}"),
                page(3, "simple", "Three", "'text':'x'")), "a.mp3"));
        ImageButton playPause = a.findViewById(R.id.button_play_pause);
        // While audio plays, the button shows pause.
        assertEquals(R.drawable.ic_pause_black_48dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        elapse(1000); // completed on a first visit: on to the next page
        assertEquals("Two", title(a));
        // On a page whose audio failed, the play/pause button is hidden.
        assertEquals(View.INVISIBLE, playPause.getVisibility());

        previous(a);
        // Back on One, its audio has already completed, so the button offers replay and nothing
        // plays.
        assertEquals(R.drawable.ic_replay_black_48dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertFalse(service.isPlaying());
        // Replay restarts the audio.
        playPause.performClick();
        settle();
        assertTrue(service.isPlaying());
        elapse(1000); // completed on a revisit: stays
        assertEquals("One", title(a));
        assertEquals(R.drawable.ic_replay_black_48dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void walksEveryTemplate() throws Exception {
        // The shadows report NFC hardware present and enabled before the activity starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // There is one page per template, ending with the unknown template 'hologram' with empty
        // data. The listed assets are written as 1 s placeholders, and the conversation's two
        // quotes each have their own audio.
        ActivityController<PresentationActivity> controller = launch(PresentationActivity.class, new Intent(app, PresentationActivity.class).putExtra("story", write(app, story(
                page(1, "simple", "Simple", "'text':'Plain text','image':{'src':'i.png'},'dominantElement':'text'"),
                page(2, "video", "Video", "'text':'Clip','video':{'src':'v.mp4'}"),
                page(3, "conversation", "Talk", "'characters':[{'image':{'src':'i.png'}}],'quotes':["
                        + "{'character':0,'text':'Hi','audio':{'src':'q1.mp3'}},{'character':0,'text':'Bye','audio':{'src':'q2.mp3'}}]"),
                page(4, "map", "Map", "'image':{'src':'i.png'},'hotspots':[{'title':'Door','points':[{'x':0,'y':0},{'x':5,'y':5},{'x':0,'y':5}]}]"),
                page(5, "question", "Ask", "'question':'Which?','answers':[{'text':'A'},{'text':'B'}]"),
                page(6, "quiz", "Quiz", "'question':'Pick','answers':[{'value':true,'prompt':'Yes'},{'value':false,'prompt':'No'}]"),
                page(7, "book", "Book", "'cover':{'title':'Cover','image':{'src':'i.png'}},'pages':[{'title':'P1','image':{'src':'i.png'}}]"),
                page(8, "nfcReader", "Scan", "'prompt':'Tap the tag'"),
                page(9, "hologram", "Odd", "")), "i.png", "v.mp4", "q1.mp3", "q2.mp3")));
        PresentationActivity a = controller.get();
        LocalCouch.await(() -> current(a) != null);

        assertTrue(current(a) instanceof PageFragmentSimple);
        assertEquals("Plain text", ((TextView) current(a).getView().findViewById(R.id.fragment_simple_text)).getText().toString());
        next(a);
        PageFragmentVideo video = (PageFragmentVideo) current(a);
        next(a);
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1); // too late for a page that was left
        RecyclerView speeches = current(a).getView().findViewById(R.id.recyclerview_conversation);
        // The conversation shows one quote at a time. After 1 s the first quote's audio completes
        // and the second appears. After another 1 s the page moves on by itself to the map page.
        assertEquals(1, speeches.getAdapter().getItemCount());
        elapse(1000);
        assertEquals(2, speeches.getAdapter().getItemCount());
        elapse(1000);
        assertTrue(current(a) instanceof PageFragmentExhibitBrowser);
        next(a);
        // The question page disables Next until an answer is chosen.
        assertFalse(a.findViewById(R.id.button_next).isEnabled());
        RecyclerView answers = current(a).getView().findViewById(R.id.question_answerlist);
        answers.getChildAt(0).findViewById(R.id.question_answer_radioButton).performClick();
        settle();
        next(a);
        // On the quiz, answer 0 is the only right one, so clicking it enables Next.
        assertFalse(a.findViewById(R.id.button_next).isEnabled());
        RecyclerView cards = current(a).getView().findViewById(R.id.quiz_answerlist);
        cards.getChildAt(0).performClick();
        settle();
        next(a);
        current(a).getView().findViewById(R.id.page_book_btn_enter_fullscreen).performClick();
        // The fullscreen button starts BookActivity; the recorded intent is launched here. The
        // indicator shows the page title, its position and the page count.
        BookActivity book = launch(BookActivity.class, shadowOf(a).getNextStartedActivity()).get();
        assertEquals("P1  1 / 1", ((TextView) book.findViewById(R.id.book_page_indicator)).getText().toString());
        next(a);
        assertTrue(current(a) instanceof PageFragmentNFC);
        assertFalse(a.findViewById(R.id.button_next).isEnabled());
        // A text record carrying the object id obj1, delivered with a tag whose id is the single
        // byte 0x0A, arrives as a new intent.
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "{\"id\":\"obj1\"}"));
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{tag})
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{0x0A}, new int[0], new Bundle[0], 0)));
        settle();
        // The scan page names the object it read.
        assertEquals("Object obj1", ((TextView) current(a).getView().findViewById(R.id.nfc_prompt)).getText().toString());
        previous(a);
        previous(a); // the scan page's fragment is dropped with its state and made again from it
        next(a);
        next(a);
        next(a);
        // The second recorded input holds the tag id as the hex string "0A"; session() also
        // asserts there is exactly one session row.
        assertEquals("0A", session().getJSONArray("inputs").getJSONObject(1).getJSONObject("object").getString("unique_id"));
        // The unknown template gets the placeholder fragment.
        assertEquals(PageFragmentNull.class, current(a).getClass());
    }

    @Test
    public void recordsSessionWithPagesChoiceAndAnswer() throws Exception {
        // The story is a question with id q1, a Choice menu with branches Red (21) and Blue (22),
        // and a last page.
        PresentationActivity a = play(app, write(app, story(
                page(1, "question", "Ask", "'question':'Which?','question_id':'q1','answers':[{'text':'A'},{'text':'B'}]"),
                node(2, "Choice", "'title':'Choose'",
                        node(21, "Branch", "'title':'Red','showTitle':true", page(3, "simple", "Red page", "'text':'x'")),
                        node(22, "Branch", "'title':'Blue','showTitle':true", page(4, "simple", "Blue page", "'text':'x'"))),
                page(5, "simple", "Last", "'text':'x'"))));
        RecyclerView answers = current(a).getView().findViewById(R.id.question_answerlist);
        // Row 1 is the answer "B".
        answers.getChildAt(1).findViewById(R.id.question_answer_radioButton).performClick();
        settle();
        next(a);
        choose(a, "Red");
        next(a);
        assertEquals("Last", title(a));
        // The session already carries a finish time while the last page is still showing.
        assertTrue(session().has("time_finished"));
        // Next on the last page finishes the activity.
        next(a);

        JSONObject session = session();
        assertEquals("s1", session.getString("story_id"));
        JSONArray pages = session.getJSONArray("pages");
        // Only visited pages are recorded: four in visiting order, without Blue page.
        assertEquals(4, pages.length());
        String[] titles = {"Ask", "Choose", "Red page", "Last"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pages.getJSONObject(i).getString("title"));
            assertTrue(pages.getJSONObject(i).has("time_finished"));
        }
        assertTrue(pages.getJSONObject(1).getBoolean("is_branching_point"));
        // The menu's entry records the chosen branch's node id, 21.
        assertEquals(21, pages.getJSONObject(1).getInt("choice_made"));
        JSONObject input = session.getJSONArray("inputs").getJSONObject(0);
        assertEquals("q1", input.getString("input_id"));
        // The answer position is stored as the string "1", not as a number.
        assertEquals("1", input.getString("answer_pos"));
        assertEquals("B", input.getString("answer"));
    }

    /** The only session in the provider's session table. */
    private JSONObject session() throws Exception {
        // The cursor is closed by try-with-resources. The row's data column holds the session as
        // JSON text.
        try (Cursor cursor = app.getContentResolver().query(FernwehContract.SessionEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return new JSONObject(cursor.getString(cursor.getColumnIndex(FernwehContract.SessionEntry.COLUMN_DATA)));
        }
    }
}
