/*
 * Shows a map image with points of interest. Selecting a point fills the info box and plays that
 * point's audio, or removes the current source if it has none. Cancelling the selection also
 * removes the source, and tapping outside every point triggers onPageTap. The page's own audio
 * starts on start and is loaded without playing on moveToEnd. The page's autoproceed flag is set
 * to false when the view is built.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.util.Log;
import android.view.View;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.POI;
import gr.zaltelin.di.madgik.fernweh.data.Page;

import java.util.List;

public class PageFragmentExhibitBrowser extends PageFragment {

    private String TAG = getClass().getSimpleName();

    private Page mPage;

    @Override
    public void onCreateViewFinished(Page page, View view) {
        super.onCreateViewFinished(page, view);

        // Prevent automatically moving to next page
        page.setAutoproceed(false);

        mPage = page;

        // Setup the ImageMapView widget
        final ImageMapView imageMapView = view.findViewById(R.id.exhibit_browser_imagemapview);
        // If the layout lacks the map widget, nothing below is set up.
        if(imageMapView != null) {

            String map = page.getImage();

            if(map != null) {

                imageMapView.setImage(map);

                List<POI> poiList = page.getPoiList();

                // Without a point list the map is shown but no listeners are set, so taps reach
                // neither the info box, the audio nor onPageTap.
                if (poiList != null) {

                    imageMapView.setPoiList(poiList);

                    // Listen for whenever a poi is selected, to set the appropriate data
                    imageMapView.setOnPoiSelectedListener(new ImageMapView.OnPoiSelectedListener() {
                        @Override
                        public void onPoiSelected(POI poi) {

                            imageMapView.setInfoBox(poi, poi.getTitle(), poi.getText());

                            // A point with no audio calls removeSource instead of leaving the
                            // previous source set.
                            if (poi.getAudio() != null)
                                mMediaPlayerService.setSource(poi.getAudio(), true);
                            else
                                mMediaPlayerService.removeSource();
                        }
                    });

                    // Listen for when all selections have been canceled
                    imageMapView.setOnSelectionCanceled(new ImageMapView.OnSelectionCanceledListener() {
                        @Override
                        public void onSelectionCanceled() {
                            mMediaPlayerService.removeSource();
                        }
                    });

                    // Listen for when an area not belonging to a poi is tapped
                    imageMapView.setOnEmptyAreaTapListener(new ImageMapView.OnEmptyAreaTapListener() {
                        @Override
                        public void onEmptyAreaTapped() {
                            onPageTap();
                        }
                    });

                }
            } else {
                Log.w(TAG, "No image provided in page");
                imageMapView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void start() {
        super.start();
        // Plays the page-level audio; a later point selection replaces this source.
        mMediaPlayerService.setSource(mPage.getAudio(), true);
    }

    @Override
    public void restart() {
        // Calls play without setting a source again, so it acts on whichever source was set last,
        // possibly a point's audio.
        if (mMediaPlayerService != null)
            mMediaPlayerService.play();
    }

    @Override
    public void stop() {
        super.stop();
        if (mMediaPlayerService != null)
            mMediaPlayerService.stop();
    }

    @Override
    public void moveToEnd() {
        super.moveToEnd();
        // false loads the page audio without starting it, matching the non-autostart path of
        // prepare.
        mMediaPlayerService.setSource(mPage.getAudio(), false);
    }

}
