/*
 * Uploads the sessions stored in the app's content provider to a CouchDB database on the
 * configured server, and logs one entry per session in a scrolling text view. A click on the
 * upload button clears the log, queries session_id and data sorted by session_id, and starts one
 * UploadSessionTask per row. Each task builds the document URL from NetworkHelper's base URL, the
 * database name and the session id, then sends the session data as the body of an HTTP PUT.
 * onPostExecute turns the outcome into a log line on the UI thread. The log text is saved to and
 * restored from the instance-state bundle, so it survives recreation.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import gr.zaltelin.di.madgik.fernweh.config.NetworkHelper;
import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class SessionsUploaderActivity extends BaseActivity {

    /**
     * Database name used as the first path segment of each upload URL; set in onCreate before any
     * task can start, then read by the tasks on their background threads.
     */
    private String sessionLogsDatabase;
    private TextView logTextview;
    /**
     * Bundle key under which the log text is saved and restored.
     */
    private static final String LOG_TEXTVIEW_KEY = "log_textview";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessions_uploader);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sessionLogsDatabase = ServerAndFilesConfig.COUCHDB_SESSION_LOGS_DB;

        TextView dbNameTextview = (TextView) findViewById(R.id.sessions_uploader_active_database);
        dbNameTextview.setText(sessionLogsDatabase);

        logTextview = (TextView) findViewById(R.id.sessions_uploader_textview);
        // Lets the log scroll once the appended entries are taller than the view.
        logTextview.setMovementMethod(new ScrollingMovementMethod());

        FloatingActionButton uploadButton = (FloatingActionButton) findViewById(R.id.sessions_uploader_upload_btn);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the previous run's entries so the log shows only this run's results.
                logTextview.setText("");

                // The column order fixes the cursor indices used below: 0 is session_id and 1 is
                // data.
                String[] projection = new String[] {
                        "session_id",
                        "data"
                };
                Cursor cursor = getContentResolver().query(
                        FernwehContract.SessionEntry.CONTENT_URI,
                        projection,
                        null,
                        null,
                        "session_id ASC"
                );

                // query may return null, in which case nothing is uploaded and the log stays
                // empty.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String sessionId = cursor.getString(0);
                        String sessionData = cursor.getString(1);
                        // Each row gets a new task because a task instance can execute only once;
                        // the id and data are passed as strings, so the cursor can be closed right
                        // after the loop.
                        new UploadSessionTask().execute(sessionId, sessionData);
                    }
                    cursor.close();
                }
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so logTextview is already bound when the saved log is put back.
        logTextview.setText(
                savedInstanceState.getString(LOG_TEXTVIEW_KEY));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(LOG_TEXTVIEW_KEY, logTextview.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Takes the session id and data as its two parameters and yields true only for a 201 reply;
     * for any other outcome, errorMessage holds the text that onPostExecute shows.
     */
    private class UploadSessionTask extends AsyncTask<String, Void, Boolean> {

        private final String TAG = getClass().getSimpleName();
        /**
         * Written on the background thread and read in onPostExecute, which runs only after
         * doInBackground has returned.
         */
        String errorMessage;
        String sessionId;

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean result = false;
            // With any other argument count nothing is sent and false is returned, leaving
            // sessionId and errorMessage null.
            if (strings.length == 2) {
                sessionId = strings[0];
                String sessionData = strings[1];

                try {
                    // Example: base URL B and session id 42 give B/session_logs_auto/42;
                    // appendPath encodes each segment.
                    Uri uri = Uri.parse(NetworkHelper.getCouchBaseURL(SessionsUploaderActivity.this)).buildUpon()
                            .appendPath(sessionLogsDatabase)
                            .appendPath(sessionId)
                            .build();
                    URL url = new URL(uri.toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Must be set before getOutputStream so that the request can carry a body.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("PUT");
                    // Try-with-resources closes the writer, which flushes the whole body before
                    // the response is read.
                    try (OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream())) {
                        writer.write(sessionData);
                    }
                    urlConnection.getResponseMessage();
                    // Reading the response code blocks until the server has replied.
                    int resCode = urlConnection.getResponseCode();
                    urlConnection.disconnect();

                    // 201 means the document was created; 409 means a document with that id
                    // already exists, so a repeated upload reports such sessions instead of
                    // overwriting them.
                    if (resCode == HttpURLConnection.HTTP_CREATED) {
                        result = true;
                    } else if (resCode == HttpURLConnection.HTTP_CONFLICT){
                        errorMessage = "Session " + sessionId + " already exists";
                    } else {
                        Log.e(TAG, "Upload failed with response code " + resCode);
                        errorMessage = "Session " + sessionId + " upload failed due to unknown error";
                    }
                } catch (IOException e) {
                    // Covers malformed URLs, connection failures and stream errors; only this
                    // session is reported as failed, and the other tasks go on.
                    e.printStackTrace();
                    errorMessage = "Exception while uploading session " + sessionId;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so it may touch the view; each session adds a dash-prefixed
            // line followed by a blank line.
            logTextview.append("- ");
            if (result) {
                logTextview.append("Session " + sessionId + " uploaded successfully");
            } else {
                logTextview.append(errorMessage);
            }
            logTextview.append("\n\n");
        }

    }
}
