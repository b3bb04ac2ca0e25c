package gr.zaltelin.di.madgik.fernweh.test;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import gr.zaltelin.di.madgik.fernweh.BaseActivity;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

/**
 * Base activity that receives NFC tags while in front and reads the text of their NDEF text record
 * and the tag id; by default hands them to the NFC page through a local broadcast.
 */
public class NFCReaderActivity extends BaseActivity {

    private static final String NFC_READER_ACTION = "NFCReader";

    /** What a tag held: the text of its text record (null when it has none) and its id in hex. */
    public static class NfcResult {
        public String message;
        public String tagId;
    }

    private NfcAdapter mNfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableForegroundDispatch(this, mNfcAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    /** Sends the tags found while the activity is in front to its onNewIntent. */
    static void enableForegroundDispatch(Activity activity, NfcAdapter adapter) {
        if (adapter == null) return;
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system fills in the tag extras, so the intent must be mutable
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, flags), null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (tag == null && messages == null) return;

        NdefMessage ndefMessage = null;
        if (messages != null && messages.length > 0) {
            ndefMessage = (NdefMessage) messages[0];
        } else if (tag != null) {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) ndefMessage = ndef.getCachedNdefMessage();
        }

        NfcResult result = new NfcResult();
        result.message = ndefMessage != null ? readText(ndefMessage) : null;
        if (tag != null) {
            StringBuilder id = new StringBuilder();
            for (byte b : tag.getId()) {
                id.append(String.format(Locale.US, "%02X", b));
            }
            result.tagId = id.toString();
        }
        handleNfcResult(result);
    }

    /** The text of the message's first well-known text record, or null. */
    private static String readText(NdefMessage message) {
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                byte[] payload = record.getPayload();
                if (payload.length == 0) return "";
                // Status byte: bit 7 set for UTF-16, the low 6 bits give the language code length
                Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
                int start = 1 + (payload[0] & 0x3F);
                return new String(payload, start, payload.length - start, charset);
            }
        }
        return null;
    }

    /** Hands a read tag to the NFC page; tags without text are ignored. */
    protected void handleNfcResult(NfcResult result) {
        if (result.message == null) return;
        Intent intent = new Intent(NFC_READER_ACTION);
        intent.putExtra("message", result.message);
        intent.putExtra("nfc_id", result.tagId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Tells the NFC page whether NFC is not supported, disabled or enabled. */
    protected void checkNfcAvailability() {
        String status;
        if (mNfcAdapter == null) {
            status = "nfc_not_supported";
        } else if (!mNfcAdapter.isEnabled()) {
            status = "nfc_disabled";
        } else {
            status = "nfc_enabled";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NFC_READER_ACTION).putExtra("message", status));
    }
}
