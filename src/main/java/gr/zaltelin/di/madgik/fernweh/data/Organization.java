/*
 * Holds one organization's five string fields, read-only after construction, and carries them
 * between Android components as a Parcelable.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An organization (museum): its id, name, site, description and logo.
 */
public class Organization implements Parcelable {

    private String id;
    private String name;
    private String url;
    private String description;
    private String logo;

    public Organization(String id, String name, String url, String description, String logo) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.description = description;
        this.logo = logo;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    /*
     * PARCEL PART
     */

    public Organization(Parcel in) {
        // The index order must match the array written in writeToParcel.
        String[] data = new String[5];
        // Sized 5 because writeToParcel writes exactly five strings; Parcel.readStringArray fills
        // a caller-given array only when its length equals the written count.
        in.readStringArray(data);
        id = data[0];
        name = data[1];
        url = data[2];
        description = data[3];
        logo = data[4];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields are written as null entries and come back as null.
        dest.writeStringArray(new String[]{id, name, url, description, logo});
    }

    /**
     * Used by Android to rebuild Organization objects, singly or as arrays, from a Parcel.
     */
    public static final Parcelable.Creator<Organization> CREATOR = new Parcelable.Creator<Organization>() {
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
