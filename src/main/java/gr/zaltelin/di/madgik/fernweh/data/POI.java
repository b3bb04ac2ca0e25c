/*
 * Describes a clickable region of an image as a polygon of integer pixel points, together with its
 * title, text, audio and a visited flag, and tests whether a touch point falls inside it. Points
 * are added one at a time with addAreaPoint in the order of the outline, and contains relies on
 * that order. The class is Parcelable so it can travel in intents and saved state.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of interest on an image: a polygon in image pixels with a title, text and audio.
 */
public class POI implements Parcelable {

    private int id;
    private String title;
    private String text;
    private String audio;
    private boolean visited;
    /**
     * Starts empty; with no points or a single point, contains always returns false.
     */
    private List<Point> areaPoints = new ArrayList<>();

    public POI(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public void addAreaPoint(int x, int y) {
        areaPoints.add(new Point(x, y));
    }

    public List<Point> getAreaPoints() {
        return areaPoints;
    }

    /**
     * Whether the image point (x, y) lies inside the polygon (even-odd rule).
     */
    public boolean contains(float x, float y) {
        boolean inside = false;
        int n = areaPoints.size();
        // Ray casting: j trails i by one, so each pass looks at the edge from point j to point i,
        // starting with the closing edge from the last point to the first, and each edge crossed
        // by a ray going right from (x, y) flips inside.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Point a = areaPoints.get(i);
            Point b = areaPoints.get(j);
            // The y test runs first, so the division only happens when a.y and b.y differ and
            // never divides by zero; the float cast keeps the x intercept from integer truncation.
            // Example: for the square (0,0),(10,0),(10,10),(0,10) and point (5,5), the edges at
            // x=0 and x=10 straddle y=5, only the intercept 10 lies right of 5, so there is one
            // flip and inside ends true.
            if ((a.y > y) != (b.y > y)
                    && x < (float) (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /*
     * PARCEL PART
     */

    public POI(Parcel in) {
        // Read in the order writeToParcel writes: id, the strings, visited, then the points.
        id = in.readInt();
        String[] data = new String[3];
        in.readStringArray(data);
        title = data[0];
        text = data[1];
        audio = data[2];
        visited = in.readByte() != 0;
        // Point is itself Parcelable, so the outline is rebuilt through Point.CREATOR in the order
        // it was written.
        areaPoints = in.createTypedArrayList(Point.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeStringArray(new String[]{title, text, audio});
        dest.writeByte((byte) (visited ? 1 : 0));
        dest.writeTypedList(areaPoints);
    }

    public static final Parcelable.Creator<POI> CREATOR = new Parcelable.Creator<POI>() {
        public POI createFromParcel(Parcel in) {
            return new POI(in);
        }

        public POI[] newArray(int size) {
            return new POI[size];
        }
    };
}
