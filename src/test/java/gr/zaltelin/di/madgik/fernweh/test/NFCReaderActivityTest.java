/*
 * Tests NFCReaderActivity in Robolectric by feeding it simulated NFC intents and availability
 * states. Each test checks what the activity posts as local broadcasts under the "NFCReader"
 * action. setUp turns on the NFC feature and registers a receiver that collects every such intent
 * into received. tag() and ndefIntent() build the Tag and the intents the platform would deliver.
 * assertReceived() runs the main looper so queued broadcasts arrive, then checks the single
 * intent's message and nfc_id extras.
 */
package gr.zaltelin.di.madgik.fernweh.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** NFC availability and tags read by NFCReaderActivity reach the NFC page's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class NFCReaderActivityTest {

    private static final int NDEF = 6; // TagTechnology.NDEF
    /**
     * Filled by the receiver registered in setUp. It is cleared after each assertReceived, so each
     * check sees only broadcasts from the latest event.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // A device with NFC
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Registered as the NFC page registers its receiver
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("NFCReader"));
    }

    /** A tag as the platform hands it over: its id and, for an NDEF tag, the message cached in its extras. */
    static Tag tag(byte[] id, NdefMessage message) {
        Bundle extras = new Bundle();
        // "ndefmsg" is the extras key under which the platform's Ndef technology looks for a tag's
        // cached message.
        extras.putParcelable("ndefmsg", message);
        // The NDEF entry marks the mock tag as NDEF-capable. A null message gives a tag with no
        // technologies.
        int[] techs = message == null ? new int[0] : new int[]{NDEF};
        // createMockTag is hidden from the SDK, so it is called through reflection. The technology
        // list and the extras array are parallel, each of length 0 or 1, with one extras bundle
        // per technology.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id), ClassParameter.from(int[].class, techs),
                ClassParameter.from(Bundle[].class, message == null ? new Bundle[0] : new Bundle[]{extras}),
                ClassParameter.from(long.class, 0L));
    }

    /** The intent the platform delivers for an NDEF tag. */
    static Intent ndefIntent(byte[] id, NdefMessage message) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message})
                .putExtra(NfcAdapter.EXTRA_ID, id)
                .putExtra(NfcAdapter.EXTRA_TAG, tag(id, message));
    }

    public static Intent ndefIntent(byte[] id, String text) {
        // Wraps the text in a single text record with language code "en".
        return ndefIntent(id, new NdefMessage(NdefRecord.createTextRecord("en", text)));
    }

    private void assertReceived(String message, String nfcId) {
        // Broadcasts are delivered through the main looper, so it must run before received is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each event must produce exactly one broadcast.
        assertEquals(1, received.size());
        assertEquals(message, received.get(0).getStringExtra("message"));
        assertEquals(nfcId, received.get(0).getStringExtra("nfc_id"));
        received.clear();
    }

    @Test
    public void reportsAvailabilityAndHandsTagToNfcPage() {
        ActivityController<NFCReaderActivity> controller = Robolectric.buildActivity(NFCReaderActivity.class).setup();
        NFCReaderActivity activity = controller.get();
        // With the adapter switched off, the availability check reports "nfc_disabled" and carries
        // no tag id.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        activity.checkNfcAvailability();
        assertReceived("nfc_disabled", null);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        activity.checkNfcAvailability();
        assertReceived("nfc_enabled", null);

        // newIntent delivers the intent as a fresh arrival. The tag id bytes 04, A1, 0B come back
        // as the uppercase hex "04A10B", and the record's text is passed on unchanged as the
        // message.
        controller.newIntent(ndefIntent(new byte[]{0x04, (byte) 0xA1, 0x0B}, "{\"id\":\"7\"}"));
        assertReceived("{\"id\":\"7\"}", "04A10B");

        // Hardware is switched off last so the earlier checks still see an adapter. A newly built
        // activity then reports "nfc_not_supported".
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Robolectric.buildActivity(NFCReaderActivity.class).setup().get().checkNfcAvailability();
        assertReceived("nfc_not_supported", null);
    }

    @Test
    public void readsTextRecordsInEveryFormAndIgnoresOthers() {
        ActivityController<NFCReaderActivity> controller = Robolectric.buildActivity(NFCReaderActivity.class).setup();
        byte[] id = {0x01, 0x02};

        // Only the tag: the message cached on its NDEF technology; a longer language code
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
                tag(id, new NdefMessage(NdefRecord.createTextRecord("el-GR", "Αγγείο")))));
        assertReceived("Αγγείο", "0102");

        // UTF-16 text (status bit 7), after a non-text record
        byte[] text = "vase".getBytes(StandardCharsets.UTF_16);
        // The payload holds a status byte, a two-byte language code and then the text. Java's
        // UTF-16 encoding writes a two-byte byte-order mark first, so "vase" takes 10 bytes and
        // the payload takes 13.
        byte[] payload = new byte[3 + text.length];
        // 0x82 is the UTF-16 flag 0x80 plus the language code length 2.
        payload[0] = (byte) 0x82;
        payload[1] = 'e';
        payload[2] = 'n';
        System.arraycopy(text, 0, payload, 3, text.length);
        // The URI record comes first, so the reader has to skip it and use the text record after
        // it.
        controller.newIntent(ndefIntent(id, new NdefMessage(NdefRecord.createUri("https://example.org"),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload))));
        assertReceived("vase", "0102");

        // No text record, no NDEF at all, or an intent without a tag: nothing reaches the page
        controller.newIntent(ndefIntent(id, new NdefMessage(NdefRecord.createUri("https://example.org"))));
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(id, null)));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        // One idle covers all three intents above. The empty-list check then proves that none of
        // them sent a broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), received);
    }
}
