package gr.zaltelin.di.madgik.fernweh.data.catal;

import android.content.Context;

import com.google.gson.GsonBuilder;

import gr.zaltelin.di.madgik.fernweh.R;

/**
 * A museum object as written on an NFC tag; unique_id is the id of the tag it was read from.
 */
public class SessionObject {
    public String id;
    public String title;
    public String description;
    public String image;
    public String unique_id;

    public String toJson() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }

    /**
     * The title, or for an object known only by its id a title made from the id.
     */
    public String getTitle(Context context) {
        if (title != null) {
            return title;
        }
        return id == null ? null : context.getString(R.string.session_object_title_from_id, id);
    }
}
