package gr.zaltelin.di.madgik.fernweh.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;

import java.io.File;

public class FernwehDbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 11;

    static final String DATABASE_NAME = "fernweh.db";

    public FernwehDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Create a table to hold stories
        final String SQL_CREATE_STORY_TABLE = "CREATE TABLE " + FernwehContract.StoryEntry.TABLE_NAME + " (" +
                FernwehContract.StoryEntry._ID + " INTEGER PRIMARY KEY," +
                FernwehContract.StoryEntry.COLUMN_STORY_ID + " TEXT NOT NULL, " +
                FernwehContract.StoryEntry.COLUMN_COVER_IMAGE + " TEXT, " +
                FernwehContract.StoryEntry.COLUMN_TITLE + " TEXT NOT NULL, " +
                FernwehContract.StoryEntry.COLUMN_SHORT_DESC + " TEXT NOT NULL, " +
                FernwehContract.StoryEntry.COLUMN_LONG_DESC + " TEXT," +
                FernwehContract.StoryEntry.COLUMN_GENRE + " TEXT, " +
                FernwehContract.StoryEntry.COLUMN_THEME + " TEXT, " +
                FernwehContract.StoryEntry.COLUMN_DURATION + " TEXT, " +
                FernwehContract.StoryEntry.COLUMN_CREDITS + " TEXT, " +
                FernwehContract.StoryEntry.COLUMN_ORGANIZATION + " INT, " +
                FernwehContract.StoryEntry.COLUMN_DATETIME_UPDATED + " INT NOT NULL DEFAULT 0, " +
                FernwehContract.StoryEntry.COLUMN_DISCONTINUED + " INT NOT NULL DEFAULT 0, " +
                //Make story_id unique per organization, so nothing duplicates it. In case it does anyway, the older one will get replaced
                " UNIQUE (" + FernwehContract.StoryEntry.COLUMN_STORY_ID + "," + FernwehContract.StoryEntry.COLUMN_ORGANIZATION + ") ON CONFLICT REPLACE," +
                //Set up foreign key between organization column and organization table
                " FOREIGN KEY (" + FernwehContract.StoryEntry.COLUMN_ORGANIZATION + ") REFERENCES " +
                FernwehContract.OrganizationEntry.TABLE_NAME + "(" + FernwehContract.OrganizationEntry._ID + ")" +
                ");";

        final String SQL_CREATE_ORGANIZATION_TABLE = "CREATE TABLE " + FernwehContract.OrganizationEntry.TABLE_NAME + " (" +
                FernwehContract.OrganizationEntry._ID + " INTEGER PRIMARY KEY," +
                FernwehContract.OrganizationEntry.COLUMN_ORGANIZATION_ID + " TEXT NOT NULL, " +
                FernwehContract.OrganizationEntry.COLUMN_NAME + " TEXT NOT NULL, " +
                FernwehContract.OrganizationEntry.COLUMN_URL + " TEXT, " +
                FernwehContract.OrganizationEntry.COLUMN_DESC + " TEXT, " +
                FernwehContract.OrganizationEntry.COLUMN_LOGO + " TEXT, " +
                FernwehContract.OrganizationEntry.COLUMN_DISCONTINUED + " INT NOT NULL DEFAULT 0, " +
                //Make organization_id unique, so nothing duplicates it. In case it does anyway, the older one will get replaced
                " UNIQUE (" + FernwehContract.OrganizationEntry.COLUMN_ORGANIZATION_ID + ") ON CONFLICT REPLACE);";

        final String SQL_CREATE_SESSION_TABLE = "CREATE TABLE " + FernwehContract.SessionEntry.TABLE_NAME + " (" +
                FernwehContract.SessionEntry._ID + " INTEGER PRIMARY KEY," +
                FernwehContract.SessionEntry.COLUMN_SESSION_ID + " TEXT NOT NULL, " +
                FernwehContract.SessionEntry.COLUMN_DATA + " TEXT NOT NULL, " +
                //Make session_id unique, so we can search by it easily. In case it does anyway, the older one will get replaced
                " UNIQUE (" + FernwehContract.SessionEntry.COLUMN_SESSION_ID + ") ON CONFLICT REPLACE);";

        sqLiteDatabase.execSQL(SQL_CREATE_STORY_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_ORGANIZATION_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_SESSION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case migrates one version further and falls through to the next
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                db.execSQL("DROP TABLE IF EXISTS " + FernwehContract.StoryEntry.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + FernwehContract.OrganizationEntry.TABLE_NAME);
                onCreate(db);
                // onCreate already builds the latest schema
                break;
            case 6:
                //Add timestamp for checking updates in story table
                db.execSQL("ALTER TABLE " + FernwehContract.StoryEntry.TABLE_NAME + " ADD COLUMN " + FernwehContract.StoryEntry.COLUMN_DATETIME_UPDATED + " INT NOT NULL DEFAULT 0");
            case 7:
                //Rename folders to have organization subfolders
                //First, rebuild the story table schema
                final String SQL_CREATE_STORY_TEMP_TABLE = "CREATE TABLE " + "TEMPORARY_STORY_TABLE" + " (" +
                        FernwehContract.StoryEntry._ID + " INTEGER PRIMARY KEY," +
                        FernwehContract.StoryEntry.COLUMN_STORY_ID + " TEXT NOT NULL, " +
                        FernwehContract.StoryEntry.COLUMN_COVER_IMAGE + " TEXT, " +
                        FernwehContract.StoryEntry.COLUMN_TITLE + " TEXT NOT NULL, " +
                        FernwehContract.StoryEntry.COLUMN_SHORT_DESC + " TEXT NOT NULL, " +
                        FernwehContract.StoryEntry.COLUMN_LONG_DESC + " TEXT," +
                        FernwehContract.StoryEntry.COLUMN_GENRE + " TEXT, " +
                        FernwehContract.StoryEntry.COLUMN_THEME + " TEXT, " +
                        FernwehContract.StoryEntry.COLUMN_DURATION + " TEXT, " +
                        //No credits, will be added in a later schema version
                        FernwehContract.StoryEntry.COLUMN_ORGANIZATION + " INT, " +
                        FernwehContract.StoryEntry.COLUMN_DATETIME_UPDATED + " INT NOT NULL DEFAULT 0, " +
                        //No discontinued, will be added in a later schema version
                        //Make story_id unique per organization, so nothing duplicates it. In case it does anyway, the older one will get replaced
                        " UNIQUE (" + FernwehContract.StoryEntry.COLUMN_STORY_ID + "," + FernwehContract.StoryEntry.COLUMN_ORGANIZATION + ") ON CONFLICT REPLACE," +
                        //Set up foreign key between organization column and organization table
                        " FOREIGN KEY (" + FernwehContract.StoryEntry.COLUMN_ORGANIZATION + ") REFERENCES " +
                        FernwehContract.OrganizationEntry.TABLE_NAME + "(" + FernwehContract.OrganizationEntry._ID + ")" +
                        ");";
                db.execSQL(SQL_CREATE_STORY_TEMP_TABLE);
                db.execSQL("INSERT INTO " + "TEMPORARY_STORY_TABLE" + " SELECT * FROM " + FernwehContract.StoryEntry.TABLE_NAME);
                db.execSQL("DROP TABLE " + FernwehContract.StoryEntry.TABLE_NAME);
                db.execSQL("ALTER TABLE " + "TEMPORARY_STORY_TABLE" + " RENAME TO " + FernwehContract.StoryEntry.TABLE_NAME);

                //Second, query all current stories and move the files to the corresponding location, accounting for organizationId where needed (NULL means sandbox)
                Cursor storyRefCursor = db.query(
                        FernwehContract.StoryEntry.TABLE_NAME,
                        new String[]{FernwehContract.StoryEntry.COLUMN_STORY_ID, FernwehContract.StoryEntry.COLUMN_ORGANIZATION},
                        null,
                        null,
                        null,
                        null,
                        null
                );

                //Reference storyId/organizationId pair
                if (storyRefCursor != null && storyRefCursor.moveToFirst()) {
                    do {
                        String storyId = storyRefCursor.getString(0);
                        String organizationId = storyRefCursor.getString(1);
                        File oldStoryFolder = new File(ServerAndFilesConfig.STORIES_FOLDER_PATH + "/" + storyId);
                        if (organizationId == null) {
                            organizationId = "sandbox";
                        }
                        File newStoryFolder = new File(ServerAndFilesConfig.STORIES_FOLDER_PATH + "/" + organizationId + "/" + storyId);
                        if (oldStoryFolder.exists()) {
                            newStoryFolder.mkdirs();
                            oldStoryFolder.renameTo(newStoryFolder);
                        }
                    } while (storyRefCursor.moveToNext());
                }
                if (storyRefCursor != null) storyRefCursor.close();
            case 8:
                db.execSQL("ALTER TABLE " + FernwehContract.StoryEntry.TABLE_NAME + " ADD COLUMN " + FernwehContract.StoryEntry.COLUMN_CREDITS + " TEXT");
            case 9:
                db.execSQL("ALTER TABLE " + FernwehContract.StoryEntry.TABLE_NAME + " ADD COLUMN " + FernwehContract.StoryEntry.COLUMN_DISCONTINUED + " INT NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE " + FernwehContract.OrganizationEntry.TABLE_NAME + " ADD COLUMN " + FernwehContract.OrganizationEntry.COLUMN_DISCONTINUED + " INT NOT NULL DEFAULT 0");
            case 10:
                final String SQL_CREATE_SESSION_TABLE = "CREATE TABLE " + FernwehContract.SessionEntry.TABLE_NAME + " (" +
                        FernwehContract.SessionEntry._ID + " INTEGER PRIMARY KEY," +
                        FernwehContract.SessionEntry.COLUMN_SESSION_ID + " TEXT NOT NULL, " +
                        FernwehContract.SessionEntry.COLUMN_DATA + " TEXT NOT NULL, " +
                        //Make session_id unique, so we can search by it easily. In case it does anyway, the older one will get replaced
                        " UNIQUE (" + FernwehContract.SessionEntry.COLUMN_SESSION_ID + ") ON CONFLICT REPLACE);";
                db.execSQL(SQL_CREATE_SESSION_TABLE);
        }
    }
}
