/*
 * Holds one choice of a branching point: its id, type, title, optional image path and POI, whether
 * it is the GoOn branch for the navigation button, and the display flags suggested, visited and
 * selected. It implements Parcelable so it can travel inside a parcelled BranchingPoint; the
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package gr.zaltelin.di.madgik.fernweh.player.branching_point;

import android.os.Parcel;
import android.os.Parcelable;

import gr.zaltelin.di.madgik.fernweh.data.POI;

public class Branch implements Parcelable {

    /**
     * Type value that, together with useNavButton, makes BPFragment move the branch off the list
     * and onto the navigation button.
     */
    public static final String TYPE_GOON = "GoOn";

    private int id;
    private String type;
    private String title;
    private String imagePath;
    private POI poi;
    private boolean useNavButton;
    private boolean suggested;
    private boolean visited;
    private boolean selected;


    /**
     * suggested and selected start false; visited comes from the caller.
     */
    public Branch(int id, String type, String title, String imagePath, POI poi, boolean useNavButton, boolean visited) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.imagePath = imagePath;
        this.poi = poi;
        this.useNavButton = useNavButton;
        this.suggested = false;
        this.visited = visited;
        this.selected = false;
    }

    public void setPoi(POI poi) {
        this.poi = poi;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public POI getPoi() {
        return poi;
    }

    public boolean isUseNavButton() {
        return useNavButton;
    }

    public boolean isSuggested() {
        return suggested;
    }

    public boolean isVisited() {
        return visited;
    }

    public boolean isSelected() {
        return selected;
    }

    // This constructor will be used to create object from parcel
    public Branch(Parcel source) {
        // Read order: id, a three-string array, four flag bytes (useNavButton, suggested, visited,
        // selected), then the POI. The array must be sized 3 to match what was written.
        this.id = source.readInt();
        String[] stringData = new String[3];
        source.readStringArray(stringData);
        this.type = stringData[0];
        this.title = stringData[1];
        this.imagePath = stringData[2];
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        this.useNavButton = (source.readByte()!=0);
        this.suggested = (source.readByte() != 0);
        this.visited = (source.readByte() != 0);
        this.selected = (source.readByte() != 0);
        this.poi = source.readParcelable(POI.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    // This is called to write object to parcel
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeStringArray(new String[]{this.type, this.title, this.imagePath});
        dest.writeByte((byte) (useNavButton ? 1 : 0));
        dest.writeByte((byte) (suggested ? 1 : 0));
        dest.writeByte((byte) (visited ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        // Written last with flags 0; a null POI is accepted by writeParcelable and reads back as
        // null.
        dest.writeParcelable(this.poi, 0);
    }

    // Parcelable.Creator interface
    public static final Creator<Branch> CREATOR = new Creator<Branch>() {
        public Branch createFromParcel(Parcel source) {
            return new Branch(source);
        }

        public Branch[] newArray(int size) {
            return new Branch[size];
        }
    };
}
