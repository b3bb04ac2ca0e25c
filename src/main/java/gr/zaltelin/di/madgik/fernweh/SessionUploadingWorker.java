/*
 * WorkManager worker that uploads stored sessions with an HTTP PUT. doWork queries the sessions
 * content provider for session_id and data, either for every row or only for the row matching
 * KEY_SESSION_ID. Each row's data is sent to the configured base URL plus
 * /session_logs_auto/<session_id>. If any upload fails, the whole run returns retry; on the rerun,
 * sessions already stored answer 409 and count as uploaded.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import gr.zaltelin.di.madgik.fernweh.config.NetworkHelper;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class SessionUploadingWorker extends Worker {
    /**
     * Input flag: true uploads every stored session; absent or false uploads only the one under
     * KEY_SESSION_ID.
     */
    public static final String KEY_UPLOAD_ALL = "UPLOAD_ALL";
    public static final String KEY_SESSION_ID = "SESSION_ID";
    private final String TAG = getClass().getSimpleName();

    public SessionUploadingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        boolean didFail = false;
        Boolean uploadAll = getInputData().getBoolean(KEY_UPLOAD_ALL, false);
        String sessionId= getInputData().getString(KEY_SESSION_ID);

        // Getting the user sessions from local DB
        String[] mProjection =
                {
                        "session_id",
                        "data",
                };
        // A null selection and args make the query return all rows; otherwise the id is bound to
        // the placeholder.
        String mSelectionClause = uploadAll?null: "session_id = ?";
        String[] mSelectionArgs = uploadAll?null:new String[]{ sessionId };

        Cursor mCursor = context.getContentResolver().query(
                FernwehContract.SessionEntry.CONTENT_URI,   // The content URI of the sessions table
                mProjection,                                // The columns to return for each row
                mSelectionClause,                                   // Selection criteria
                mSelectionArgs,                                   // Selection arguments
                "session_id ASC");                                   // The sort order for the returned rows


        // On a fresh cursor moveToNext moves to the first row; no rows means success with nothing
        // sent.
        if (mCursor!=null && mCursor.moveToNext())
        {
            do
            {
                // Uploading the session
                boolean success = uploadSession(mCursor.getString(0),mCursor.getString(1),"session_logs_auto");
                if (!success){
                    didFail =true;
                }
            } while (mCursor.moveToNext());
            mCursor.close();
        } else if (mCursor != null) {
            mCursor.close();
        }

        if (didFail) {
            return Result.retry();
        }

        return Result.success();

    }

    /**
     * Returns true when the server created the document or already has it, and false on any other
     * status or an IOException.
     */
    private boolean uploadSession(String sessionId, String json, String bucket) {

        try {
            Uri builtUri = Uri.parse(NetworkHelper.getCouchBaseURL(getApplicationContext())).buildUpon()
                    .appendPath(bucket)
                    .appendPath(sessionId)
                    .build();


            URL url = new URL(builtUri.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("PUT");
            // Closing the writer completes the request body before the response is read.
            try (OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream())) {
                out.write(json);
            }
            urlConnection.getResponseMessage();
            int responseCode = urlConnection.getResponseCode();
            urlConnection.disconnect();

            // Example: a first run gets 201; if another session failed, the retry gets 409 for
            // this one, which is also true, so retries do not fail on it again.
            if (responseCode == HttpURLConnection.HTTP_CREATED){
                Log.d(TAG, "Session " + sessionId + " uploaded successfully");
                return true;
            } else if (responseCode==HttpURLConnection.HTTP_CONFLICT){
                Log.e(TAG, "Session " + sessionId + " already exists");
                return true;
            }
            else{
                Log.e(TAG, "Upload failed with response code "+responseCode);
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG,"Exception while uploading session "+sessionId);
            return false;
        }
    }

}
