/*
 * DataHelper fetches story and organization JSON documents over HTTP from the base URL that
 * NetworkHelper.getCouchBaseURL returns. It turns each document into ContentValues and writes the
 * result through the content resolver into the FernwehContract tables. It also reads rows back as
 * Story and Organization objects. The usual path is to build a URI from a folder and an id, fetch
 * it with getJsonStringFromUri, parse it with a *ContentValuesFromJson method, and insert the
 * result. Sandbox stories use the folder "sandbox" and a null organization. Every member is static
 * and no state is shared between calls; the network methods block, so they must run off the main
 * thread.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import gr.zaltelin.di.madgik.fernweh.config.NetworkHelper;
import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the necessary methods for parsing the response
 * from the sync server.
 */
public final class DataHelper {

    /**
     * Helper Strings
     */
    private static final String TAG = DataHelper.class.getSimpleName();

    /**
     * Projection for organization queries; its order must match the COL_IDX_ constants below,
     * which read cursor columns by position.
     */
    private static final String[] ORGANIZATIONS_COLUMNS = {
            "organization_id",
            "name",
            "url",
            "description",
            "logo"
    };
    /**
     * Positions in ORGANIZATIONS_COLUMNS run 0 to 4, and reordering that array requires updating
     * these indexes.
     */
    private static final int COL_IDX_ORGANIZATION_ID = 0;
    private static final int COL_IDX_COLUMN_NAME = 1;
    private static final int COL_IDX_COLUMN_URL = 2;
    private static final int COL_IDX_COLUMN_DESC = 3;
    private static final int COL_IDX_COLUMN_LOGO = 4;


    /**
     * Keys
     */
    private static final String TAG_ORGANIZATION_NAME = "name";
    private static final String TAG_ORGANIZATION_URL = "url";
    private static final String TAG_ORGANIZATION_DESC = "description";

    /**
     * These are the JSON keys read from a story document, and some differ from the column names
     * they are stored under, for example short_description goes into short_desc.
     */
    private static final String TAG_TITLE = "title";
    private static final String TAG_SHORT_DESC = "short_description";
    private static final String TAG_LONG_DESC = "long_description";
    private static final String TAG_GENRE = "genre";
    private static final String TAG_THEME = "theme";
    private static final String TAG_DURATION = "duration";
    private static final String TAG_CREDTIS = "credits";


    /**
     * Fetches a story from the server based on the given story and organization IDs.
     * The server must be reachable. Data are inserted into database.
     *
     * @param context        The {@link Context} in which this method run.
     * @param organizationId The id of the story's organization.
     * @param storyId        The id of the story
     */
    public static void syncStoryWithServer(Context context, String organizationId, String storyId) {

        String jsonString;
        // The request URI is base/organizationId/storyId, so organization "org1" and story
        // "123456" give base/org1/123456.
        Uri uriToUse = Uri.parse(NetworkHelper.getCouchBaseURL(context)).buildUpon()
                .appendPath(organizationId)
                .appendPath(storyId)
                .build();

        // Failures are only printed, so the caller gets no signal and no row is inserted; no
        // existing row is deleted first.
        try {
            jsonString = getJsonStringFromUri(uriToUse);
            context.getContentResolver().insert(FernwehContract.StoryEntry.CONTENT_URI,
                    DataHelper.storyContentValuesFromJson(jsonString, organizationId, context));
        } catch (IOException | JSONException | SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a {@link Story} object by querying the database
     *
     * @param context The {@link Context} in which to query the database
     * @param storyId The id if the story
     * @return The {@link Story} object
     */
    public static Story getStoryWithStoryId(Context context, String storyId) {

        Story story;

        // Cursor columns are read by position below, so this order must line up with the Story
        // constructor arguments, with discontinued at index 10 read as an int.
        String[] story_columns = {
                "story_id",
                "cover_image",
                "title",
                "short_desc",
                "long_desc",
                "genre",
                "theme",
                "duration",
                "credits",
                "organization",
                "discontinued"
        };

        String selection = "story_id=?";
        String[] selectionArgs = new String[]{storyId};
        Cursor cursor = context.getContentResolver().query(
                FernwehContract.StoryEntry.CONTENT_URI,
                story_columns,
                selection,
                selectionArgs,
                null
        );

        // Only the first matching row is used, and the cursor is closed on both the found and the
        // not-found branch.
        if (cursor != null && cursor.moveToFirst()) {

            //noinspection MagicNumber
            story = new Story(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                    cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getInt(10));

            cursor.close();

        } else {
            if (cursor != null) cursor.close();
            Log.i(TAG, "There is no story with ID = " + storyId + " in the database");
            // Callers get null when the story is not stored, for example after a failed download.
            return null;
        }

        return story;
    }

    /**
     * Download a story from the server and store it to the database.
     * Any existing entry with the same story id is deleted once the new one has been fetched.
     *
     * @param storyId The id of the story
     * @return True if download is successful, otherwise false
     */
    public static boolean downloadSandboxStoryById(String storyId, Context context) {
        String jsonString;
        String sandboxFlag = "sandbox";
        // Sandbox stories live under base/sandbox/storyId, with no organization in the path.
        Uri uriToUse = Uri.parse(NetworkHelper.getCouchBaseURL(context)).buildUpon()
                .appendPath(sandboxFlag)
                .appendPath(storyId)
                .build();

        try {
            // The old row is deleted only after the fetch and parse, so a failed fetch keeps it.
            jsonString = getJsonStringFromUri(uriToUse);
            // Passing a null organization makes the parser use the "sandbox" folder for the cover
            // URL and store a null organization.
            ContentValues storyValues = DataHelper.storyContentValuesFromJson(jsonString, null, context);
            // Deleting before inserting means that downloading the same id again replaces the row
            // instead of adding a second one.
            context.getContentResolver().delete(FernwehContract.StoryEntry.CONTENT_URI,
                    "story_id = ?", new String[]{storyId});
            context.getContentResolver().insert(FernwehContract.StoryEntry.CONTENT_URI, storyValues);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Given a valid json string this method is responsible for preparing the story's content values
     * to be inserted into database.
     *
     * @param jsonString     A valid json string
     * @param organizationId This can be null for accessing sandbox's stories
     * @return {@link ContentValues} Parameters for inserting story to the database
     * @throws JSONException When the given json is invalid a {@link JSONException} is thrown
     */
    public static ContentValues storyContentValuesFromJson(String jsonString, String organizationId, Context context) throws JSONException, IOException {

        // The string must hold a JSON object with an "_id" member, because getString throws a
        // JSONException when that key is missing.
        JSONObject jObj = new JSONObject(jsonString);

        ContentValues storyContentValues = new ContentValues();
        String storyFolder;

        String storyId = jObj.getString("_id");

        // isNull is true both for an absent key and for an explicit JSON null, and in either case
        // the column is stored as SQL null.
        if (!jObj.isNull(TAG_TITLE)) {
            storyContentValues.put("title", jObj.getString(TAG_TITLE));

        } else {
            Log.e(TAG, "Title was not available for story with ID: " + storyId);
            storyContentValues.put("title", (String) null);
        }
        if (!jObj.isNull(TAG_SHORT_DESC)) {
            storyContentValues.put("short_desc", jObj.getString(TAG_SHORT_DESC));

        } else {
            Log.w(TAG, "Short description was not available for story with ID: " + storyId);
            storyContentValues.put("short_desc", (String) null);
        }

        if (!jObj.isNull(TAG_LONG_DESC)) {
            storyContentValues.put("long_desc", jObj.getString(TAG_LONG_DESC));

        } else {
            // The long description falls back to the short one, so short "A walk" with no long
            // text stores "A walk" in both, and if both are missing both are null.
            storyContentValues.put("long_desc",
                    storyContentValues.getAsString("short_desc"));
        }

        if (!jObj.isNull(TAG_THEME)) {

            storyContentValues.put("theme", jObj.getString(TAG_THEME));
        } else {
            storyContentValues.put("theme", (String) null);
        }

        if (!jObj.isNull(TAG_GENRE)) {

            storyContentValues.put("genre", jObj.getString(TAG_GENRE));
        } else {
            storyContentValues.put("genre", (String) null);
        }

        if (!jObj.isNull(TAG_DURATION)) {

            storyContentValues.put("duration", jObj.getString(TAG_DURATION));

        } else {
            storyContentValues.put("duration", (String) null);
        }

        if (!jObj.isNull(TAG_CREDTIS)) {
            storyContentValues.put("credits", jObj.getString(TAG_CREDTIS));

        } else {
            storyContentValues.put("credits", (String) null);
        }


        // The server folder is the organization id, or "sandbox" when the id is null.
        if (organizationId != null) {
            storyFolder = organizationId;
        } else {
            storyFolder = "sandbox";
        }

        // The cover URL is base/folder/storyId/cover?updated=<current milliseconds>, so each call
        // yields a different URL string for the same story.
        Uri cover = Uri.parse(NetworkHelper.getCouchBaseURL(context)).buildUpon()
                .appendPath(storyFolder)
                .appendPath(storyId)
                .appendPath("cover")
                .appendQueryParameter("updated", Long.toString(System.currentTimeMillis()))
                .build();

        storyContentValues.put("story_id", storyId);
        // The organization is stored as given, which is null for sandbox stories, and date records
        // the parse time in milliseconds.
        storyContentValues.put("organization", organizationId);
        storyContentValues.put("date", System.currentTimeMillis());
        storyContentValues.put("cover_image", cover.toString());

        return storyContentValues;
    }

    /**
     * Builds an organization row from a JSON object that must hold "_id". A missing name is stored
     * as an empty string, while a missing description or url is stored as null.
     */
    public static ContentValues organizationContentValuesFromJson(String json, Context context) throws JSONException, IOException {


        JSONObject jObj = new JSONObject(json);


        ContentValues organizationContentValues = new ContentValues();

        String organizationId = jObj.getString("_id");

        if (!jObj.isNull(TAG_ORGANIZATION_NAME)) {
            organizationContentValues.put("name", jObj.getString(TAG_ORGANIZATION_NAME));

        } else {
            Log.e(TAG, "Name was not available for organization with ID: " + organizationId);
            organizationContentValues.put("name", "");
        }

        if (!jObj.isNull(TAG_ORGANIZATION_DESC)) {
            organizationContentValues.put("description", jObj.getString(TAG_ORGANIZATION_DESC));

        } else {
            Log.w(TAG, "Short description was not available for organization with ID: " + organizationId);
            organizationContentValues.put("description", (String) null);
        }

        if (!jObj.isNull(TAG_ORGANIZATION_URL)) {

            organizationContentValues.put("url", jObj.getString(TAG_ORGANIZATION_URL));
        } else {
            organizationContentValues.put("url", (String) null);
        }


        // The logo URL is base/organizations/id/logo?updated=<current milliseconds>, built the
        // same way as the story cover URL.
        Uri logoUri = Uri.parse(NetworkHelper.getCouchBaseURL(context)).buildUpon()
                .appendPath("organizations")
                .appendPath(organizationId)
                .appendPath("logo")
                .appendQueryParameter("updated", Long.toString(System.currentTimeMillis()))
                .build();

        organizationContentValues.put("organization_id", organizationId);
        organizationContentValues.put("logo", logoUri.toString());

        return organizationContentValues;
    }

    public static void syncOrganizationWithServer(Context mContext, String organizationId) {


        String jsonString;

        // Organizations are fetched from base/organizations/organizationId.
        Uri uriToUse = Uri.parse(NetworkHelper.getCouchBaseURL(mContext)).buildUpon()
                .appendPath("organizations")
                .appendPath(organizationId)
                .build();

        // Only IOException and JSONException are caught here, so an SQLException from the insert
        // propagates to the caller, whereas syncStoryWithServer catches it.
        try {
            jsonString = getJsonStringFromUri(uriToUse);

            mContext.getContentResolver().insert(FernwehContract.OrganizationEntry.CONTENT_URI,
                    DataHelper.organizationContentValuesFromJson(jsonString, mContext));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row has the given organization id.
     */
    public static Organization getOrganizationFromProvider(Context context, String organizationId) {

        Organization organization = null;

        Cursor organizationCur = context.getContentResolver().query(
                FernwehContract.OrganizationEntry.CONTENT_URI,
                ORGANIZATIONS_COLUMNS,
                "organization_id = ?",
                new String[]{organizationId},
                null
        );

        if (organizationCur != null && organizationCur.moveToFirst()) {
            // Reads the columns through the COL_IDX_ constants, so they must match
            // ORGANIZATIONS_COLUMNS.
            organization = new Organization(organizationCur.getString(COL_IDX_ORGANIZATION_ID),
                    organizationCur.getString(COL_IDX_COLUMN_NAME),
                    organizationCur.getString(COL_IDX_COLUMN_URL),
                    organizationCur.getString(COL_IDX_COLUMN_DESC),
                    organizationCur.getString(COL_IDX_COLUMN_LOGO));
        }
        if (organizationCur != null) organizationCur.close();

        return organization;
    }


    /**
     * Performs a blocking GET. For HTTP error statuses, HttpURLConnection's getInputStream throws
     * an IOException, which reaches the caller.
     */
    public static String getJsonStringFromUri(Uri builtUri) throws IOException {

        String jsonStr = null;
        BufferedReader reader = null;
        InputStream inputStream;

        HttpURLConnection urlConnection = (HttpURLConnection) new URL(builtUri.toString()).openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();

        inputStream = urlConnection.getInputStream();
        StringBuilder buffer = new StringBuilder();
        if (inputStream == null) {
            // Nothing to do.
            return null;
        }
        reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        // Lines are joined with no separator, so a body of "{", "\"a\":1" and "}" on three lines
        // becomes {"a":1}.
        while ((line = reader.readLine()) != null) {
            // Since it's JSON, lines are joined without a newline
            buffer.append(line);
        }
        urlConnection.disconnect();
        reader.close();

        // An empty body returns null instead of an empty string.
        if (buffer.length() == 0) {
            // Stream was empty.  No point in parsing.
            return null;
        }
        jsonStr = buffer.toString();

        return jsonStr;

    }

    private static String downloadImage(Uri uri) throws IOException {

        String localPath;

        // The file name is a name-based UUID of the URL's bytes, so the same URL always maps to
        // the same file and downloading it again overwrites that file.
        localPath = ServerAndFilesConfig.IMAGES_FOLDER_PATH + "/" + UUID.nameUUIDFromBytes(uri.toString().getBytes()).toString();

        InputStream in = null;
        OutputStream out = null;
        File directoryForImage = new File(ServerAndFilesConfig.IMAGES_FOLDER_PATH);
        // mkdirs returns false when the folder already exists, so isDirectory tells that case
        // apart from a real failure, which returns "".
        if (!directoryForImage.mkdirs() && !directoryForImage.isDirectory()) {
            return "";
        }

        HttpURLConnection urlConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();

        in = new BufferedInputStream(urlConnection.getInputStream());
        out = new FileOutputStream(localPath);
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // Copies the stream in 1024-byte chunks until read returns -1 at the end of the stream.
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        out.flush();
        out.close();
        in.close();

        return localPath;
    }

    /**
     * Checks whether the story has been downloaded.
     *
     * @param organizationId The folder in which the story is located on the server.
     * @param storyId        The id of the story
     * @return True if available, otherwise false
     */
    public static boolean isStoryAvailable(String organizationId, String storyId) {

        // A null organization means a sandbox story. Only the local file
        // STORIES_FOLDER_PATH/folder/storyId/story.json is checked, and no network call is made.
        String storyFolder = organizationId;

        if (storyFolder == null) {
            storyFolder = "sandbox";
        }
        storyFolder = ServerAndFilesConfig.STORIES_FOLDER_PATH + "/" + storyFolder + "/" + storyId;
        return (new File(storyFolder + "/story.json")).isFile();

    }

}
