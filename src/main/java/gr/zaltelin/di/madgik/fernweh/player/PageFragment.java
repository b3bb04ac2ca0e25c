/*
 * Shows one page of a presentation: onCreateView picks a layout from the page's template, puts it
 * inside a wrapper layout and hands it to a subclass hook. prepare() binds to MediaPlayerService.
 * Once the service is connected, the fragment listens for the service's local broadcasts and runs
 * either start() or moveToEnd(). Media messages reach the onMedia hooks only while the page is
 * active, which start and moveToEnd set and stop clears. Subclasses report back by sending local
 * broadcasts with broadcastMessage.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Page;

/**
 * Base class for all Fragments used to visualize a page.
 * Subclasses must:
 *  - Override method restart() to implement any custom behaviour for handling repeat presses of the play button.
 *  - Override method movingToNextPage() to prepare for possible removal of the View.
 */
public abstract class PageFragment extends Fragment {

    /**
     * Argument key under which the Page parcelable is stored; onCreateView reads it from the
     * fragment arguments.
     */
    public static final String ARG_PAGE = "page";

    /**
     * Action of every intent sent by broadcastMessage; the MESSAGE_TAG extra carries one of the
     * MESSAGE_ values below, and MESSAGE_DATA_TAG carries optional text.
     */
    public static final String MESSAGE_FILTER = "PageFragment";
    public static final String MESSAGE_TAG = "message";
    public static final String MESSAGE_COMPLETED = "completed";
    public static final String MESSAGE_ENABLE_NEXT = "enable_next";
    public static final String MESSAGE_DISABLE_NEXT = "disable_next";
    public static final String MESSAGE_DATA_TAG = "data";

    /**
     * Set when the binding connects and set to null on disconnect; subclasses use it to play the
     * page's audio.
     */
    protected MediaPlayerService mMediaPlayerService;
    protected int mCurrentOrientation;
    protected PageWrapperLayout mWrapperLayout;

    private String TAG = getClass().getSimpleName();
    private Page mPage;
    private boolean mAutoStart;
    /**
     * Tells prepare whether to bind first or act at once, and tells onDestroyView whether
     * unbindService is needed.
     */
    protected boolean mBound = false;
    /**
     * Gates the media receiver: broadcasts from the service are dropped unless start or moveToEnd
     * has run since the last stop.
     */
    protected boolean active = false;
    protected OnTapListener mOnTapListener;

    public interface OnTapListener {
        void onTap();
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // The receiver is registered only here, so the page gets no media messages before the
        // binding completes. The start-or-end choice uses the autostart flag that prepare stored
        // before binding.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the MediaPlayerService instance
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
            mMediaPlayerService = binder.getService();
            mBound = true;

            // The action must equal the one the service broadcasts with, or no onMedia hook is
            // ever called.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMediaMessageReceiver,
                    new IntentFilter("MediaPlayerService"));

            if (mAutoStart)
                start();
            else
                moveToEnd();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mMediaPlayerService = null;
            mBound = false;
        }
    };

    private BroadcastReceiver mMediaMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore media messages while the page is inactive
            if (!active)
                return;

            // Maps the service's status text to a hook; any other value falls through and is
            // ignored.
            String message = intent.getStringExtra("message");

            switch (message) {
                case "loading":
                    onMediaLoading();
                    break;
                case "error":
                    onMediaError();
                    break;
                case "ready":
                    onMediaReady();
                    break;
                case "playing":
                    onMediaPlaying();
                    break;
                case "paused":
                    onMediaPaused();
                    break;
                case "completed":
                    onMediaCompleted();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Chooses the inner layout from the page template. For example, template "simple" with no
     * dominant element and both image and text set gives the both-dominant layout, while image
     * alone gives the single-dominant one. Returns the wrapper, not the inner view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The page data passed to newly instantiated fragment
        mPage = getArguments().getParcelable(ARG_PAGE);

        // Inflate the layout
        View wrapper =  inflater.inflate(R.layout.fragment_presentation_wrapper, container, false);

        mWrapperLayout = wrapper.findViewById(R.id.fragment_presentation_wrapper_layout);

        mCurrentOrientation = this.getResources().getConfiguration().orientation;

        View view;

        // With no page, the null layout is inflated against the container and onCreateViewFinished
        // is not called.
        if(mPage != null) {
            switch (mPage.getTemplate()) {
                case "video":
                    view = inflater.inflate(R.layout.fragment_presentation_video, mWrapperLayout, false);
                    break;
                case "conversation":
                    view = inflater.inflate(R.layout.fragment_presentation_conversation, mWrapperLayout, false);
                    break;
                case "map":
                    view = inflater.inflate(R.layout.fragment_presentation_exhibit_browser, mWrapperLayout, false);
                    break;
                case "question":
                    view = inflater.inflate(R.layout.fragment_presentation_question, mWrapperLayout, false);
                    break;
                case "book":
                    view = inflater.inflate(R.layout.fragment_presentation_book, mWrapperLayout, false);
                    break;
                case "nfcReader":
                    view = inflater.inflate(R.layout.fragment_presentation_nfc, mWrapperLayout, false);
                    break;
                case "quiz":
                    view = inflater.inflate(R.layout.fragment_presentation_quiz, mWrapperLayout, false);
                    break;
                case "simple":
                    // "both" forces the two-part layout and "image" or "text" force the single
                    // one. Any other value falls back to checking which of image and text are
                    // present.
                    if(mPage.getDominantElement() != null) {
                        switch (mPage.getDominantElement()) {
                            case "both":
                                view = inflater.inflate(R.layout.fragment_presentation_simple_both_dominant, mWrapperLayout, false);
                                break;
                            case "image":
                            case "text":
                                view = inflater.inflate(R.layout.fragment_presentation_simple_single_dominant, mWrapperLayout, false);
                                break;
                            default:
                                if (mPage.getImage() != null && mPage.getText() != null)
                                    view = inflater.inflate(R.layout.fragment_presentation_simple_both_dominant, mWrapperLayout, false);
                                else
                                    view = inflater.inflate(R.layout.fragment_presentation_simple_single_dominant, mWrapperLayout, false);
                                break;
                        }
                    } else {
                        if (mPage.getImage() != null && mPage.getText() != null) {
                            view = inflater.inflate(R.layout.fragment_presentation_simple_both_dominant, mWrapperLayout, false);
                        } else {
                            view = inflater.inflate(R.layout.fragment_presentation_simple_single_dominant, mWrapperLayout, false);
                        }
                    }
                    break;
                // Unknown templates show the null layout, but the subclass hook still runs with
                // the page.
                default:
                    view = inflater.inflate(R.layout.fragment_presentation_null, mWrapperLayout, false);
                    break;
            }

            onCreateViewFinished(mPage, view);
        } else {
            view = inflater.inflate(R.layout.fragment_presentation_null, container, false);
        }

        // The inner view was inflated without being attached, so it is added to the wrapper here.
        mWrapperLayout.addView(view);

        return wrapper;
    }



    /**
     * Unbinds only if bound and resets the flag, so a later prepare would bind again. It then
     * stops media broadcasts from reaching this fragment.
     */
    @Override
    public void onDestroyView (){
        super.onDestroyView();
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
        }

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMediaMessageReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Compares against the orientation recorded in onCreateView, so only a real rotation calls
        // onScreenRotated; other configuration changes are ignored.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;
            onScreenRotated();
        }
    }


    /**
     * Hook for subclasses to fill the inflated page view; it is called before the view is added to
     * the wrapper and only when the page is non-null.
     */
    protected void onCreateViewFinished(Page page, View view) {

    }



    protected void onMediaLoading() {

    }

    protected void onMediaError() {

    }

    protected void onMediaReady() {

    }

    protected void onMediaPlaying() {

    }

    protected void onMediaPaused() {

    }

    /**
     * Default completion just tells listeners that the page is done; subclasses overriding it
     * decide themselves when to send MESSAGE_COMPLETED.
     */
    protected void onMediaCompleted() {
        broadcastMessage(MESSAGE_COMPLETED);
    }

    protected void onScreenRotated() {

    }



    /**
     * On the first call, binding is asynchronous, so start or moveToEnd runs later from
     * onServiceConnected. While already bound, the chosen method runs immediately.
     */
    public void prepare(boolean autostart) {

        mAutoStart = autostart;


        if (!mBound) {
            // Bind to MediaPlayerService
            Intent service = new Intent(getActivity(), MediaPlayerService.class);
            getActivity().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            if (mAutoStart)
                start();
            else
                moveToEnd();
        }
    }

    /**
     * Only marks the page active; subclasses call super first and then begin playback.
     */
    public void start() {
        active = true;
    }

    public abstract void restart();

    public void stop() {
        active = false;
    }

    /**
     * Also marks the page active, so a page shown in its finished state still reacts to media
     * messages.
     */
    protected void moveToEnd() {
        active = true;
    }

    public Page getPage() {
        return mPage;
    }

    public void movingToNextPage() {

    }

    protected void broadcastMessage(String message) {
        broadcastMessage(message, null);
    }

    /**
     * The data extra is added only when data is non-null.
     */
    protected void broadcastMessage(String message, String data)
    {
        Intent intent = new Intent(MESSAGE_FILTER);
        intent.putExtra(MESSAGE_TAG, message);

        if (data != null)
            intent.putExtra(MESSAGE_DATA_TAG, data);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Does nothing when no listener has been set.
     */
    protected void onPageTap() {
        if (mOnTapListener != null)
            mOnTapListener.onTap();
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        mOnTapListener = onTapListener;
    }
}
