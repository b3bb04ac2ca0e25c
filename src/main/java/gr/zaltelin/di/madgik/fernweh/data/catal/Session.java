/*
 * Records one run of a story and stores it through the content provider as a JSON document. Gson
 * serializes the public fields, so field names become JSON keys, and the story is embedded as a
 * parsed tree. save can be called repeatedly: it updates the row with this id or inserts one when
 * none exists. close stamps the finish time, which reaches storage only with a later save.
 */
package gr.zaltelin.di.madgik.fernweh.data.catal;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import gr.zaltelin.di.madgik.fernweh.data.FernwehContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A playback of a story: its users, inputs and pages, stored as JSON (a CouchDB document) in the
 * provider's session table.
 */
public class Session {
    /**
     * A random UUID per session, used both as the provider row key and as the document id.
     */
    public String id = UUID.randomUUID().toString();
    // The document id under which the uploaders PUT it
    public String _id = id;
    public String organization;
    public String story_id;
    public JsonElement story;
    /**
     * Milliseconds since the epoch, kept as a string.
     */
    public String time_started = String.valueOf(new Date().getTime());
    public String time_finished;
    public List<SessionUser> users = new ArrayList<>();
    public List<SessionUserInput> inputs = new ArrayList<>();
    public List<SessionPage> pages = new ArrayList<>();

    public Session(String organization, String storyId, String storyJson) {
        this.organization = organization;
        this.story_id = storyId;
        try {
            // Parsed so the story is nested as JSON instead of an escaped string; text that is not
            // valid JSON is kept as a plain string value.
            story = new JsonParser().parse(storyJson);
        } catch (JsonParseException e) {
            story = new JsonPrimitive(storyJson);
        }
    }

    public void close() {
        time_finished = String.valueOf(new Date().getTime());
    }

    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put(FernwehContract.SessionEntry.COLUMN_SESSION_ID, id);
        values.put(FernwehContract.SessionEntry.COLUMN_DATA,
                new GsonBuilder().disableHtmlEscaping().create().toJson(this));
        int updated = context.getContentResolver().update(FernwehContract.SessionEntry.CONTENT_URI, values,
                FernwehContract.SessionEntry.COLUMN_SESSION_ID + " = ?", new String[]{id});
        // No row had this id, so this is the first save.
        if (updated == 0) {
            context.getContentResolver().insert(FernwehContract.SessionEntry.CONTENT_URI, values);
        }
    }
}
