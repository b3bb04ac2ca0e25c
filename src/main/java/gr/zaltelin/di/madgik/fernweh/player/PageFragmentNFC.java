package gr.zaltelin.di.madgik.fernweh.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Page;
import gr.zaltelin.di.madgik.fernweh.data.catal.SessionObject;
import gr.zaltelin.di.madgik.fernweh.data.catal.SessionUserInput;
import gr.zaltelin.di.madgik.fernweh.widgets.AutoResizeTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment containing code for handling a PageNFC page
 */
public class PageFragmentNFC extends PageFragment implements SessionInputProvider {
    // Constants for broadcast data
    public static final String MESSAGE_NFC_DATA = "nfc_data";
    public static final String MESSAGE_CHECK_NFC_AVAILABILITY = "check_nfc_availability";

    private static final String OBJECT_SCANNED_KEY = "mObjectScanned";
    private static final String TAG_ID_SCANNED_KEY = "mTagIdScanned";
    // JSON key of the scanned object's id
    private static final String TAG_ID = "id";
    private static final String SCANNED_KEY = "scanned";
    private TextView hintTextView;
    private AutoResizeTextView promptTextView;
    // Button for rescanning a tag
    private Button rescanButton;
    private ImageView promptImage;
    // broadcast receiver for receiving nfc events
    private BroadcastReceiver mNfcMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    // Broadcasts are handled only while this page is active, so pages kept alive in the pager
    // ignore NFC events meant for the current one.
    if (active) {
        String message = intent.getStringExtra("message");
        // Every broadcast on this action must carry a "message" extra, because switching on a null
        // String throws a NullPointerException.
        switch (message) {
            case "nfc_not_supported":
                //Broadcast message is that the device does not support nfc
                if (mPage.getPrompt()!=null)
                {
                    promptTextView.setText(mPage.getPrompt());
                
                }
                hintTextView.setText(R.string.nfc_not_supported);
                hintTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                hintTextView.setVisibility(View.VISIBLE);

                //allow the user to continue
                enableNext();
                break;
            case "nfc_disabled":
                //Broadcast message is that the device is supported but that nfc is not enabled
                //show a hint that the user should turn on nfc, in order to be able to continue
                if (mPage.getPrompt()!=null) {
                    promptTextView.setText(mPage.getPrompt());
                }
                hintTextView.setText(R.string.nfc_disabled);
                hintTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                hintTextView.setVisibility(View.VISIBLE);
                //allow the user to continue
                enableNext();
                break;
            case "nfc_enabled":
                //Broadcast message is that the NFC has been enabled
                //Prompt the users to tap the nfc source
                if (mPage.getPrompt()!=null)
                {
                    promptTextView.setText(mPage.getPrompt());
                }
                if (mPage.getNfcHint()!=null)
                {
                    hintTextView.setText(String.format(getResources().getString(R.string.nfc_hint_preset),mPage.getNfcHint()));
                    hintTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    hintTextView.setVisibility(View.GONE);
                }

                break;
            // Any message other than the three status values is taken to be the scanned object's
            // JSON.
            default:
                //Any other message carries the scanned object, which is handled only while scanning
                if (mScanning) {
                    // When an NFC is read, the intent contains the id of the object along with all relative information
                    // to be able to be shown in the app.
                    try {
                        // Extract the tag id from the intent
                        mTagIdScanned = intent.getExtras().getString("nfc_id");
                        // The message holds the scanned object
                        mObjectScanned = message;

                        // If the message is not valid JSON, the exception is caught before
                        // mScanning is cleared, so the page keeps accepting scans.
                        JSONObject jsonResponse = new JSONObject(mObjectScanned);
                        // An object without an id leaves the prompt unchanged and Next disabled.
                        // Scanning goes on, so another tag can still be read.
                        if (!jsonResponse.isNull(TAG_ID) ) {
                            //Construct the session object
                            SessionObject scannedObject = new SessionObject();
                            scannedObject.id=jsonResponse.getString(TAG_ID);
                            promptTextView.setText(scannedObject.getTitle(getContext()));
                            // Disable hint text
                            hintTextView.setVisibility(View.GONE);
                            if (mPage.getRescanPrompt()!=null){
                                rescanButton.setText(mPage.getRescanPrompt());
                            }
                            // Disable NFC image for tap nfc
                            promptImage.setVisibility(View.GONE);
                            // Show rescan button
                            rescanButton.setVisibility(View.VISIBLE);
                            //allow the user to continue
                            enableNext();
                            mScanning = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

        }
    }
        }
    };

    /**
     * The countdown length equals the tick interval, so onTick does no work and onFinish enables
     * Next 2 seconds after start().
     */
    private CountDownTimer mCancelableCounter = new CountDownTimer(2000, 2000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Nothing.
        }

        @Override
        public void onFinish() {
            enableNext();
        }
    };
    private Page mPage;
    // The JSON of the scanned object
    private String mObjectScanned;
    // The unique id of the tag
    private String mTagIdScanned;
    // Flag to visually disable the page if the tag has already been scanned
    private boolean scanned;
    // Flag indicating if the fragment is currenly accepting scans
    private boolean mScanning;
    /**
     * This uses the runtime class name, so log lines show the concrete fragment.
     */
    private String TAG = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restore this fragments state
        if (savedInstanceState != null) {
            // The scanned flag, the object JSON and the tag id are restored.
            scanned = savedInstanceState.getBoolean(SCANNED_KEY);
            mObjectScanned = savedInstanceState.getString(OBJECT_SCANNED_KEY);
            mTagIdScanned = savedInstanceState.getString(TAG_ID_SCANNED_KEY);
        } else {
            scanned = false;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save this fragments state
        outState.putBoolean(SCANNED_KEY, scanned);
        outState.putString(OBJECT_SCANNED_KEY, mObjectScanned);
        outState.putString(TAG_ID_SCANNED_KEY, mTagIdScanned);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreateViewFinished(Page page, View view) {
        super.onCreateViewFinished(page, view);

        // This page should automatically continue on page completion
        page.setAutoproceed(true);
        mPage = page;

        // Keep reference in the views that may be turned on/off
        this.promptImage = (ImageView) view.findViewById(R.id.nfc_prompt_img);
        this.promptTextView = (AutoResizeTextView) view.findViewById(R.id.nfc_prompt);

        this.hintTextView = (TextView) view.findViewById(R.id.nfc_hint);
        this.rescanButton = (Button) view.findViewById(R.id.nfc_rescan_btn);

        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restart();
            }
        });
        // Listen to nfc events
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mNfcMessageReceiver,
                new IntentFilter("NFCReader"));

        // If the user has moved back to scan a new tag, the screen should be disabled when returning forward again
        if (this.scanned) {
            // disableScreen also clears mScanning, so a page that was already submitted accepts no
            // new tag.
            disableScreen();
        }
        // If this fragment has been detroyed and recreated, it is possible to retrieve an existing scanned nfc tag
        if (mObjectScanned != null) {

            // This restores the title of a tag scanned before recreation. getString throws when
            // the id is absent, which leaves the prompt as laid out.
            try {
                SessionObject scannedObject = new SessionObject();
                JSONObject jsonResponse = new JSONObject(mObjectScanned);
                scannedObject.id=jsonResponse.getString(TAG_ID);
                promptTextView.setText(scannedObject.getTitle(getContext()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDestroyView() {
        // This unregisters the receiver registered in onCreateViewFinished, so no callback touches
        // views that no longer exist.
        super.onDestroyView();
        // Stop receiving broadcasts
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mNfcMessageReceiver);
    }

    /**
     * Disable next button.
     * Should be called while waiting for a tag to be scanned.
     */
    private void disableNext() {
        broadcastMessage("disable_next");
    }

    /**
     * Enable next button.
     * Should be called when a tag has been scanned or a hint should appear to the user
     */
    private void enableNext() {
        broadcastMessage("enable_next");
    }

    /**
     * Hide all current elements from the screen
     */
    private void disableScreen() {
        promptImage.setVisibility(View.GONE);
        hintTextView.setVisibility(View.GONE);
        rescanButton.setVisibility(View.GONE);
        mScanning = false;
    }

    @Override
    public void start() {
        super.start();

        // Update content for this page
        mMediaPlayerService.setSource("");

        // A tag was already scanned, so Next is enabled, the rescan button is offered, and further
        // scans are refused.
        if (mObjectScanned != null) {
            enableNext();
            // tap with NFC device prompt start
            promptImage.setVisibility(View.GONE);
            promptTextView.setVisibility(View.VISIBLE);
            // Hint for page
            hintTextView.setVisibility(View.GONE);
            // Button to rescan
            if (mPage.getRescanPrompt()!= null){
                rescanButton.setText(mPage.getRescanPrompt());
            }
            rescanButton.setVisibility(View.VISIBLE);
            // Do not accept scans
            mScanning = false;
        } else {
            // Disable next button
            disableNext();
            // tap with NFC device prompt start
            promptImage.setVisibility(View.VISIBLE);
            // With no object scanned, scanning is switched on before the availability check is
            // broadcast, so the reply and any tag that follows are handled.
            promptTextView.setVisibility(View.VISIBLE);
            // Hint for page
            hintTextView.setVisibility(View.VISIBLE);
            // Button to rescan
            rescanButton.setVisibility(View.GONE);

            // Allow Scans to be received
            mScanning = true;
            // Messages can now be received. Check for NFCAvailability on the Player Activity thread.
            broadcastMessage(MESSAGE_CHECK_NFC_AVAILABILITY);
        }
        // Check whether to skip this exercise directly, if the user has stated so in the settings
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getActivity().getResources().getString(R.string.settings_skip_nfc_key), false)) {
            // The skip setting enables Next after 2 seconds even if no tag is scanned.
            mCancelableCounter.start();
        }
    }

    /**
     * Clearing the object makes start() take the scanning branch. The scanned flag is left as it
     * is.
     */
    @Override
    public void restart() {
        //Remove previous input
        mObjectScanned = null;
        // Start fragment again
        start();
    }

    @Override
    public boolean hasProvidedInput() {
        // This becomes true only after getSessionInput has produced input, not when a tag is
        // merely read.
        return this.scanned;
    }

    @Override
    public SessionUserInput getSessionInput() {
        // getSessionInput also marks the page as scanned and hides its controls, so calling it
        // consumes the page. It returns null when nothing was scanned.
        if (mObjectScanned != null) {
            // Construct the session object
            SessionObject nfcObject = new GsonBuilder()
                    .disableHtmlEscaping()
                    .create()
                    .fromJson(mObjectScanned, SessionObject.class);

            //Add the nfc tag_id to the session object
            nfcObject.unique_id = mTagIdScanned;
            // Construct session user object
            SessionUserInput userInput = new SessionUserInput();
            userInput.type = "nfc";
            // input_id and prompt keep their SessionUserInput defaults when the page does not
            // define them.
            if (mPage.getNfcId()!=null)
                userInput.input_id = mPage.getNfcId();
            if (mPage.getPrompt()!=null)
                userInput.prompt = mPage.getPrompt();
            userInput.object = nfcObject;

            // Page should not be able to be scanned anymore
            this.scanned = true;

            disableScreen();

            return userInput;
        } else // Should not be null at this point
        {
            Log.e(TAG, "Could not retrieve NFC input because there was no object scanned");
            return null;
        }
    }

    @Override
    protected void moveToEnd() {
        super.moveToEnd();

        // The end of the page should replace media with default
        mMediaPlayerService.setSource("");

        // Visually disable the page
        disableScreen();
    }
}
