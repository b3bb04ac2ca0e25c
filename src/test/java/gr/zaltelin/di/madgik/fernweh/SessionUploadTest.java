/*
 * Checks the two ways stored sessions are sent to a LocalCouch server with PUT requests: the
 * SessionsUploaderActivity button, which writes one log line per session, and
 * SessionUploadingWorker, which uploads either the session named by id or all of them. stored()
 * saves a session and routes its PUT path to a chosen status, so each test sets the server's
 * answer per session, and LocalCouch.requests shows what was sent. The worker is built through
 * WorkManager's default factory and runs synchronously, so doWork() returns its decision inline.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

import gr.zaltelin.di.madgik.fernweh.data.catal.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SessionsUploaderActivity and SessionUploadingWorker against a local server. */
@RunWith(RobolectricTestRunner.class)
public class SessionUploadTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        LocalCouch.start(context);
    }

    private Session stored(int answer) {
        Session session = new Session("org1", "story1", "{\"data\":{}}");
        session.save(context);
        // Each session gets its own route, so 201, 409 and 500 answers can be mixed in one run.
        LocalCouch.route("PUT /session_logs_auto/" + session.id, answer, "{}");
        return session;
    }

    private String upload(SessionsUploaderActivity activity, int lines) {
        activity.findViewById(R.id.sessions_uploader_upload_btn).performClick();
        TextView log = activity.findViewById(R.id.sessions_uploader_textview);
        // Log entries start with "- ", so splitting on it gives one more piece than there are
        // entries, and the wait ends once `lines` entries exist; one entry splits into an empty
        // leading piece plus the entry, and 2 > 1.
        LocalCouch.await(() -> log.getText().toString().split("- ").length > lines);
        return log.getText().toString();
    }

    /** Builds the worker as WorkManager does (default factory) with the request's input data. */
    private Result runWorker(Data input) {
        // Attempt count 0, an executor that runs tasks on the calling thread, and no task
        // executor.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory());
        Worker worker = (Worker) WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(context, SessionUploadingWorker.class.getName(), params);
        // doWork is called directly, so the result is the worker's own decision.
        return worker.doWork();
    }

    @Test
    public void uploaderPutsStoredSessionAndLogsIt() {
        Session session = stored(201);
        SessionsUploaderActivity activity = Robolectric.buildActivity(SessionsUploaderActivity.class).setup().get();

        String log = upload(activity, 1);

        assertEquals("- Session " + session.id + " uploaded successfully\n\n", log);
        // Exactly one request shows the uploader sent nothing beyond the single session.
        assertEquals(1, LocalCouch.requests.size());
        assertEquals("PUT", LocalCouch.requests.get(0).method);
        assertTrue(LocalCouch.requests.get(0).body.contains("\"_id\":\"" + session.id + "\""));
    }

    @Test
    public void uploaderLogsExistingFailedAndUnreachable() {
        Session existing = stored(409);
        Session failing = stored(500);
        SessionsUploaderActivity activity = Robolectric.buildActivity(SessionsUploaderActivity.class).setup().get();

        String log = upload(activity, 2);
        assertTrue(log, log.contains("- Session " + existing.id + " already exists\n\n"));
        assertTrue(log, log.contains("- Session " + failing.id + " upload failed due to unknown error\n\n"));

        // Nothing listens there: the log starts over with an exception line for each session
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_server_custom_key), "127.0.0.3").commit();
        log = upload(activity, 2);
        assertTrue(log, log.contains("- Exception while uploading session " + existing.id + "\n\n"));
        assertTrue(log, log.contains("- Exception while uploading session " + failing.id + "\n\n"));
    }

    @Test
    public void workerUploadsTheSessionItIsGiven() {
        Session session = stored(201);
        // A second stored session also has a route, so a single request proves the worker sent
        // only the session named by id.
        stored(201);

        Result result = runWorker(new Data.Builder().putString(SessionUploadingWorker.KEY_SESSION_ID, session.id).build());

        assertEquals(Result.success(), result);
        assertEquals(1, LocalCouch.requests.size());
        assertEquals("/session_logs_auto/" + session.id, LocalCouch.requests.get(0).uri);
        assertTrue(LocalCouch.requests.get(0).body.contains("\"_id\":\"" + session.id + "\""));
    }

    @Test
    public void workerCountsCreatedAndExistingAsDoneElseRetries() {
        // KEY_UPLOAD_ALL makes the worker send every stored session.
        Data all = new Data.Builder().putBoolean(SessionUploadingWorker.KEY_UPLOAD_ALL, true).build();
        stored(201);
        stored(409);
        // Both 201 and 409 count as done, so the run succeeds.
        assertEquals(Result.success(), runWorker(all));
        assertEquals(2, LocalCouch.requests.size());

        stored(500);
        LocalCouch.requests.clear();
        // All three stored sessions are sent again, and the single 500 answer turns the result
        // into retry.
        assertEquals(Result.retry(), runWorker(all));
        assertEquals(3, LocalCouch.requests.size());
    }
}
