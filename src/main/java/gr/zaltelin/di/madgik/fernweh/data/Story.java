/*
 * Describes one downloadable story and locates its files. The constructors fill the metadata, and
 * getLocalFolder and getUrl derive the story's on-disk folder and remote address from its
 * organization and id. isAvailable and isTicketScanRequired inspect the story.json file inside
 * that local folder. Both path builders treat a null organization as the sandbox.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import gr.zaltelin.di.madgik.fernweh.config.NetworkHelper;
import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;
import gr.zaltelin.di.madgik.fernweh.helper.Util;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Story implements Parcelable {

    private String id;
    private String image;
    private String title;
    private String shortDescription;
    private String longDescription;
    private String duration;
    private String genre;
    private String theme;
    private String credits;
    private String organization;
    private boolean discontinued;

    /**
     * Parameters arrive in a different order from the Parcel layout, with duration after theme
     * here. A null image URL is stored as an empty string. discontinued is true for any positive
     * value, so 1 gives true while 0 or -1 give false.
     */
    public Story(String id, String imageUrl, String title, String shortDescription, String longDescription, String genre, String theme, String duration, String credits, String organization, int discontinued) {
        this.id = id;
        if (imageUrl == null) {
            this.image = "";
        } else {
            this.image = imageUrl;
        }
        this.title = title;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.genre = genre;
        this.theme = theme;
        this.duration = duration;
        this.credits = credits;
        this.organization = organization;
        this.discontinued = discontinued > 0;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getGenre() {
        return genre;
    }

    public String getTheme() {
        return theme;
    }

    public String getDuration() {
        return duration;
    }

    public String getCredits() {
        return credits;
    }

    public String getOrganization() {
        return organization;
    }

    public boolean isDiscontinued() {
        return discontinued;
    }


    /**
     * Always reports true; no stored state is consulted.
     */
    public boolean hasUpdates(){
        return true;
    }


    /**
     * A story counts as available only when story.json exists as a regular file in its local
     * folder; a directory with that name does not count.
     */
    public boolean isAvailable() {
        return new File(getLocalFolder() + "/story.json").isFile();
    }


    /**
     * Reads the "data" object of the local story.json and returns its ticket_scan_required flag. A
     * missing or unreadable file, malformed JSON, a missing data object, or an absent or null flag
     * all give false.
     */
    public boolean isTicketScanRequired() {
        try {
            JSONObject storyData = new JSONObject(Util.loadJSONFromFile(getLocalFolder() + "/story.json"));
            storyData = storyData.getJSONObject("data");
            if (!storyData.isNull("ticket_scan_required")) {
                return storyData.getBoolean("ticket_scan_required");
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With organization "org1" and id "42", the result is the base URL followed by /org1/42.
     * Without an organization it is the base URL followed by /sandbox/42.
     */
    public String getUrl(Context context) {
        if (organization != null) {
            return NetworkHelper.getCouchBaseURL(context) + "/" + organization + "/" + id;
        } else {
            return NetworkHelper.getCouchBaseURL(context) + "/sandbox/" + id;
        }
    }

    /**
     * Uses the same sandbox fallback as getUrl, so the remote and local layouts line up;
     * story.json is expected directly inside this folder.
     */
    public String getLocalFolder() {
        String organizationFolder;
        if (this.organization == null) organizationFolder = "sandbox";
        else organizationFolder = this.organization;

        return ServerAndFilesConfig.STORIES_FOLDER_PATH + "/" + organizationFolder + "/" + this.id;
    }

    /*
     * PARCEL PART
     */

    public Story(Parcel in) {
        // The array size and indices must match the ten strings written by writeToParcel, which
        // are followed by the discontinued flag as one byte.
        String[] data = new String[10];

        in.readStringArray(data);

        id = data[0];
        image = data[1];
        title = data[2];
        shortDescription = data[3];
        longDescription = data[4];
        genre = data[5];
        theme = data[6];
        duration = data[7];
        credits = data[8];
        organization = data[9];

        discontinued = in.readByte() != 0;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // image is never null after the main constructor, but organization may be. That null is
        // carried through the Parcel, so getLocalFolder still falls back to sandbox after
        // unparcelling.
        dest.writeStringArray(new String[]{id, image, title, shortDescription, longDescription, genre, theme, duration, credits, organization});
        dest.writeByte((byte) (discontinued ? 1 : 0));
    }

    private String fixNull(String string) {
        return (string == null ? "N/A" : string);
    }

    // Creator
    public static final Creator CREATOR = new Creator() {
        public Story createFromParcel(Parcel in) {
            return new Story(in);
        }

        public Story[] newArray(int size) {
            return new Story[size];
        }
    };
}
