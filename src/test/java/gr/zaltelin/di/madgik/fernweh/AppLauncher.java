package gr.zaltelin.di.madgik.fernweh;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the Android host here, against the server stand-in on 127.0.0.1
 * (README: Run). It does the host's part only: WorkManager's start, media info for files that exist,
 * Settings pointed at the stand-in as a user would, then LaunchActivity and each activity the app
 * starts in turn, printing the text each screen shows (and, with -Drobolectric.graphicsMode=NATIVE
 * where the machine can draw, a PNG of it under target/screens/). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManager.initialize(app, new Configuration.Builder().build());
        ShadowMediaPlayer.setMediaInfoProvider(source -> existingFile(new File(ServerAndFilesConfig.APP_FOLDER_PATH), source)
                ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_server_options_key), app.getString(R.string.settings_server_options_custom))
                .putString(app.getString(R.string.settings_server_custom_key), "127.0.0.1")
                .commit();

        Intent next = new Intent(app, LaunchActivity.class);
        for (int screen = 1; next != null && screen <= 10; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            settle();
            View root = activity.getWindow().getDecorView();
            System.out.println("=== " + screen + ": " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finished)" : ""));
            printTexts(root, "  ");
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode")) && root.getWidth() > 0) {
                savePng(root, new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
            }
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    /** Lets background work (AsyncTasks, loaders, image loads) finish and the screen lay out. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static boolean existingFile(File folder, DataSource source) {
        File[] files = folder.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (file.isDirectory() ? existingFile(file, source) : DataSource.toDataSource(file.getPath()).equals(source)) {
                return true;
            }
        }
        return false;
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void savePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screen saved to " + file + ")");
    }
}
