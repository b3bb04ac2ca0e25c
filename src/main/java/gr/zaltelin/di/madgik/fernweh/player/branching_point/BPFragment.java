/*
 * Shows one branching point: a header prompt plus its choices, as a one-column list, a two-column
 * staggered grid or points on an image map, chosen by the template of the BranchingPoint parcelled
 * under ARG_BP. Every pick ends in broadcastSelectedBranch, a local broadcast with action
 * MESSAGE_FILTER and the id under MESSAGE_TAG; empty-space taps go to the OnTapListener. During
 * setup a GoOn branch marked for the navigation button is pulled out of the choices and exposed
 * through useNavButtonAsGoOn and getGoOnBranchId, which are set only once onCreateView has run.
 * start, restart, stop and moveToEnd drive the inherited media player with the point's audio.
 */
package gr.zaltelin.di.madgik.fernweh.player.branching_point;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.POI;
import gr.zaltelin.di.madgik.fernweh.helper.Util;
import gr.zaltelin.di.madgik.fernweh.player.ImageMapView;
import gr.zaltelin.di.madgik.fernweh.player.PageFragment;
import gr.zaltelin.di.madgik.fernweh.widgets.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment to show page's contents - Branching Point
 */
public class BPFragment extends PageFragment {

    // the fragment initialization argument
    public static final String ARG_BP = "bp";
    /**
     * Filled from the arguments in onCreateView; start and moveToEnd dereference it, so they
     * require a view created with a non-null branching point.
     */
    private BranchingPoint branchingPoint;
    private String TAG = getClass().getSimpleName();

    private View mRootView;
    private OnTapListener mOnTapListener;

    public static final String MESSAGE_FILTER = "BPFragment";
    public static final String MESSAGE_TAG = "choice";

    /**
     * Both are set during view setup when a GoOn branch has useNavButton; otherwise they keep
     * false and 0. If several branches qualify, the last one in list order wins because the loop
     * keeps overwriting.
     */
    private boolean useNavButtonAsGoOn;
    private int goOnBranchId;

    public interface OnTapListener {
        void onTap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        branchingPoint = args.getParcelable(ARG_BP);

        // Reset so a missing argument yields no view rather than the one from an earlier call.
        mRootView = null;

        if (branchingPoint == null) {
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.fragment_branching_point, container, false);

        AutoResizeTextView headerPrompt = (AutoResizeTextView) mRootView.findViewById(R.id.bp_header_prompt);
        String prompt = branchingPoint.getPrompt();
        // A null or empty prompt removes the header view from its parent entirely instead of
        // leaving a blank text view.
        if (prompt != null && !prompt.equals(""))
            headerPrompt.setText(branchingPoint.getPrompt());
        else {
            Log.w(TAG, "No prompt provided for a Branching Point");
            ViewGroup vg = (ViewGroup)headerPrompt.getParent();
            vg.removeView(headerPrompt);
        }

        // TEXT gets one column and IMAGES two; an unknown template logs and returns null, so the
        // fragment shows no view.
        switch (branchingPoint.getTemplate()) {
            case BranchingPoint.TEMPLATE_TEXT:
                setupRecyclerView(1);
                break;

            case BranchingPoint.TEMPLATE_IMAGES:
                setupRecyclerView(2);
                break;

            case BranchingPoint.TEMPLATE_IMAGE_MAP:
                setupImageMapView();
                break;

            default:
                Log.e(TAG, "Unknown branching point template: " + branchingPoint.getTemplate());
                return null;
        }

        return mRootView;
    }

    /**
     * Configures the list or grid: hides the image map, loads the optional header image, picks a
     * layout manager by column count, drops the nav-button GoOn branch from a copy of the branches
     * and attaches the adapter.
     */
    private void setupRecyclerView(final int columnsNumber) {

        // Hide the ImageMapView
        mRootView.findViewById(R.id.bp_choices_imagemapview).setVisibility(View.GONE);

        ImageView vImage = (ImageView) mRootView.findViewById(R.id.bp_header_image);
        if (branchingPoint.getImage() != null) {
            Glide.with(getContext()).load(branchingPoint.getImage()).signature(Util.getSignatureFromFilePath(branchingPoint.getImage())).into(vImage);
        }

        final RecyclerView choicesRecList = (RecyclerView) mRootView.findViewById(R.id.bp_choices_recyclerview);
        choicesRecList.setHasFixedSize(true);
        final StaggeredGridLayoutManager layoutManager;
        // Any count below 2 (the text template passes 1) uses a plain vertical list; 2 or more
        // uses a staggered grid with that many spans.
        if (columnsNumber < 2) {
            choicesRecList.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            layoutManager = new StaggeredGridLayoutManager(columnsNumber, StaggeredGridLayoutManager.VERTICAL);
            choicesRecList.setLayoutManager(layoutManager);

            // On every global layout pass the staggered grid recomputes which span each item
            // occupies, re-packing items after their sizes change.
            choicesRecList.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            layoutManager.invalidateSpanAssignments();
                        }
                    });
        }

        // Check if we have a goOn branch and if we should replace the next navButton with that branch
        List<Branch> branchList = new ArrayList<>(branchingPoint.getBranches());
        // The list above is a copy, so removing the GoOn branch below leaves the BranchingPoint's
        // own list unchanged.
        Branch goOnBranch = null;
        for (Branch branch : branchList) {
            if (branch.getType().equals(Branch.TYPE_GOON) && branch.isUseNavButton()){
                useNavButtonAsGoOn = true;
                goOnBranchId = branch.getId();
                goOnBranch = branch;
            }
        }
        if (goOnBranch!=null) {
            // If we are using the goOn branch, then remove it from the recyclerView
            branchList.remove(goOnBranch);
        }

        // Setup the RecyclerView
        BPChoicesAdapter bpChoicesAdapter = new BPChoicesAdapter(branchList, branchingPoint.getTemplate());
        // A selected branch is announced by id over a local broadcast rather than by a direct call
        // to the host.
        bpChoicesAdapter.setOnBranchSelectedListener(new BPChoicesAdapter.OnBranchSelectedListener() {
            @Override
            public void onBranchSelected(Branch branch) {

                broadcastSelectedBranch(branch.getId());
            }
        });

        choicesRecList.setAdapter(bpChoicesAdapter);

        // Only an ACTION_DOWN that lands on no child counts as an empty-area tap. Returning false
        // leaves the event to the RecyclerView, so scrolling and card clicks still work.
        choicesRecList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN && choicesRecList.findChildViewUnder(motionEvent.getX(), motionEvent.getY()) == null) {
                    if (mOnTapListener != null) {
                        mOnTapListener.onTap();
                    }
                }
                return false;
            }
        });

    }

    /**
     * Image-map counterpart of setupRecyclerView: hides the list, sets the map picture and turns
     * the branches into POIs.
     */
    private void setupImageMapView() {

        // Hide the RecyclerView
        mRootView.findViewById(R.id.bp_choices_recyclerview).setVisibility(View.GONE);

        final ImageMapView imageMapView = (ImageMapView) mRootView.findViewById(R.id.bp_choices_imagemapview);
        imageMapView.setImage(branchingPoint.getImage());
        imageMapView.setOnPoiSelectedListener(new ImageMapView.OnPoiSelectedListener() {
            @Override
            public void onPoiSelected(POI poi) {
                // The POI's own id is broadcast, in the same message format as list choices.
                broadcastSelectedBranch(poi.getId());
            }
        });

        List<POI> poiList = new ArrayList<>();
        List<Branch> branchList = new ArrayList<>(branchingPoint.getBranches());

        // Check if we have a goOn branch and if we should replace the next navButton with that branch
        Branch goOnBranch = null;
        // The nav-button GoOn branch is kept off the map. Every other branch with a POI
        // contributes it, after its visited flag is copied onto the POI.
        for (Branch branch : branchList) {
            if (branch.getType().equals(Branch.TYPE_GOON) && branch.isUseNavButton()){
                useNavButtonAsGoOn = true;
                goOnBranchId = branch.getId();
                goOnBranch = branch;
            }
            else {
                if(branch.getPoi()!=null) {
                    branch.getPoi().setVisited(branch.isVisited());
                    poiList.add(branch.getPoi());
                }
            }
        }
        if (goOnBranch!=null) {
            // If we are using the goOn branch, then remove it
            branchList.remove(goOnBranch);
        }

        // Add POIs to the Map
        imageMapView.setPoiList(poiList);
        // Taps on empty map area go to the same OnTapListener as empty-list taps.
        imageMapView.setOnEmptyAreaTapListener(new ImageMapView.OnEmptyAreaTapListener() {
            @Override
            public void onEmptyAreaTapped() {
                if (mOnTapListener != null) {
                    mOnTapListener.onTap();
                }
            }
        });
    }

    /**
     * Dims the whole page to 30% opacity and hands the root to Util.setViewAndChildrenDisabled;
     * requires that onCreateView produced a view.
     */
    public void disable() {
        mRootView.setAlpha(0.3f);
        Util.setViewAndChildrenDisabled(mRootView);
    }

    public boolean useNavButtonAsGoOn() {
        return useNavButtonAsGoOn;
    }

    public int getGoOnBranchId() {
        return goOnBranchId;
    }

    /**
     * Posts an Intent whose action is MESSAGE_FILTER, carrying the id as the int extra
     * MESSAGE_TAG. Receivers must register for that action with the same LocalBroadcastManager.
     */
    private void broadcastSelectedBranch(int branchId) {
        Intent intent = new Intent(MESSAGE_FILTER);
        intent.putExtra(MESSAGE_TAG, branchId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void setOnTapListener(OnTapListener listener) {
        this.mOnTapListener = listener;
    }

    /**
     * Loads the point's audio after the base start; getAudio never returns null, so a point
     * without audio still passes a string.
     */
    public void start() {
        super.start();
        mMediaPlayerService.setSource(branchingPoint.getAudio(), true);
    }

    /**
     * Resumes playback without setting a new source, and does nothing when no media player service
     * is set.
     */
    public void restart() {
        if (mMediaPlayerService != null) {
            mMediaPlayerService.play();
        }
    }

    public void stop() {
        super.stop();

        if (mMediaPlayerService != null) {
            mMediaPlayerService.stop();
        }
    }

    /**
     * Same source as start but with the flag false, set after the base class moves to the end.
     */
    public void moveToEnd() {
        super.moveToEnd();
        mMediaPlayerService.setSource(branchingPoint.getAudio(), false);

    }



}
