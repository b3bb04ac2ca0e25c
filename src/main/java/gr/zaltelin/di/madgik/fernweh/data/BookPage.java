/*
 * BookPage holds one page of a Book: a title, an image reference and a list of POI objects, and it
 * can be passed as a Parcel. The constructors that take an image turn the empty string into null,
 * so an empty image is stored as absent, but setImage stores its argument unchanged. The Parcel
 * order is title, then image, then the typed POI list, and the Parcel constructor reads it back in
 * that same order.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A single page of a {@link Book}.
 */
public class BookPage implements Parcelable {

    private String title;
    private String image;
    private List<POI> poiList;

    /**
     * The image must not be null because equals is called on it, and the POI list starts empty so
     * addPoi can be called at once.
     */
    public BookPage(String image) {
        if (image.equals("")) {
            this.image = null;
        } else {
            this.image = image;
        }
        this.poiList = new ArrayList<>();
    }

    /**
     * All fields stay null here, including poiList, so addPoi throws a NullPointerException until
     * setPoiList has given the page a list.
     */
    public BookPage() {
    }

    public BookPage(String title, String image, ArrayList<POI> list) {
        this.title = title;

        if (image.equals("")) {
            this.image = null;
        } else {
            this.image = image;
        }

        // A null list is replaced with an empty one, so the page always leaves this constructor
        // with a usable POI list.
        if (list != null) {
            this.poiList = list;
        } else {
            this.poiList = new ArrayList<>();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(String image) {
        // No conversion from empty to null happens here, so "" stays "" and is not treated as
        // absent.
        this.image = image;
    }

    public void setPoiList(List<POI> poiList) {
        this.poiList = poiList;
    }

    public void addPoi(POI poi) {
        // Adds to whichever list is current, which may be a list shared with the caller after
        // setPoiList.
        this.poiList.add(poi);
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public List<POI> getPoiList() {
        return poiList;
    }

    public BookPage(Parcel in) {
        this.title = in.readString();
        this.image = in.readString();
        this.poiList = new ArrayList<>();
        // POI entries are rebuilt through POI.CREATOR, the counterpart of writeTypedList in
        // writeToParcel.
        in.readTypedList(poiList, POI.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(title);
        out.writeString(image);
        out.writeTypedList(poiList);
    }

    /**
     * Parcel uses CREATOR to rebuild pages, for example when Book reads its page list with
     * readTypedList.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<BookPage> CREATOR
            = new Parcelable.Creator<BookPage>() {
        public BookPage createFromParcel(Parcel in) {
            return new BookPage(in);
        }

        public BookPage[] newArray(int size) {
            return new BookPage[size];
        }
    };

}
