package gr.zaltelin.di.madgik.fernweh.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines table and column names for the fernweh database.
 */
public class FernwehContract {

    // The "Content authority" is a name for the entire content provider, similar to the
    // relationship between a domain name and its website.
    public static final String CONTENT_AUTHORITY = "gr.narralive.hmua.emmanouil.provider";

    // Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
    // the content provider.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Possible paths (appended to base content URI for possible URI's)
    public static final String PATH_STORY = "story";
    public static final String PATH_ORGANIZATION = "organization";
    public static final String PATH_SESSION = "session";

    /* Inner class that defines the table contents of the story table */
    public static final class StoryEntry implements BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_STORY).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_STORY;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_STORY;

        public static final String TABLE_NAME = "story";
        public static final String COLUMN_STORY_ID = "story_id";

        public static final String COLUMN_COVER_IMAGE = "cover_image";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_SHORT_DESC = "short_desc";
        public static final String COLUMN_LONG_DESC = "long_desc";
        public static final String COLUMN_GENRE = "genre";
        public static final String COLUMN_THEME = "theme";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_CREDITS = "credits";

        public static final String COLUMN_ORGANIZATION = "organization";
        public static final String COLUMN_DATETIME_UPDATED = "date"; //until it gets checked for update it is 0!

        public static final String COLUMN_DISCONTINUED = "discontinued";

        public static Uri buildStoryUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildStoryWithId(String remoteId) {
            return CONTENT_URI.buildUpon().appendPath(remoteId).build();
        }

        public static String getStoryIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    /* Inner class that defines the table contents of the organization table */
    public static final class OrganizationEntry implements BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_ORGANIZATION).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ORGANIZATION;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ORGANIZATION;

        public static final String TABLE_NAME = "organization";
        public static final String COLUMN_ORGANIZATION_ID = "organization_id";

        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_URL = "url";
        public static final String COLUMN_DESC = "description";
        public static final String COLUMN_LOGO = "logo";

        public static final String COLUMN_DISCONTINUED = "discontinued";

        public static Uri buildOrganizationUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildOrganizationWithId(String remoteId) {
            return CONTENT_URI.buildUpon().appendPath(remoteId).build();
        }

        public static String getOrganizationIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    /* Inner class that defines the table contents of the session table */
    public static final class SessionEntry implements BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_SESSION).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SESSION;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SESSION;

        public static final String TABLE_NAME = "session";
        public static final String COLUMN_SESSION_ID = "session_id";

        public static final String COLUMN_DATA = "data";

        public static Uri buildSessionUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildSessionWithId(String remoteId) {
            return CONTENT_URI.buildUpon().appendPath(remoteId).build();
        }

        public static String getSessionIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

}
