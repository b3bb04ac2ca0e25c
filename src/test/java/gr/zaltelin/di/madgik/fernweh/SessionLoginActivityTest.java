/*
 * Exercises SessionLoginActivity, where users are added by scanning a JSON ticket with the barcode
 * scanner and each user gets an object by reading an NFC tag while that user's prompt is open.
 * scan() fakes the scanner's result, and scanObject() opens a row's prompt and then delivers an
 * NDEF intent built by ndefIntent. row() and proceedButton() read the user list, whose last
 * position holds the proceed button. The tests cover ticket and tag checks, the rules for
 * proceeding, selection for deletion, the back confirmation, and the round trip from
 * PresentationActivity through the login into a stored session.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;
import gr.zaltelin.di.madgik.fernweh.dashboard.BarcodeScannerActivity;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract;
import gr.zaltelin.di.madgik.fernweh.data.Story;
import gr.zaltelin.di.madgik.fernweh.player.PresentationActivity;

import static gr.zaltelin.di.madgik.fernweh.test.NFCReaderActivityTest.ndefIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ticket scan of users and their objects before a playback. */
@RunWith(RobolectricTestRunner.class)
public class SessionLoginActivityTest {

    /**
     * Raw id of every fake tag; the session test expects it back as the object's unique_id,
     * written in hex.
     */
    private static final byte[] TAG_ID = {0x04, 0x2F};
    private Context context;
    private ActivityController<SessionLoginActivity> controller;
    private SessionLoginActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void open(Intent intent) {
        // setup() runs the lifecycle through resume, so the layout and the list exist before any
        // click.
        controller = Robolectric.buildActivity(SessionLoginActivity.class, intent).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The + button opens the scanner, which returns the barcode text as the result's data. */
    private void scan(String barcode) {
        activity.findViewById(R.id.fab).performClick();
        // The check below confirms that the + button started the scanner and not some other
        // activity.
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // Returns the ticket text as the result's data Uri; idling lets the activity add the row
        // before the caller reads the list.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(barcode)));
        idle();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.session_login_user_list);
        // The row must already be laid out; positions count from the first user.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The prompt is opened first, because a tag that arrives while no prompt is open is dropped.
     */
    private void scanObject(int user, String tagText) {
        row(user).findViewById(R.id.session_user_add_object_btn).performClick();
        controller.newIntent(ndefIntent(TAG_ID, tagText));
        idle();
    }

    private View proceedButton() {
        // The proceed button lives in the last adapter row, after all user rows; with one user the
        // count is 2 and the button is at position 1.
        return row(((RecyclerView) activity.findViewById(R.id.session_login_user_list)).getAdapter().getItemCount() - 1)
                .findViewById(R.id.session_login_proceed_btn);
    }

    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void usersAndTheirObjectsGoBackToThePlayback() throws Exception {
        // Initialises the paths so the story's local folder resolves before the story file is
        // written there.
        ServerAndFilesConfig.init(context);
        Story story = new Story("s1", null, "Story", "", "", "", "", "", "", "org1", 0);
        new File(story.getLocalFolder()).mkdirs();
        try (FileWriter writer = new FileWriter(story.getLocalFolder() + "/story.json")) {
            // ticket_scan_required makes the playback ask for a login first, which the next lines
            // check.
            writer.write("{\"data\":{\"ticket_scan_required\":true},\"nodes\":[{\"type\":\"Story\",\"nodes\":[]}]}");
        }
        PresentationActivity playback = Robolectric.buildActivity(PresentationActivity.class,
                new Intent().putExtra("story", story)).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(playback).getNextStartedActivityForResult();
        assertEquals(SessionLoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // The login is opened with the same intent the playback started, so its result can be fed
        // back below.
        open(login.intent);
        scan("{\"name\":\"Ann\",\"id\":\"u1\"}");
        scan("{\"name\":\"Bob\",\"id\":\"u2\"}");
        // The unique_id in the tag text is not kept; the assertion at the end expects the tag id
        // in its place.
        scanObject(0, "{\"id\":\"o1\",\"title\":\"Vase\",\"unique_id\":\"forged\"}");
        scanObject(1, "{\"id\":\"o2\",\"title\":\"Coin\"}");
        assertEquals("Vase", text(row(0), R.id.session_user_object_textview));
        assertEquals("Coin", text(row(1), R.id.session_user_object_textview));
        proceedButton().performClick();

        assertTrue(activity.isFinishing());
        // Hands the login's result to the playback, which stores the session; the provider query
        // below then reads it back.
        shadowOf(playback).receiveResult(login.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        Cursor cursor = context.getContentResolver().query(FernwehContract.SessionEntry.CONTENT_URI,
                new String[]{"data"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Users keep scan order, with Ann first and Bob second.
        JSONArray users = new JSONObject(cursor.getString(0)).getJSONArray("users");
        cursor.close();
        assertEquals(2, users.length());
        assertEquals("Ann", users.getJSONObject(0).getString("name"));
        assertEquals("u2", users.getJSONObject(1).getString("id"));
        JSONObject object = users.getJSONObject(0).getJSONObject("object");
        assertEquals("o1", object.getString("id"));
        // Matches TAG_ID's bytes written as uppercase hex, replacing the forged value from the tag
        // text.
        assertEquals("042F", object.getString("unique_id"));
    }

    @Test
    public void badBarcodesShowToastAndAddNoUser() {
        open(new Intent());
        TextView intro = activity.findViewById(R.id.session_login_user_list_empty);
        assertEquals(context.getString(R.string.session_login_intro_text), intro.getText().toString());

        // Plain text, a ticket without an id, a ticket without a name and a JSON array are each
        // rejected with the same toast.
        for (String barcode : new String[]{"not a ticket", "{\"name\":\"Ann\"}", "{\"id\":\"u1\"}", "[1,2]"}) {
            // Reset for each barcode so the toast checked is the one this scan produced.
            ShadowToast.reset();
            scan(barcode);
            assertEquals(barcode, "Failed to read user details due to wrong data formation", ShadowToast.getTextOfLatestToast());
        }
        // A cancelled scan adds nothing either
        activity.findViewById(R.id.fab).performClick();
        // A cancelled result with no data must add no user.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // A count of 1 is the proceed row alone, so no user was added.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.session_login_user_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, intro.getVisibility());
    }

    @Test
    public void objectTagIsTakenOnlyWhilePromptedAndWhenWellFormed() {
        open(new Intent());
        scan("{\"name\":\"Ann\",\"id\":\"u1\"}");
        // The intro hides as soon as one user exists.
        assertEquals(View.GONE, activity.findViewById(R.id.session_login_user_list_empty).getVisibility());
        View objectLine = row(0).findViewById(R.id.session_user_object_linearlayout);

        // No prompt open: the tag is dropped
        controller.newIntent(ndefIntent(TAG_ID, "{\"id\":\"o1\",\"title\":\"Vase\"}"));
        idle();
        assertEquals(View.GONE, objectLine.getVisibility());

        // Prompted, but the tag lacks a title: a toast, and the prompt closes
        row(0).findViewById(R.id.session_user_add_object_btn).performClick();
        AlertDialog prompt = latestDialog();
        assertEquals("Ann, tap your object on the NFC reader",
                ((TextView) prompt.findViewById(R.id.session_login_object_scan_prompt_text)).getText().toString());
        // Tag text without a title is rejected.
        controller.newIntent(ndefIntent(TAG_ID, "{\"id\":\"o1\"}"));
        idle();
        assertEquals("Failed to read object details due to wrong data formation", ShadowToast.getTextOfLatestToast());
        assertFalse(prompt.isShowing());
        assertEquals(View.GONE, row(0).findViewById(R.id.session_user_object_linearlayout).getVisibility());

        // Prompt cancelled: the next tag is dropped
        row(0).findViewById(R.id.session_user_add_object_btn).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dismissal run before the tag arrives, so the prompt is already disarmed.
        idle();
        controller.newIntent(ndefIntent(TAG_ID, "{\"id\":\"o1\",\"title\":\"Vase\"}"));
        idle();
        assertEquals(View.GONE, row(0).findViewById(R.id.session_user_object_linearlayout).getVisibility());

        // Prompt closed with back: the next tag is dropped too
        row(0).findViewById(R.id.session_user_add_object_btn).performClick();
        // Back dismisses the prompt and disarms it just as cancel does.
        latestDialog().onBackPressed();
        idle();
        controller.newIntent(ndefIntent(TAG_ID, "{\"id\":\"o1\",\"title\":\"Vase\"}"));
        idle();
        assertEquals(View.GONE, row(0).findViewById(R.id.session_user_object_linearlayout).getVisibility());

        scanObject(0, "{\"id\":\"o1\",\"title\":\"Vase\"}");
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.session_user_object_linearlayout).getVisibility());
        // Once an object is set, the button's text changes to the change-object label.
        assertEquals(context.getString(R.string.session_login_btn_change_object), text(row(0), R.id.session_user_add_object_btn));
    }

    @Test
    public void proceedNeedsTwoUsersEachWithAnObject() {
        open(new Intent());
        scan("{\"name\":\"Ann\",\"id\":\"u1\"}");
        // With one user the proceed button is hidden; it shows from two users on.
        assertEquals(View.GONE, proceedButton().getVisibility());
        scan("{\"name\":\"Bob\",\"id\":\"u2\"}");
        assertEquals(View.VISIBLE, proceedButton().getVisibility());
        scanObject(0, "{\"id\":\"o1\",\"title\":\"Vase\"}");

        // Bob has no object, so proceeding is refused with a missing-objects dialog and the
        // activity stays open.
        proceedButton().performClick();

        AlertDialog dialog = latestDialog();
        assertEquals(context.getString(R.string.session_login_missing_objects),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void skipNfcSettingLetsUsersGoWithoutObjects() throws Exception {
        // commit() writes synchronously, so the activity sees the setting when it is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.settings_skip_nfc_key), true).commit();
        open(new Intent());
        assertEquals(context.getString(R.string.session_login_intro_text_no_nfc),
                ((TextView) activity.findViewById(R.id.session_login_user_list_empty)).getText().toString());
        scan("{\"name\":\"Ann\",\"id\":\"u1\"}");
        scan("{\"name\":\"Bob\",\"id\":\"u2\"}");
        // With NFC skipped the add-object button is hidden, and users may proceed without objects.
        assertEquals(View.GONE, row(0).findViewById(R.id.session_user_add_object_btn).getVisibility());

        proceedButton().performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the users as a JSON array string under TAG_USER_LIST; a user without
        // an object has a JSON null there.
        JSONArray users = new JSONArray(shadowOf(activity).getResultIntent().getStringExtra(SessionLoginActivity.TAG_USER_LIST));
        assertEquals(2, users.length());
        assertTrue(users.getJSONObject(1).isNull("object"));
    }

    /**
     * Depth-first search of the view tree for the action item with the given menu id, because the
     * delete action is reached through the window's decor view rather than a plain id lookup;
     * returns null when no item matches.
     */
    private static View actionItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = actionItem(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void longPressSelectsUsersToDelete() {
        open(new Intent());
        scan("{\"name\":\"Ann\",\"id\":\"u1\"}");
        scan("{\"name\":\"Bob\",\"id\":\"u2\"}");
        scan("{\"name\":\"Cid\",\"id\":\"u3\"}");

        // A long press starts selection with Ann, and later plain clicks toggle rows: Cid is added
        // and Ann removed, leaving only Cid selected.
        row(0).performLongClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.session_user_selected_overlay).getVisibility());
        row(2).performClick();
        row(0).performClick();
        assertEquals(View.GONE, row(0).findViewById(R.id.session_user_selected_overlay).getVisibility());
        // A read tag rebinds the rows: Cid stays shown as selected
        scanObject(1, "{\"id\":\"o2\",\"title\":\"Coin\"}");
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.session_user_selected_overlay).getVisibility());
        // Deleting removes only Cid, so two users plus the proceed row give a count of 3.
        actionItem(activity.getWindow().getDecorView(), R.id.delete_users).performClick();
        idle();

        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.session_login_user_list)).getAdapter().getItemCount());
        assertEquals("Ann", text(row(0), R.id.session_user_name));
        assertEquals("Bob", text(row(1), R.id.session_user_name));
        // Bob keeps number 2, and his overlay stays hidden because he was never selected.
        assertEquals("2", text(row(1), R.id.session_user_num));
        assertEquals(View.GONE, row(1).findViewById(R.id.session_user_selected_overlay).getVisibility());
    }

    @Test
    public void backAsksBeforeLeaving() {
        open(new Intent());
        activity.onBackPressed();
        // The negative answer keeps the activity open.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Leaving through the dialog returns a cancelled result with no data, so the caller gets
        // no users.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
