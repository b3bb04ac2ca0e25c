/*
 * Tests FernwehProvider through the application's ContentResolver, and the FernwehDbHelper upgrade
 * path. The provider cases insert, bulk insert, query, update and delete rows in the story,
 * organization and session tables. They also check change notifications, that unknown and
 * single-row URIs are refused for changes, and that one bad row undoes a whole bulk insert. The
 * upgrade case builds each older schema by hand, opens it through the helper, and checks the
 * version-11 tables, which rows are kept and where story folders end up.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract.OrganizationEntry;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract.SessionEntry;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract.StoryEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FernwehProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Arguments alternate between column and value, so they must come in pairs.
     */
    private static ContentValues values(String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    private static ContentValues story(String id, String organization, String title) {
        // short_desc is always filled. Passing a null title yields a row the provider must reject.
        return values("story_id", id, "organization", organization, "title", title, "short_desc", "short");
    }

    private List<String> column(Uri uri, String column, String selection, String arg, String order) {
        // A null arg passes no selection arguments. order is an ORDER BY clause, or null for no
        // ordering.
        Cursor cursor = resolver.query(uri, new String[]{column}, selection,
                arg == null ? null : new String[]{arg}, order);
        List<String> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }
        cursor.close();
        return result;
    }

    @Test
    public void storesServesUpdatesAndDeletesStoriesOrganizationsAndSessions() {
        final List<Uri> changes = new ArrayList<>();
        // The observer is registered on the base URI with descendants included, so notifications
        // for any table URI reach it.
        resolver.registerContentObserver(FernwehContract.BASE_CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        resolver.insert(StoryEntry.CONTENT_URI, story("s1", "org1", "First"));
        // This row has the same story_id and organization as the one above, so it replaces it and
        // only the title Again remains.
        resolver.insert(StoryEntry.CONTENT_URI, story("s1", "org1", "Again"));
        // bulkInsert returns the number of rows it inserted, here 2.
        assertEquals(2, resolver.bulkInsert(StoryEntry.CONTENT_URI,
                new ContentValues[]{story("s2", "org1", "Ben"), story("s3", "org2", "Cat")}));
        resolver.insert(OrganizationEntry.CONTENT_URI, values("organization_id", "org1", "name", "Museum"));
        resolver.bulkInsert(SessionEntry.CONTENT_URI, new ContentValues[]{values("session_id", "x1", "data", "{}")});
        resolver.insert(SessionEntry.CONTENT_URI, values("session_id", "x2", "data", "{\"id\":2}"));
        assertTrue(changes.contains(StoryEntry.CONTENT_URI));

        // Filtered to org1 and sorted by title, this gives Again, Ben; Cat belongs to org2.
        List<String> titles = column(StoryEntry.CONTENT_URI, "title", "organization=?", "org1", "title");
        assertEquals("[Again, Ben]", titles.toString());
        // A URI built with buildStoryWithId serves only the row with that story_id.
        assertEquals("[Cat]", column(StoryEntry.buildStoryWithId("s3"), "title", null, null, null).toString());

        ContentValues discontinued = new ContentValues();
        discontinued.put("discontinued", 1);
        assertEquals(1, resolver.update(OrganizationEntry.CONTENT_URI, discontinued, "organization_id=?", new String[]{"org1"}));
        assertEquals("[1]", column(OrganizationEntry.buildOrganizationWithId("org1"), "discontinued", null, null, null).toString());
        assertEquals(1, resolver.update(StoryEntry.CONTENT_URI, discontinued, "story_id=?", new String[]{"s2"}));
        // Only s2 was marked discontinued, so the selection finds exactly one row.
        assertEquals("[s2]", column(StoryEntry.CONTENT_URI, "story_id", "discontinued=1", null, null).toString());

        assertEquals("[{\"id\":2}]", column(SessionEntry.buildSessionWithId("x2"), "data", null, null, null).toString());
        assertEquals(1, resolver.delete(SessionEntry.CONTENT_URI, "session_id=?", new String[]{"x1"}));
        assertEquals(1, resolver.delete(StoryEntry.CONTENT_URI, "story_id=?", new String[]{"s1"}));
        // A null selection deletes every organization row, here only org1, so the count is 1.
        assertEquals(1, resolver.delete(OrganizationEntry.CONTENT_URI, null, null));
        // s1 is gone, and s2 and s3 remain, sorted by story_id.
        assertEquals("[s2, s3]", column(StoryEntry.CONTENT_URI, "story_id", null, null, "story_id").toString());
        assertEquals("[x2]", column(SessionEntry.CONTENT_URI, "session_id", null, null, null).toString());
    }

    @Test
    public void unknownAndSingleRowUrisAreRefusedForChanges() {
        // A path under the base URI that the provider does not match.
        final Uri unknown = FernwehContract.BASE_CONTENT_URI.buildUpon().appendPath("unknown").build();
        final ContentValues row = story("s1", "org1", "T");
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, row));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(unknown, row, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.bulkInsert(unknown, new ContentValues[]{row}));
        // Single-row URIs can be queried, but inserts into them and deletes through them are
        // refused.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(StoryEntry.buildStoryWithId("s1"), row));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(SessionEntry.buildSessionWithId("x1"), null, null));
    }

    @Test
    public void aBadRowRollsBackTheWholeBulkInsert() {
        Uri[] uris = {StoryEntry.CONTENT_URI, OrganizationEntry.CONTENT_URI, SessionEntry.CONTENT_URI};
        // In each batch the first row is complete. The second leaves a required column (title,
        // name or data) empty or null, so the insert fails after the first row is already in.
        ContentValues[][] batches = {
                {story("s1", "org1", "T"), story("s2", "org1", null)},
                {values("organization_id", "org1", "name", "M"), values("organization_id", "org2")},
                {values("session_id", "x1", "data", "{}"), values("session_id", "x2")}};
        for (int i = 0; i < uris.length; i++) {
            final int table = i;
            assertThrows(SQLException.class, () -> resolver.bulkInsert(uris[table], batches[table]));
            Cursor cursor = resolver.query(uris[i], null, null, null, null);
            // The table is still empty, so the first row was rolled back along with the bad one.
            assertEquals(uris[i].toString(), 0, cursor.getCount());
            cursor.close();
        }
    }

    /** Builds the schema each older version had (as onUpgrade reads it), then opens it through the helper. */
    @Test
    public void schemaUpgradesFromEveryOlderVersion() throws IOException {
        ServerAndFilesConfig.init(context);
        File dbFile = context.getDatabasePath(FernwehDbHelper.DATABASE_NAME);
        // A story folder in the layout without the organization level, and the path where it
        // should end up under org1.
        File oldFolder = new File(ServerAndFilesConfig.STORIES_FOLDER_PATH, "s1");
        File newFolder = new File(ServerAndFilesConfig.STORIES_FOLDER_PATH, "org1/s1");
        // Each pass creates a database at one version and upgrades it. It then deletes the
        // database and the stories folder, so the next pass starts empty.
        for (int version = 1; version <= 10; version++) {
            dbFile.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            // Columns and constraints appear by version: date from 7, the unique
            // story_id/organization constraint from 8, credits from 9, and discontinued from 10.
            old.execSQL("CREATE TABLE story (_id INTEGER PRIMARY KEY, story_id TEXT NOT NULL, cover_image TEXT,"
                    + " title TEXT NOT NULL, short_desc TEXT NOT NULL, long_desc TEXT, genre TEXT, theme TEXT,"
                    + " duration TEXT, organization INT"
                    + (version >= 7 ? ", date INT NOT NULL DEFAULT 0" : "")
                    + (version >= 9 ? ", credits TEXT" : "")
                    + (version >= 10 ? ", discontinued INT NOT NULL DEFAULT 0" : "")
                    + (version >= 8 ? ", UNIQUE (story_id, organization) ON CONFLICT REPLACE" : "") + ")");
            old.execSQL("CREATE TABLE organization (_id INTEGER PRIMARY KEY, organization_id TEXT NOT NULL,"
                    + " name TEXT NOT NULL, url TEXT, description TEXT, logo TEXT"
                    + (version >= 10 ? ", discontinued INT NOT NULL DEFAULT 0" : "") + ")");
            old.insert("story", null, story("s1", "org1", "Old"));
            old.insert("organization", null, values("organization_id", "org1", "name", "Museum"));
            // The helper compares this stored version with its own version, 11, to decide which
            // upgrade steps to run.
            old.setVersion(version);
            old.close();
            // For versions up to 7, a story.json is placed directly under the stories path in a
            // folder named after the story id.
            if (version <= 7) {
                oldFolder.mkdirs();
                new File(oldFolder, "story.json").createNewFile();
            }

            FernwehDbHelper helper = new FernwehDbHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            String label = "from version " + version;
            assertEquals(label, 11, db.getVersion());
            // Asking for credits, discontinued and date fails unless the upgrade added any of them
            // that were missing.
            Cursor stories = db.query("story", new String[]{"title", "credits", "discontinued", "date"}, null, null, null, null, null);
            // Story rows survive the upgrade from version 6 onward; for versions 1 to 5 the story
            // table comes back empty.
            assertEquals(label, version >= 6 ? 1 : 0, stories.getCount());
            stories.close();
            db.query("organization", new String[]{"discontinued"}, null, null, null, null, null).close();
            // The session table exists after the upgrade from every version.
            assertTrue(label, db.insert("session", null, values("session_id", "x1", "data", "{}")) > 0);
            db.insert("story", null, story("s1", "org1", "Replaced"));
            stories = db.query("story", null, "story_id='s1'", null, null, null, null);
            // For versions 6 and up, where the Old row survived, a count of one shows the new
            // insert replaced it.
            assertEquals(label, 1, stories.getCount());
            stories.close();
            if (version == 6 || version == 7) {
                // Only versions 6 and 7 have both a surviving story row and a folder in the old
                // layout, so only they expect story.json moved to org1/s1.
                assertTrue(label, new File(newFolder, "story.json").isFile());
            }
            helper.close();
            context.deleteDatabase(FernwehDbHelper.DATABASE_NAME);
            // Deleting the whole stories tree keeps folders from one version out of the next pass.
            org.apache.commons.io.FileUtils.deleteDirectory(new File(ServerAndFilesConfig.STORIES_FOLDER_PATH));
        }
    }
}
