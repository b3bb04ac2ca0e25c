/*
 * Static helpers shared by the dashboard tests. They seed the content provider with story and
 * organization rows, create the file that marks a story as downloaded, build the JSON bodies the
 * tests pass to LocalCouch routes, and read provider columns and on-screen texts back for
 * assertions. The JSON builders join strings without escaping, so ids, names and titles passed to
 * them must not contain quotes or backslashes.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import gr.zaltelin.di.madgik.fernweh.LocalCouch;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract;

/** Test helper for the dashboard screens: stored rows, server documents and texts on a screen. */
final class Dashboard {

    /**
     * Private so the class is used only through its static methods.
     */
    private Dashboard() {
    }

    /**
     * Stores a story under its organization; short_desc is "About " plus the title, the same text
     * storyJson puts in short_description, so "Tale" gives "About Tale" whether the row is stored
     * here or synced.
     */
    static void storeStory(Context context, String organization, String id, String title, long date) {
        ContentValues values = new ContentValues();
        values.put("story_id", id);
        values.put("title", title);
        values.put("short_desc", "About " + title);
        values.put("organization", organization);
        values.put("date", date);
        context.getContentResolver().insert(FernwehContract.StoryEntry.CONTENT_URI, values);
    }

    /**
     * Sets only the id and name; every other organization column is left for the provider to fill.
     */
    static void storeOrganization(Context context, String id, String name) {
        ContentValues values = new ContentValues();
        values.put("organization_id", id);
        values.put("name", name);
        context.getContentResolver().insert(FernwehContract.OrganizationEntry.CONTENT_URI, values);
    }

    /** Writes the story.json that marks a story as downloaded. */
    static void download(Context context, String organization, String id) throws IOException {
        // init runs before STORIES_FOLDER_PATH is read, and the story folder is that path plus
        // organization and id, e.g. .../museum/s1.
        ServerAndFilesConfig.init(context);
        File folder = new File(ServerAndFilesConfig.STORIES_FOLDER_PATH + "/" + organization + "/" + id);
        folder.mkdirs();
        // The file is left empty: only its presence is used as the download mark.
        new File(folder, "story.json").createNewFile();
    }

    /**
     * storyJson("s1", "Tale") gives {"_id":"s1","title":"Tale","short_description":"About Tale"}.
     */
    static String storyJson(String id, String title) {
        return "{\"_id\":\"" + id + "\",\"title\":\"" + title + "\",\"short_description\":\"About " + title + "\"}";
    }

    /**
     * One view row: the id, the name as key, and the organization document as value.
     */
    static String organizationRow(String id, String name) {
        return "{\"id\":\"" + id + "\",\"key\":\"" + name + "\",\"value\":{\"_id\":\"" + id + "\",\"name\":\"" + name + "\"}}";
    }

    static String rows(String... ids) {
        StringBuilder json = new StringBuilder("{\"rows\":[");
        for (int i = 0; i < ids.length; i++) {
            // A comma goes before every entry but the first, so rows() gives {"rows":[]} and
            // rows("s1", "s2") gives {"rows":[{"id":"s1"},{"id":"s2"}]}.
            json.append(i > 0 ? "," : "").append("{\"id\":\"").append(ids[i]).append("\"}");
        }
        return json.append("]}").toString();
    }

    /** Values of one column of the rows matching selection, in table order. */
    static List<String> column(Context context, Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        // Projects only the requested column and passes no sort order; a null selection reads
        // every row.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, null);
        while (cursor.moveToNext()) {
            // Index 0 is the only projected column; numbers come back as text, so a discontinued
            // flag reads "1" or "0".
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /** Titles of the story cards the list shows, top to bottom. */
    static List<String> storyTitles(View root) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) root.findViewById(R.id.storylist_recyclerview);
        // Only the cards the RecyclerView has laid out as children are read, so cards scrolled out
        // of view are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.story_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first laid-out card whose title equals the given text exactly, or null when none
     * does.
     */
    static View storyCard(View root, String title) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.storylist_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (((TextView) card.findViewById(R.id.story_title)).getText().toString().equals(title)) {
                return card;
            }
        }
        return null;
    }

    /** Whether a shown view of the activity's window (a snackbar too) displays the text. */
    static boolean shows(Activity activity, int text) {
        // Passes the whole decor view and the resolved string to LocalCouch.shows, so snackbars
        // attached to the window are searched as well.
        return LocalCouch.shows(activity.getWindow().getDecorView(), activity.getString(text));
    }
}
