package gr.zaltelin.di.madgik.fernweh.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chapter of a story; its pages carry it so the chapter drawer can list the titles.
 */
public class Chapter implements Parcelable {

    private String title;

    public Chapter(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /*
     * PARCEL PART
     */

    public Chapter(Parcel in) {
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
    }

    public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
        public Chapter createFromParcel(Parcel in) {
            return new Chapter(in);
        }

        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };
}
