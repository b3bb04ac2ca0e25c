/*
 * Holds the CouchDB base URL and its path segments as constants, plus the app's folder paths as
 * static fields that init fills in. init uses the external files directory when external storage
 * is mounted and has more than 100 MB usable, and internal files storage otherwise. It creates
 * that folder, adds a .nomedia marker, and builds the stories, download and images paths beneath
 * it.
 */
package gr.zaltelin.di.madgik.fernweh.config;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class ServerAndFilesConfig {

    /**
     * Compared with usable bytes: 100 * 1024 * 1024 = 104,857,600.
     */
    private static final int AVAILABLE_MEMORY_THRESHOLD = 100 * 1024 * 1024; // 100MB
    private static String TAG = ServerAndFilesConfig.class.getSimpleName();
    /**
     * Assigned only by init; any read before init runs sees null.
     */
    public static String APP_FOLDER_PATH, STORIES_FOLDER_PATH, DL_FOLDER_PATH, IMAGES_FOLDER_PATH;
    public static final String COUCHDB_BASE_URL = "http://203.0.113.10/couchdb";
    public static final String COUCHDB_FERNWEH_SUBPATH = "narralive";
    public static final String COUCHDB_ANDROID_APP_SUBPATH = "android-app";
    public static final String COUCHDB_COVER_IMAGE_SUBPATH = "cover";
    public static final String COUCHDB_ALL_DOCS_SUBPATH = "_all_docs";
    public static final String COUCHDB_SANDBOX_SUBPATH = "sandbox";
    public static final String COUCHDB_ORGANIZATIONS_SUBPATH = "organizations";
    /**
     * Database that SessionsUploaderActivity writes session documents into.
     */
    public static final String COUCHDB_SESSION_LOGS_DB = "session_logs_auto";
    public static final String COUCHDB_ORGANIZATIONS_VIEW_GET_FILTERED= "_design/organizations/_view/filtered";
    public static final String DESIGN_ORGANIZATIONS_VIEW_GET_ALL_BY_NAME = "_design/organizations/_view/byName";

    public static void init(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && Environment.getExternalStorageDirectory().getUsableSpace() > AVAILABLE_MEMORY_THRESHOLD) {
            // We can read and write the media and sd card has more than AVAILABLE_MEMORY_THRESHOLD bytes available
            File appFilesFolder = context.getExternalFilesDir(null);
            APP_FOLDER_PATH = appFilesFolder.getPath();
        } else {
            // Load another directory, probably local memory
            APP_FOLDER_PATH = context.getFilesDir().getPath();
        }

        // create the app directory if it doesn't exist
        File file = new File(APP_FOLDER_PATH);
        // The return value is ignored, so an existing folder is reused without error.
        file.mkdirs();

        // try to create a .nomedia file to exclude media from music player, gallery etc
        File nomedia = new File(file, ".nomedia");
        // Created only once; later runs see the file and skip this step.
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Could not create .nomedia file");
            }
        }

        // Only the path strings are built here and these subfolders are not created; for example,
        // /x/files gives /x/files/stories.
        STORIES_FOLDER_PATH = APP_FOLDER_PATH + "/stories";
        DL_FOLDER_PATH = APP_FOLDER_PATH + "/download";
        IMAGES_FOLDER_PATH = APP_FOLDER_PATH + "/images";
    }
}
