package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import gr.zaltelin.di.madgik.fernweh.BaseActivity;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.DataHelper;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class StoryLoaderActivity extends BaseActivity {

    private EditText mStoryCodeEditText;
    private Button mSubmitButton;
    private ProgressBar mProgressBar;
    private TextView mErrorMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_loader);

        // The action bar can be absent depending on the theme. The up button it shows is handled
        // in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Show the keyboard when the activity opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mStoryCodeEditText = (EditText) findViewById(R.id.story_loader_edit_text);
        mSubmitButton = (Button) findViewById(R.id.story_loader_submit_button);
        mProgressBar = (ProgressBar) findViewById(R.id.story_loader_progressbar);
        mErrorMessageTextView = (TextView) findViewById(R.id.story_loader_error_message_textview);

        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // Closing the keyboard by other means, such as the back key, also drops focus and
                // hides the cursor. This mirrors clearFocusFromEdtiText without asking to hide the
                // keyboard again.
                if (!isOpen) {
                    mStoryCodeEditText.clearFocus();
                    mStoryCodeEditText.setCursorVisible(false);
                }
            }
        });

        mStoryCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the error message and resets the red background set by submit(),
                // including edits made by setText after a scan.
                mErrorMessageTextView.setVisibility(View.INVISIBLE);
                mStoryCodeEditText.setBackgroundColor(ContextCompat.getColor(StoryLoaderActivity.this, R.color.white));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        ImageButton barcodeImageButton = (ImageButton) findViewById(R.id.story_loader_barcode_imagebutton);
        barcodeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(StoryLoaderActivity.this, BarcodeScannerActivity.class), BarcodeScannerActivity.REQUEST_CODE);
            }
        });
    }


    /**
     * This method has been overriden to clear the focus from the {@link EditText} and close the keyboard
     * when user clicks (or touches) anywhere on the screen outside of the EditText when keyboard is open.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN changes focus, so a drag or a lift never moves it. The event always
        // goes on to super afterwards, so the touched view still receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // getGlobalVisibleRect and getRawX/getRawY both use screen coordinates, so they
                // can be compared directly. A touch inside the focused field keeps it focused and
                // shows the keyboard again.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    clearFocusFromEdtiText((EditText) v);
                } else {
                    focusOnEdtiText((EditText) v);
                }
            }
        }
        // The focus change above only has a side effect; normal dispatch and its result are kept.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves exactly like Back and returns to the previous screen.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overriden method to handle returning from a BarcodeScanner Activity
     *
     * @param requestCode Only the barcode scanner request (0) is handled
     * @param resultCode
     * @param data        Used to get the scanned data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans are ignored.
        if (requestCode == BarcodeScannerActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            //get the scanned value
            String scannedCode = data.getData().toString();
            //Message shown to the user when the scanned code is not valid
            Toast toast = Toast.makeText(this,
                    getString(R.string.story_loader_wrong_QR_input) + ": '" + scannedCode + "' \n\n"
                            + getString(R.string.story_loader_wrong_QR_input_explanation),
                    Toast.LENGTH_LONG);

            // parseInt serves only as a numeric check and its result is discarded. For example,
            // "123456" is submitted, while "12345" and "12a456" both show the same toast.
            try {
                // chack if code is numeric
                Integer.parseInt(scannedCode);
                //a story code has 6 characters
                if (scannedCode.length() == 6) {
                    //set to text field and submit the story to download
                    mStoryCodeEditText.setText(scannedCode);
                    // setText must come first because submit() reads the code back from the field.
                    // setText also triggers onTextChanged, which clears any earlier error styling.
                    submit();
                } else {
                    //QR not valid alert
                    toast.show();
                }
            } catch (NumberFormatException nfe) {
                toast.show();
            }
        }
    }


    /**
     * Check if the value of the {@link EditText} is valid. If it is valid then call {@link DownloadStoryTask} in order
     * to download the story.
     */
    private void submit() {

        // Only input shorter than six characters is rejected here. Longer input is sent to the
        // server unchanged.
        String inputStoryId = mStoryCodeEditText.getText().toString();
        //validate input
        if (inputStoryId.length() < 6) {
            mErrorMessageTextView.setText(R.string.story_loader_error_not_enough_chars);
            mErrorMessageTextView.setVisibility(View.VISIBLE);
            mStoryCodeEditText.setBackgroundColor(ContextCompat.getColor(StoryLoaderActivity.this, R.color.red));
            // Refocusing reopens the keyboard so the user can correct the code at once.
            focusOnEdtiText(mStoryCodeEditText);
        } else {
            // Valid input resets the error styling before the download starts, in case a previous
            // submit set it.
            mErrorMessageTextView.setVisibility(View.INVISIBLE);
            mStoryCodeEditText.setBackgroundColor(ContextCompat.getColor(StoryLoaderActivity.this, R.color.white));

            DownloadStoryTask dst = new DownloadStoryTask(inputStoryId);
            // The download runs off the UI thread. The submit button stays disabled until
            // onPostExecute re-enables it.
            dst.execute();
        }
    }

    /**
     * Bring focus on given {@link EditText}
     *
     * @param text the {@link EditText} that will get focus
     */
    private void focusOnEdtiText(EditText text) {
        // Cursor visibility is toggled by hand because the other focus paths hide it explicitly.
        text.requestFocus();
        text.setCursorVisible(true);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(text, 0);
    }

    /**
     * Clear focus from given {@link EditText}
     *
     * @param text the {@link EditText} that will lose focus
     */
    private void clearFocusFromEdtiText(EditText text) {
        // Hiding the keyboard uses the field's window token, so it applies to the window the field
        // is attached to.
        text.clearFocus();
        text.setCursorVisible(false);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.getWindowToken(), 0);

    }

    /**
     * This Task executes a download operation and handles a progress bar and current state
     * (button enable/disable) based on asynchronous methods.
     */
    private class DownloadStoryTask extends AsyncTask<Void, Void, Boolean> {

        //the given storyId by the user
        private String mStoryId;

        DownloadStoryTask(String sid) {
            this.mStoryId = sid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While the task runs, the button cannot start a second download.
            mSubmitButton.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Responsible for handling post-execute operations for this task. Whether the download was successful or not
         * we have these two cases:
         * <ol>
         * <li>Successful download: Start {@link StoryActivity}</li>
         * <li>Unsuccessful download: Alert the user that the story is not available</li>
         * </ol>
         *
         * @param result Whether the story was downloaded & stored to the database successfully
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                //download was successful
                Intent intent = new Intent(StoryLoaderActivity.this, StoryActivity.class);
                // The story is read back from the database by id after the background step stored
                // it. getStoryWithStoryId returns null when no row matches.
                intent.putExtra("story", DataHelper.getStoryWithStoryId(StoryLoaderActivity.this, mStoryId));
                startActivity(intent);

            } else {
                //inform the user
                Snackbar.make(findViewById(android.R.id.content), R.string.story_loader_story_not_available,
                        Snackbar.LENGTH_LONG).show();
            }
            // The controls are restored on both outcomes so the user can try again.
            mSubmitButton.setEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * This method is responsible for downloading the given story from the sandbox and storing it
         * to the database.
         *
         * @param params none.
         * @return A bool denoting whether the story was downloaded & stored to the database successfully.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // This runs on a background thread, so the network and database work stays off the UI
            // thread.
            return DataHelper.downloadSandboxStoryById(mStoryId, StoryLoaderActivity.this);
        }
    }

}
