/*
 * Lets a subclass arm a text with startNfcWriting. While the activity is in front, foreground
 * dispatch routes tapped tags to onNewIntent. onNewIntent wraps the armed text in an English NDEF
 * text record, writes it to the tag and passes the outcome to nfcWriteFinished. The text is
 * disarmed before the write, so each startNfcWriting call writes at most one tag, whether or not
 * the write succeeds.
 */
package gr.zaltelin.di.madgik.fernweh.test;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import gr.zaltelin.di.madgik.fernweh.BaseActivity;
import gr.zaltelin.di.madgik.fernweh.R;

import java.io.IOException;

/**
 * Base activity that writes a text, armed by startNfcWriting, to the next NFC tag tapped as an
 * NDEF text record (the form NFCReaderActivity reads).
 */
public class NFCWriterActivity extends BaseActivity {

    private static final String TAG = NFCWriterActivity.class.getSimpleName();

    private NfcAdapter mNfcAdapter;
    private String mTextToWrite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reuses the reader's dispatch setup, which sends tags to this activity's onNewIntent.
        // onPause turns it off, so tags arrive only while the activity is resumed. On devices
        // without NFC the adapter is null, and both calls do nothing.
        NFCReaderActivity.enableForegroundDispatch(this, mNfcAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    /** Writes the text to the next tag tapped. */
    protected void startNfcWriting(String text) {
        mTextToWrite = text;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Tags tapped while no text is armed are ignored, without any callback.
        if (tag == null || mTextToWrite == null) return;
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", mTextToWrite));
        // Cleared before writing so a failed write is not retried on the next tap. A subclass has
        // to arm the text again.
        mTextToWrite = null;
        nfcWriteFinished(writeTag(tag, message));
    }

    /**
     * Tries a tag that already speaks NDEF first, then formats a blank formattable tag with the
     * message. Returns true only when one of these completes without an exception. The finally
     * blocks release the tag connection even when writing throws.
     */
    private static boolean writeTag(Tag tag, NdefMessage message) {
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {
                    ndef.writeNdefMessage(message);
                } finally {
                    ndef.close();
                }
                return true;
            }
            NdefFormatable formatable = NdefFormatable.get(tag);
            if (formatable != null) {
                formatable.connect();
                try {
                    formatable.format(message);
                } finally {
                    formatable.close();
                }
                return true;
            }
            Log.w(TAG, "Tag supports no NDEF");
        } catch (IOException | FormatException e) {
            Log.e(TAG, "Writing the tag failed", e);
        }
        return false;
    }

    /** Called once the armed text was written to a tag, or failed to be. */
    protected void nfcWriteFinished(boolean success) {
        // By default the outcome is shown as a short toast. Subclasses can override this to react
        // differently.
        Toast.makeText(this, success ? R.string.nfc_write_succeeded : R.string.nfc_write_failed, Toast.LENGTH_SHORT).show();
    }
}
