/*
 * Builds a full-screen ImageMapView in code as the fragment's root, with no layout file. It loads
 * a bundled asset image, gives the view two hand-made polygon POIs, and wires selection to the
 * view's own info box.
 */
package gr.zaltelin.di.madgik.fernweh.test;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.zaltelin.di.madgik.fernweh.data.POI;
import gr.zaltelin.di.madgik.fernweh.player.ImageMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test screen: an ImageMapView over a bundled image with a few POIs; a selected POI shows its info box.
 */
public class ImageMapFragmentTest extends Fragment {

    public static ImageMapFragmentTest newInstance() {
        return new ImageMapFragmentTest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ImageMapView imageMapView = new ImageMapView(getContext());
        imageMapView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The asset prefix makes ImageMapView read the image from the app's assets rather than the
        // file system.
        imageMapView.setImage("file:///android_asset/theseus.jpg");

        List<POI> poiList = new ArrayList<>();
        // Area points are in pixels of the source image, and the view scales them along with the
        // image. The points follow the outline in order, here the square's corners from its
        // top-left.
        POI square = new POI(1);
        square.addAreaPoint(60, 60);
        square.addAreaPoint(200, 60);
        square.addAreaPoint(200, 180);
        square.addAreaPoint(60, 180);
        square.setTitle("A square");
        square.setText("A plain rectangular area in the top left.");
        POI triangle = new POI(2);
        triangle.addAreaPoint(340, 180);
        triangle.addAreaPoint(440, 320);
        triangle.addAreaPoint(260, 320);
        triangle.setTitle("A triangle");
        triangle.setText("Any polygon can be a point of interest.");
        poiList.add(square);
        poiList.add(triangle);
        imageMapView.setPoiList(poiList);

        imageMapView.setOnPoiSelectedListener(new ImageMapView.OnPoiSelectedListener() {
            @Override
            public void onPoiSelected(POI poi) {
                // Only selection is handled here. Tapping the selected POI again hides the box
                // inside the view, and taps on empty areas do nothing.
                imageMapView.setInfoBox(poi, poi.getTitle(), poi.getText());
            }
        });
        return imageMapView;
    }
}
