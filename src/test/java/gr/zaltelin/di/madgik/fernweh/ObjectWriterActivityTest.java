/*
 * Drives ObjectWriterActivity in Robolectric against LocalCouch, which serves the objects
 * document, and checks that tapping a listed object arms a prompt whose next NFC tag receives that
 * object as JSON. Each test routes the objects request first; open() then builds the activity and
 * waits until the list has an adapter. tap() arms a write and touch() delivers a tag as a new
 * intent. Tags come from tag(), whose proxied tag service records every message it is asked to
 * write in the shared written list, so writtenText() can decode what reached the tag. Dialogs and
 * toasts are read from Robolectric's shadows after the main looper is idled.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Objects listed from the server and written to NFC tags. */
@RunWith(RobolectricTestRunner.class)
public class ObjectWriterActivityTest {

    /**
     * Request line that LocalCouch is told to answer; both tests route it before open(), so the
     * list loads from the document they supply.
     */
    private static final String OBJECTS = "GET /catal_objects_201806/objects";
    private Context context;
    /**
     * Filled by the proxy service, in write order, for every tag made in one test; JUnit builds a
     * new instance per test, so it starts empty.
     */
    private final List<NdefMessage> written = new ArrayList<>();
    private ActivityController<ObjectWriterActivity> controller;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Started before every test so that the routes a test adds are served to the activity.
        LocalCouch.start(context);
    }

    private void open() {
        controller = Robolectric.buildActivity(ObjectWriterActivity.class).setup();
        list = controller.get().findViewById(R.id.object_writer_recyclerview);
        // The adapter appears only after the objects answer arrives off the main thread, so this
        // wait must come before any row lookup.
        LocalCouch.await(() -> list.getAdapter() != null);
        // Flushes posted main-thread work so rows are laid out and
        // findViewHolderForAdapterPosition can return their holders.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int position) {
        // Clicks the card inside the row, not the row itself; the row must already be laid out or
        // the holder lookup gives null.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.list_item_organization_card).performClick();
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog shown through posted work be created before the latest one is
        // read.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.session_login_object_scan_prompt_text)).getText().toString();
    }

    /** A tag as the platform hands it over; an NDEF one writes through a tag service that keeps the message. */
    private Tag tag(boolean ndef) {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    // The second argument of the write call carries the message; every other call
                    // only gets the default answer below.
                    if (method.getName().equals("ndefWrite")) {
                        written.add((NdefMessage) args[1]);
                    }
                    Class<?> type = method.getReturnType();
                    // A proxy cannot return null for a primitive type, so ints answer 0 and
                    // booleans true, which lets the connect and write calls report success.
                    return type == int.class ? 0 : type == boolean.class ? Boolean.TRUE : null;
                });
        Bundle extras = new Bundle();
        extras.putInt("ndefmaxlength", 1024);
        extras.putInt("ndefcardstate", 2);
        // For a non-NDEF tag the tech list and extras are empty, so the activity cannot open the
        // tag as NDEF and the test expects the write-failure toast.
        Tag tag = new Tag(new byte[]{0x11}, ndef ? new int[]{6} : new int[0], ndef ? new Bundle[]{extras} : new Bundle[0], 1, 0L, service);
        // Robolectric's connect() skips the tag service; the tag records it as the platform's connect does
        tag.setConnectedTechnology(6);
        return tag;
    }

    private void touch(Tag tag) {
        // Delivered through onNewIntent, the path by which a discovered tag reaches an activity
        // that is already open.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        idle();
    }

    private static JSONObject writtenText(NdefMessage message) throws Exception {
        NdefRecord record = message.getRecords()[0];
        assertEquals(NdefRecord.TNF_WELL_KNOWN, record.getTnf());
        byte[] payload = record.getPayload();
        // In a well-known Text record the low six bits of the status byte give the language code
        // length, and the JSON follows the code; a status byte of 2 with a two-letter code gives
        // start 3.
        int start = 1 + (payload[0] & 0x3F);
        return new JSONObject(new String(payload, start, payload.length - start, StandardCharsets.UTF_8));
    }

    @Test
    public void tappedObjectIsWrittenToTheNextTag() throws Exception {
        // One object in each of two groups; the list shows them as two rows in document order, so
        // row 1 is Coin.
        LocalCouch.route(OBJECTS, 200, "{\"_id\":\"objects\",\"_rev\":\"1-a\","
                + "\"hall\":[{\"id\":\"o1\",\"title\":\"Vase\",\"description\":\"Red\",\"image\":\"vase.jpg\"}],"
                + "\"room\":[{\"id\":\"o2\",\"title\":\"Coin\",\"description\":\"Gold\",\"image\":\"coin.jpg\"}]}");
        open();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Coin", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.organization_name)).getText().toString());

        tap(1);
        AlertDialog prompt = latestDialog();
        assertEquals("Tap an NFC tag to write details for Coin", text(prompt));
        touch(tag(true));

        JSONObject object = writtenText(written.get(0));
        assertEquals("o2", object.getString("id"));
        assertEquals("Coin", object.getString("title"));
        assertEquals("Gold", object.getString("description"));
        assertEquals("http://127.0.0.2:5984/catal_objects_201806/objects/coin.jpg", object.getString("image"));
        assertFalse(prompt.isShowing());
        // The prompt is closed and a new success dialog has been shown, so the latest dialog is
        // now a different one.
        AlertDialog success = latestDialog();
        assertEquals("Object successfully written", text(success));

        // Rewrite arms the same object again
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Tap an NFC tag to write details for Coin", text(latestDialog()));
        touch(tag(true));
        // The second tag's message is at index 1; index 0 still holds the first write.
        assertEquals("o2", writtenText(written.get(1)).getString("id"));
    }

    @Test
    public void listStopsAtABadObjectAndWritesNeedArmingAndNdef() {
        // Coin has no description, so listing stops there: Vase is shown, and neither Coin nor the
        // Lamp after it appears.
        LocalCouch.route(OBJECTS, 200, "{\"_id\":\"objects\",\"_rev\":\"1-a\",\"_attachments\":{\"vase.jpg\":{}},"
                + "\"hall\":[{\"id\":\"o1\",\"title\":\"Vase\",\"description\":\"Red\",\"image\":\"vase.jpg\"},"
                + "{\"id\":\"o2\",\"title\":\"Coin\",\"image\":\"coin.jpg\"},"
                + "{\"id\":\"o3\",\"title\":\"Lamp\",\"description\":\"Clay\",\"image\":\"lamp.jpg\"}]}");
        open();
        assertEquals(1, list.getAdapter().getItemCount());

        // Not armed: a tag is left alone
        touch(tag(true));
        assertTrue(written.isEmpty());
        // No toast at all shows that the unarmed tag was ignored rather than failed.
        assertNull(ShadowToast.getLatestToast());

        // Armed, but the tag takes no NDEF: the prompt closes with the failure toast only
        tap(0);
        AlertDialog prompt = latestDialog();
        touch(tag(false));
        assertFalse(prompt.isShowing());
        // No new dialog follows the failure; the latest one is still the closed prompt.
        assertSame(prompt, latestDialog());
        assertEquals(context.getString(R.string.nfc_write_failed), ShadowToast.getTextOfLatestToast());
    }
}
