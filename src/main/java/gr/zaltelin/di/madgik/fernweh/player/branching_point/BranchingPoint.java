/*
 * Describes one branching point: title, display template, prompt, header image, audio, a
 * show-title flag and an ordered list of Branch choices. Setters replace null with the DEFAULT_
 * constants, while the Parcel constructor stores whatever was written, nulls included. BPFragment
 * receives it as a parcel and switches on getTemplate against the three TEMPLATE_ values.
 */
package gr.zaltelin.di.madgik.fernweh.player.branching_point;

import android.os.Parcel;
import android.os.Parcelable;

import gr.zaltelin.di.madgik.fernweh.data.POI;

import java.util.ArrayList;
import java.util.List;

public class BranchingPoint implements Parcelable {

    /**
     * Template values BPFragment switches on: "list" gives a one-column list, "tiles" a two-column
     * grid and "map" an image map.
     */
    public static final String TEMPLATE_TEXT = "list";
    public static final String TEMPLATE_IMAGES = "tiles";
    public static final String TEMPLATE_IMAGE_MAP = "map";

    public static final boolean DEFAULT_SHOW_TITLE = true;
    public static final String DEFAULT_TITLE = "Branching Point";
    /**
     * Same value as TEMPLATE_TEXT, so a null template passed to setTemplate falls back to the
     * one-column list.
     */
    public static final String DEFAULT_TEMPLATE = "list";
    public static final String DEFAULT_PROMPT = "";
    public static final String DEFAULT_IMAGE = "file:///android_asset/placeholder_large.jpg";

    private String title;
    private String template;
    private String prompt;
    private String image;
    private String audio;
    private boolean showTitle;

    private List<Branch> branches;

    /**
     * Leaves every string null until its setter runs; only the branch list is ready.
     */
    public BranchingPoint() {
        branches = new ArrayList<>();
    }

    /**
     * Goes through the setters so a null title or template gets its default; prompt, image and
     * audio stay null.
     */
    public BranchingPoint(String title, String template) {
        this.setTitle(title);
        this.setTemplate(template);
        branches = new ArrayList<>();
    }

    public void setTitle(String title) {
        if (title != null) {
            this.title = title;
        } else {
            this.title = DEFAULT_TITLE;
        }
    }

    public void setTemplate(String template) {
        if (template != null) {
            this.template = template;
        } else {
            this.template = DEFAULT_TEMPLATE;
        }

    }

    public void setPrompt(String prompt) {
        if (prompt != null) {
            this.prompt = prompt;
        } else {
            this.prompt = DEFAULT_PROMPT;
        }
    }

    /**
     * A null image becomes the bundled placeholder, so after this setter BPFragment always has an
     * image path to load.
     */
    public void setImage(String image) {
        if (image != null) {
            this.image = image;
        } else {
            this.image = DEFAULT_IMAGE;
        }
    }

    /**
     * No default here; getAudio substitutes an empty string on read instead.
     */
    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /**
     * Appends a new Branch at the end, so the order of calls is the order in which choices are
     * shown.
     */
    public void addBranch(int id, String type, String title, String imagePath, POI poi, boolean useNavButton, boolean visited){
        branches.add(new Branch(id, type, title, imagePath, poi, useNavButton, visited));
    }

    public String getTitle() {
        return title;
    }

    public String getTemplate() {
        return template;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getImage() {
        return image;
    }

    public String getAudio() {
        if (audio != null) {
            return audio;
        } else {
            return "";
        }
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    /**
     * Returns the live list, not a copy; BPFragment copies it before removing entries.
     */
    public List<Branch> getBranches() {
        return branches;
    }

    // This constructor will be used to create object from parcel
    public BranchingPoint(Parcel source) {

        // Fixed order: five strings (title, template, prompt, image, audio), the show-title byte,
        // then the typed Branch list. The array size of 5 must match the five strings written.
        String[] stringData = new String[5];
        source.readStringArray(stringData);
        this.title = stringData[0];
        this.template = stringData[1];
        this.prompt = stringData[2];
        this.image = stringData[3];
        this.audio = stringData[4];


        this.showTitle = (source.readByte() != 0);

        branches = new ArrayList<>();
        // Each Branch is rebuilt through Branch.CREATOR.
        source.readTypedList(branches, Branch.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    // This is called to write object to parcel
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{this.title, this.template, this.prompt, this.image, this.audio});
        dest.writeByte((byte) (showTitle ? 1 : 0));
        // Pairs with readTypedList in the Parcel constructor: a count is written, then each
        // Branch's own fields.
        dest.writeTypedList(branches);
    }

    // Creator
    public static final Creator CREATOR = new Parcelable.Creator() {
        public BranchingPoint createFromParcel(Parcel source) {
            return new BranchingPoint(source);
        }

        public BranchingPoint[] newArray(int size) {
            return new BranchingPoint[size];
        }
    };
}
