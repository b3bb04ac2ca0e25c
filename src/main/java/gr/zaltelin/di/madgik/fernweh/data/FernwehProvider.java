/*
 * Exposes the story, organization and session SQLite tables through Android's content provider
 * interface. Each call first runs its URI through the shared static UriMatcher. The resulting code
 * picks the table and, for query and getType, whether the URI names one row or the whole table.
 * Reads use the helper's readable database and register the returned cursor for change
 * notifications. Writes use the writable database and then notify observers of the request URI.
 * The helper built in onCreate is shared by every operation and closed in shutdown.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content Provider which controls access to the story, organization and session tables.
 * It implements all the methods inherent in a provider and utilizes the database helper.
 * It also makes use of a UriMatcher which parses Content Query Strings and matches them to certain
 * pre-set values.
 */

public class FernwehProvider extends ContentProvider {

    // The URI Matcher used by this content provider.
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    /**
     * Every query and write method dereferences this helper, so onCreate must set it before any of
     * them runs.
     */
    private FernwehDbHelper mOpenHelper;

    /**
     * Match codes returned by sUriMatcher. The hundreds digit picks the table, and the units digit
     * is 0 for the whole table and 1 for a single row addressed by a trailing path segment.
     */
    static final int STORY = 100;
    static final int STORY_WITH_ID = 101;
    static final int ORGANIZATION = 200;
    static final int ORGANIZATION_WITH_ID = 201;
    static final int SESSION = 300;
    static final int SESSION_WITH_ID = 301;


    /*
        This UriMatcher will match each URI to the STORY, STORY_WITH_ID, ORGANIZATION,
        ORGANIZATION_WITH_ID, SESSION and SESSION_WITH_ID constants defined above.
     */
    static UriMatcher buildUriMatcher() {
        // 1) The code passed into the constructor represents the code to return for the root
        // URI.  It's common to use NO_MATCH as the code for this case. Add the constructor below.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // 2) Use the addURI function to match each of the types.

        matcher.addURI("gr.narralive.hmua.emmanouil.provider", "story", STORY);
        // The * wildcard matches any one path segment, so the id need not be numeric: story/abc
        // matches STORY_WITH_ID, while story/abc/def matches no pattern and yields NO_MATCH.
        matcher.addURI("gr.narralive.hmua.emmanouil.provider", "story/*", STORY_WITH_ID);

        matcher.addURI("gr.narralive.hmua.emmanouil.provider", "organization", ORGANIZATION);
        matcher.addURI("gr.narralive.hmua.emmanouil.provider", "organization/*", ORGANIZATION_WITH_ID);

        matcher.addURI("gr.narralive.hmua.emmanouil.provider", "session", SESSION);
        matcher.addURI("gr.narralive.hmua.emmanouil.provider", "session/*", SESSION_WITH_ID);
        // 3) Return the new matcher!
        return matcher;
    }

    /**
     * Fixed WHERE clauses for the single-row query cases. The column is qualified with its table
     * name, and the id from the URI is bound through the ? placeholder rather than concatenated
     * into the SQL.
     */
    private static final String sStoryIdSelection = "story.story_id = ? ";
    private static final String sOrganizationIdSelection = "organization.organization_id = ? ";
    private static final String sSessionIdSelection = "session.session_id = ? ";


    @Override
    public boolean onCreate() {
        // Only the helper object is built here. Each operation then asks it for a readable or
        // writable database when it runs.
        mOpenHelper = new FernwehDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Here's the switch statement that, given a URI, will determine what kind of request it is,
        // and query the database accordingly.

        Cursor retCursor;
        // For whole-table URIs the caller's selection, selectionArgs and sortOrder pass straight
        // through. Group-by and having are always null, so no aggregation can be requested through
        // this provider.
        switch (sUriMatcher.match(uri)) {
            case STORY: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "story",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            case STORY_WITH_ID: {
                // For a single-row URI the caller's selection and selectionArgs are ignored. They
                // are replaced by sStoryIdSelection bound to the id the contract extracts from the
                // URI, while projection and sortOrder are still honored; the organization and
                // session cases below follow the same rule.
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "story",
                        projection,
                        sStoryIdSelection,
                        new String[]{FernwehContract.StoryEntry.getStoryIdFromUri(uri)},
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            case ORGANIZATION: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "organization",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            case ORGANIZATION_WITH_ID: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "organization",
                        projection,
                        sOrganizationIdSelection,
                        new String[]{FernwehContract.OrganizationEntry.getOrganizationIdFromUri(uri)},
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            case SESSION: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "session",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            case SESSION_WITH_ID: {
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "session",
                        projection,
                        sSessionIdSelection,
                        new String[]{FernwehContract.SessionEntry.getSessionIdFromUri(uri)},
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            // A URI matching none of the six patterns, including the bare authority that maps to
            // NO_MATCH, is rejected before any database is opened.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Registers the cursor on the request URI, so a later notifyChange on that URI tells the
        // cursor's observers to reload.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the dir MIME subtype for a whole table and the item subtype for one row, both
        // ending in the table name. Unknown URIs throw instead of returning null.
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case STORY:
                return "vnd.android.cursor.dir/gr.narralive.hmua.emmanouil.provider/story";
            case STORY_WITH_ID:
                return "vnd.android.cursor.item/gr.narralive.hmua.emmanouil.provider/story";
            case ORGANIZATION:
                return "vnd.android.cursor.dir/gr.narralive.hmua.emmanouil.provider/organization";
            case ORGANIZATION_WITH_ID:
                return "vnd.android.cursor.item/gr.narralive.hmua.emmanouil.provider/organization";
            case SESSION:
                return "vnd.android.cursor.dir/gr.narralive.hmua.emmanouil.provider/session";
            case SESSION_WITH_ID:
                return "vnd.android.cursor.item/gr.narralive.hmua.emmanouil.provider/session";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Inserts a value into a database
     *
     * @param uri    the Selection URI
     * @param values the Content value containing the row data
     * @return the Uri of the object
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri;
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long _id;

        // Only whole-table URIs are accepted here. A single-row URI such as story/5 falls to
        // default and throws UnsupportedOperationException, after the writable database has
        // already been obtained.
        switch (sUriMatcher.match(uri)) {
            case STORY: {

                _id = db.insert("story",
                        null,
                        values
                );

                // db.insert reports failure by returning -1 rather than throwing, so any id that
                // is not positive is turned into an SQLException. On success the returned URI is
                // built from the new row id.
                if (_id > 0) {
                    returnUri = FernwehContract.StoryEntry.buildStoryUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;
            }

            case ORGANIZATION: {

                _id = db.insert("organization",
                        null,
                        values
                );

                if (_id > 0) {
                    returnUri = FernwehContract.OrganizationEntry.buildOrganizationUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;
            }
            case SESSION: {

                _id = db.insert("session",
                        null,
                        values
                );

                if (_id > 0) {
                    returnUri = FernwehContract.SessionEntry.buildSessionUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // Reached only after a successful insert, because every failure path above throws first;
        // observers of the table URI then reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    /**
     * Deletes rows from the database
     *
     * @param uri           the selection Uri
     * @param selection     the selection clause
     * @param selectionArgs the arguments of the selection
     * @return the number of rows deleted
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        int rowsDeleted;

        // Deletes are supported only on whole-table URIs. The caller's selection decides which
        // rows go, and SQLiteDatabase.delete removes every row of the table when the selection is
        // null.
        switch (match) {

            case STORY: {

                rowsDeleted = db.delete("story",
                        selection, selectionArgs);

                break;
            }
            case ORGANIZATION: {

                rowsDeleted = db.delete("organization",
                        selection, selectionArgs);

                break;
            }
            case SESSION: {

                rowsDeleted = db.delete("session",
                        selection, selectionArgs);

                break;
            }
            default: {
                throw new UnsupportedOperationException("Uknown uri: " + uri);
            }
        }

        // Observers are notified only when at least one row was removed, so a delete that matched
        // nothing causes no reload.
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    /**
     * Updates rows from the database
     *
     * @param uri           the selection Uri
     * @param values        the Content Values
     * @param selection     the selection clause
     * @param selectionArgs the arguments of the selection
     * @return the number of rows updated
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        int rowsUpdated;

        // As with delete, only whole-table URIs are accepted, and a null selection applies the
        // values to every row of the table.
        switch (match) {

            case STORY: {

                rowsUpdated = db.update("story", values,
                        selection, selectionArgs);

                break;
            }
            case ORGANIZATION: {

                rowsUpdated = db.update("organization", values,
                        selection, selectionArgs);

                break;
            }
            case SESSION: {

                rowsUpdated = db.update("session", values,
                        selection, selectionArgs);

                break;
            }
            default: {
                throw new UnsupportedOperationException("Uknown uri: " + uri);
            }
        }

        // A zero count skips the change notification, the same rule delete follows.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    /**
     * Handles multiple inserts to database
     *
     * @param uri    the selection Uri
     * @param values the Content Values
     * @return the number of rows inserted
     * @throws SQLException if a row cannot be inserted
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) throws SQLException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case STORY:
                // All rows are written inside one transaction. insertOrThrow raises SQLException
                // on the first failing row, which skips setTransactionSuccessful, and
                // endTransaction in the finally block then rolls back the rows already inserted.
                // The batch is therefore stored entirely or not at all, and the exception reaches
                // the caller.
                db.beginTransaction();
                // returnCount is declared in this first case, but its scope is the whole switch
                // block. That is why the later cases only reset it to 0; removing or moving this
                // case means moving the declaration too.
                int returnCount = 0;
                try {
                    for (ContentValues value : values) {

                        long _id = db.insertOrThrow("story", null, value);
                        if (_id != -1) {
                            // On success the count equals values.length. An empty array commits
                            // nothing, still notifies observers and returns 0.
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Reached only when no row threw, so observers are notified after the commit, not
                // after a rollback.
                getContext().getContentResolver().notifyChange(uri, null);
                return returnCount;

            case ORGANIZATION:
                db.beginTransaction();
                returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertOrThrow("organization", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return returnCount;

            case SESSION:
                db.beginTransaction();
                returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertOrThrow("session", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return returnCount;

            default:
                // Other URIs, including single-row ones, fall back to the base ContentProvider
                // behaviour, which calls insert once per value. insert then throws
                // UnsupportedOperationException for any URI it does not accept.
                return super.bulkInsert(uri, values);
        }
    }

    @Override
    public void shutdown() {
        // Closes the shared helper before delegating to the base shutdown.
        mOpenHelper.close();
        super.shutdown();
    }
}
