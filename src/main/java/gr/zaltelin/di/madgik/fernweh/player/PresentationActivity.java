/*
 * Runs a story presentation. It reads the story passed in the launching intent, can first require
 * a ticket scan, and builds a page manager off the main thread. Its pages are shown in a swipeable
 * pager with play/pause, previous and next controls and a chapter drawer. Playback and page events
 * arrive as local broadcasts from a bound media player service and from page and branching-point
 * fragments, and the activity turns them into button states, auto-advance and branch loading. Each
 * page change records times, titles, choices and user input into a Session that is saved as it
 * goes and handed to a background upload worker on exit. The first page is only set up once the
 * service binds.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.SessionLoginActivity;
import gr.zaltelin.di.madgik.fernweh.SessionUploadingWorker;
import gr.zaltelin.di.madgik.fernweh.data.Chapter;
import gr.zaltelin.di.madgik.fernweh.data.Story;
import gr.zaltelin.di.madgik.fernweh.data.catal.Session;
import gr.zaltelin.di.madgik.fernweh.data.catal.SessionPage;
import gr.zaltelin.di.madgik.fernweh.data.catal.SessionUser;
import gr.zaltelin.di.madgik.fernweh.data.catal.SessionUserInput;
import gr.zaltelin.di.madgik.fernweh.helper.AlertDialogFragment;
import gr.zaltelin.di.madgik.fernweh.helper.Util;
import gr.zaltelin.di.madgik.fernweh.player.branching_point.BPFragment;
import gr.zaltelin.di.madgik.fernweh.test.NFCReaderActivity;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own drawer listener; each drawer item's id is the pager position of the page it
 * leads to.
 */
public class PresentationActivity extends NFCReaderActivity implements NavigationView.OnNavigationItemSelectedListener {

    private final String TAG = this.getClass().getSimpleName();

    private Toolbar mToolbar;
    private NavigationView mNavigationView;
    private LinearLayout mContentProgressIndicator;
    private ScrollableViewPager mViewPager;
    private ImageButton mButtonPlayPause, mButtonNext, mButtonPrevious;
    private LinearLayout mControlsLinearLayout;

    /**
     * Global variables
     */
    private Story mStory;
    /**
     * Stays null when story.json could not be read; every use below checks for null, so the
     * presentation still runs but records nothing.
     */
    private Session mSession;
    /**
     * Metadata for the page on screen. It is filled in by onPageSelected and appended to the
     * session when the next page is selected or the end button is pressed. It is null until the
     * first selection, which is why the first call skips saving.
     */
    private SessionPage mSessionPage;
    private PageManager mPageManager;
    private PresentationPagerAdapter mPresentationPagerAdapter;
    /**
     * Last orientation acted on; onConfigurationChanged compares against it so that only a real
     * change re-lays out the screen.
     */
    private int mCurrentOrientation;
    /**
     * mPlaying and mEnded mirror the last playback message and decide what a play/pause tap does:
     * restart when ended, pause when playing, otherwise resume. mAutoProceed is true only while a
     * page is seen for the first time.
     */
    private boolean mPlaying = false, mEnded = false, mAutoProceed = true;
    /**
     * Positions the user has moved past. A page found here is treated as a revisit: it has no
     * autoplay and no auto-advance, its branching point is disabled, and it shows a replay icon.
     */
    private ArrayList<Integer> mVisitedPages = new ArrayList<>();
    private MediaPlayerService mMediaPlayerService;
    private boolean mBound = false;
    /**
     * A drawer entry is added only when a newly visited page's chapter title differs from this
     * one, so consecutive pages of one chapter share a single entry.
     */
    private String currentChapterTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_presentation);

        // Starting orientation, used by later layout decisions until a configuration change
        // replaces it.
        mCurrentOrientation = getResources().getConfiguration().orientation;

        // Setup toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title stays blank until onPageSelected sets it to the page title.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

        // Load arguments
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The story parcelable is required; the extras are read without a null check.
        mStory = extras.getParcelable("story");

        // Initialize header
        mContentProgressIndicator = (LinearLayout) findViewById(R.id.linearLayoutHeaderProgress);

        // Initialize content
        mViewPager = (ScrollableViewPager) findViewById(R.id.persentation_viewpager);

        // Initialize content controls
        mControlsLinearLayout = (LinearLayout) findViewById(R.id.linearLayout_presentation_controls);

        // Initialize Session Object
        try {
            // The session is tied to the story's organization and id and seeded with the text of
            // story.json from the story's local folder. On IOException mSession is left null.
            mSession = new Session(
                    mStory.getOrganization(),
                    mStory.getId(),
                    Util.loadJSONFromFile(mStory.getLocalFolder() + "/story.json"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without a ticket scan the page manager loads at once.
        if (mStory.isTicketScanRequired()) {
            // The login result comes back in onActivityResult, which starts loading pages only on
            // RESULT_OK and otherwise finishes the activity.
            startActivityForResult(new Intent(this, SessionLoginActivity.class), SessionLoginActivity.REQUEST_CODE);
        } else {
            // Initialize task that loads Page Manager
            new LoadPageManagerTask().execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SessionLoginActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The login screen returns the scanned users as a JSON array. Gson reads it
                // through a TypeToken so that the generic List<SessionUser> type survives erasure.
                String userListString = data.getExtras().getString("user_list");
                Type listType = new TypeToken<List<SessionUser>>() {}.getType();
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                if (mSession != null) {
                    mSession.users = gson.fromJson(userListString, listType);
                    // Users are saved before any page is shown, so they are on disk even if the
                    // presentation is abandoned early.
                    mSession.save(PresentationActivity.this);
                }
                // Pages load after a successful scan whether or not a session exists.
                new LoadPageManagerTask().execute();
            } else {
                finish();
            }
        }
    }

    private void onPageManagerLoaded() {

        // A null manager (story missing or without an id) and an empty manager both end in a
        // non-cancelable dialog whose OK button finishes the activity.
        if (mPageManager != null && mPageManager.getCount() > 0) {

            // Initialize ViewPager Adapter
            mPresentationPagerAdapter = new PresentationPagerAdapter(
                    getSupportFragmentManager(), mPageManager);

            // Set page adapter and add page manager
            mViewPager.setAdapter(mPresentationPagerAdapter);
            // The listener is attached now, but the pager does not report its initial page. Page 0
            // is set up later from onServiceConnected.
            mViewPager.addOnPageChangeListener(mPageChangeListener);

            // init services
            startServices();

            // Build GUI
            buildGUI();

        } else {

            Log.e(TAG, "No pages available in Page Manager");

            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
            builder.setMessage(R.string.dialog_story_empty_error_message)
                    .setTitle(R.string.dialog_story_empty_error_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

            builder.show();
        }

    }

    private void startServices() {
        // bind media player service
        Intent intent = new Intent(this, MediaPlayerService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives
        // asynchronously in mConnection.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // register media message receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mMediaMessageReceiver, new IntentFilter("MediaPlayerService"));
        // register branching point selection message receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mBPChoiceMessageReceiver, new IntentFilter("BPFragment"));
        // register page fragment message receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mPageFragmentMessageReceiver, new IntentFilter("PageFragment"));
    }

    private void buildGUI() {

        // Play/Pause Button
        mButtonPlayPause = (ImageButton) findViewById(R.id.button_play_pause);
        // Any tap cancels a pending auto-advance and restarts the 4-second auto-hide countdown
        // before acting on the playback state.
        mButtonPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAutoProceedTimer.cancel();
                mHideControlsAndToolbarTimer.cancel();
                mHideControlsAndToolbarTimer.start();
                // mEnded is tested first, so on a finished page the button replays instead of
                // resuming.
                if (mEnded) {
                    restartPage();
                } else if (mPlaying) {
                    pausePage();
                } else {
                    resumePage();
                }
            }
        });

        // Next Button
        mButtonNext = (ImageButton) findViewById(R.id.button_next);
        mButtonNext.setOnClickListener(mNextButtonClickListener);

        // Previous Button
        mButtonPrevious = (ImageButton) findViewById(R.id.button_previous);
        mButtonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToPreviousPage();
            }
        });

        // Drawer navigation menu
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.presentation_drawer_layout);
        // Binds the drawer's open/close to the toolbar's navigation icon; syncState makes the icon
        // match the drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        mDrawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Side menu
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Set side menu's Header Background image and title
        RelativeLayout navigationViewHeader = (RelativeLayout)mNavigationView.getHeaderView(0);
        if (navigationViewHeader != null) {
            ImageView navigationViewHeaderBackgroundImage = (ImageView)navigationViewHeader
                    .findViewById(R.id.nav_header_presentation_background_image);
            if (navigationViewHeaderBackgroundImage != null) {
                // Glide loads the story cover into the drawer header, falls back to the large
                // placeholder on error, and keys its cache on a signature that Util derives from
                // the image path.
                Glide.with(this)
                        .load(mStory.getImage())
                        .error(R.drawable.placeholder_large)
                        .signature(Util.getSignatureFromFilePath(mStory.getImage()))
                        .into(navigationViewHeaderBackgroundImage);
            } else {
                Log.e(TAG, "Could not retrieve navigation view's header background image from the layout");
            }
            TextView navigationViewHeaderStoryTitle = (TextView)navigationViewHeader
                    .findViewById(R.id.nav_header_presentation_story_title);
            if (navigationViewHeaderStoryTitle != null) {
                navigationViewHeaderStoryTitle.setText(mStory.getTitle());
            } else {
                Log.e(TAG, "Could not retrieve navigation view's header title from the layout");
            }
        } else {
            Log.e(TAG, "Could not retrieve navigation view's header from the layout");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only on an actual change. Landscape hides the bars and lets the pager run under the
        // controls; portrait shows the bars without an auto-hide countdown and pulls the pager
        // back above the controls.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;
            if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                hideControlsAndToolbar();
                expandContentBehindControls();
            } else if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                showControlsAndToolbar(false);
                contractContentOverControls();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timers are cancelled so their callbacks cannot move pages or hide views after the
        // activity is gone; the service is unbound only if the binding completed.
        mAutoProceedTimer.cancel();
        mHideControlsAndToolbarTimer.cancel();
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        // unregister all broadcast receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMediaMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBPChoiceMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPageFragmentMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.presentation_drawer_layout);
        // Back first closes an open drawer. Otherwise it pauses playback and asks for
        // confirmation.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            pausePage();
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
            builder.setTitle(R.string.dialog_exiting_presentation_activity_title)
                    .setMessage(R.string.dialog_exiting_presentation_activity_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_exiting_presentation_activity_exit_btn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The upload is enqueued before the default back handling
                                    // finishes the activity.
                                    startSessionUploadingWorker();
                                    PresentationActivity.super.onBackPressed();
                                }
                            })
                    .setNegativeButton(R.string.dialog_exiting_presentation_activity_abort_btn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling resumes the playback that was paused when the
                                    // dialog opened.
                                    resumePage();
                                    dialog.dismiss();
                                }
                            });
            builder.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_presentation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        moveToPage(item.getItemId());
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.presentation_drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * All per-page bookkeeping happens here, including saving the page being left, resetting the
     * controls, branching-point handling, the end-of-story check and preparing playback.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // cancel auto proceed timer
            mAutoProceedTimer.cancel();
        }

        @Override
        public void onPageSelected(int position) {

            // If there is an active fragment for the previous page and it provides input,
            // then get it and save it to the session.
            Fragment previousFragment = mPresentationPagerAdapter.getFragment(mViewPager.getCurrentItem()-1);
            if (previousFragment instanceof SessionInputProvider) {
                SessionInputProvider sessionInputProvider = (SessionInputProvider) previousFragment;
                if (!sessionInputProvider.hasProvidedInput()) {
                    SessionUserInput sessionUserInput = sessionInputProvider.getSessionInput();
                    if (sessionUserInput != null) {
                        if (mSession != null) {
                            mSession.inputs.add(sessionUserInput);
                            mSession.save(PresentationActivity.this);
                        } else {
                            Log.e(TAG,"Could not save input data. No Session available");
                        }
                    }
                }
            }

            // Save page metadata on the current Session
            if(mSession !=null && mSessionPage !=null) {
                mSessionPage.time_finished = String.valueOf(new Date().getTime());
                mSession.pages.add(mSessionPage);
                mSession.save(PresentationActivity.this);
            }

            // Reset page metadata holder
            mSessionPage = new SessionPage();

            // check if previous page is visited
            if(!mVisitedPages.contains(position-1)) {
                // add previous page to visited pages
                mVisitedPages.add(position-1);
            }

            // reset controls
            showPlayPauseButton();
            showPreviousButton();
            showNextButton();
            enableNextButton();
            mButtonNext.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_forward_black_36dp));
            mButtonNext.setOnClickListener(mNextButtonClickListener);
            // Clearing the go-on listener makes the next button move one page unless a branching
            // point below installs a new one.
            mGOnListener = null;

            // Portrait keeps the toolbar and controls visible. Landscape starts the 4-second hide
            // countdown and lets the content fill the screen.
            if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                showControlsAndToolbar(false);
                contractContentOverControls();
            } else {
                mHideControlsAndToolbarTimer.start();
                expandContentBehindControls();
            }

            // get selected page's title
            final String pageTitle = mPresentationPagerAdapter.getPageTitle(position).toString();

            // Save page metadata on the local Session Page object
            mSessionPage.id = mPresentationPagerAdapter.getPageId(position);
            mSessionPage.title = pageTitle;

            // check if it is a Branching Point page
            if (mPageManager.isBranchingPoint(position)) {

                mSessionPage.is_branching_point = true;

                mButtonPlayPause.setVisibility(View.INVISIBLE);

                final BPFragment bpFragment = (BPFragment) mPresentationPagerAdapter.getFragment(position);

                if (mVisitedPages.contains(position)) {

                    bpFragment.disable();

                    // Hide play pause button
                    hidePlayPauseButton();

                } else if (bpFragment.useNavButtonAsGoOn()) {

                    // The click runs BPSelectionTask, which records the branch, loads its pages
                    // and then advances.
                    mGOnListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // make branch selection
                            new BPSelectionTask().execute(bpFragment.getGoOnBranchId());
                        }
                    };

                } else {
                    // disable next
                    disableNextButton();
                }

            } else {

                mSessionPage.is_branching_point = false;

                // load proceeding pages if necessary
                if (mPageManager.isTheLastPage(position)) {
                    mPageManager.loadNextPage();
                }

                // Example: with 5 pages, position 4 is the end, so the next button becomes a done
                // button that runs the end listener, and the session's ending data is saved at
                // once.
                if (position >= mPresentationPagerAdapter.getCount() - 1) {
                    mButtonNext.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_done_black_36dp));
                    mButtonNext.setOnClickListener(mEndButtonClickListener);
                    // store ending metadata on Session
                    if (mSession != null) {
                        mSession.close();
                        mSession.save(PresentationActivity.this);
                    }
                }

            }

            // hide previous button on the first page
            if (position <= 0) {
                hidePreviousButton();
            }

            // Every page in the pager's off-screen window is stopped before the selected one is
            // prepared, so only the selected page plays.
            stopOtherPages();

            mToolbar.setTitle(pageTitle);

            // On a first visit a chapter drawer entry may be added, and the page autoplays and may
            // auto-advance. On a revisit it is prepared without autoplay and never auto-advances.
            if (!mVisitedPages.contains(position)) {

                Chapter pageChapter = mPageManager.getItem(position).getChapter();
                if (pageChapter != null) {
                    String chapterTitle = pageChapter.getTitle();
                    if (!currentChapterTitle.equals(chapterTitle)) {
                        currentChapterTitle = chapterTitle;
                        // The entry uses group 0, with item id and order both set to the position,
                        // so entries stay in page order and lead back to that page.
                        mNavigationView.getMenu().add(0, position, position, chapterTitle);
                    }
                }
                mAutoProceed = true;
                preparePage(true);
            } else {
                mAutoProceed = false;
                preparePage(false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to MediaPlayerService, cast the IBinder and get the MediaPlayerService instance
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
            // The cast relies on the service returning its MediaPlayerBinder from onBind.
            mMediaPlayerService = binder.getService();
            mBound = true;
            // set up the first page now that the media player service is available
            mPageChangeListener.onPageSelected(0);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // With the service gone, pausePage and resumePage become no-ops through their null
            // checks.
            mMediaPlayerService = null;
            mBound = false;
        }
    };

    /**
     * Mirrors the media player service's state in the play/pause button and the mPlaying/mEnded
     * flags.
     */
    private BroadcastReceiver mMediaMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            switch (message) {

                // While media loads, the button is shown dimmed to 30% and disabled so it cannot
                // be tapped.
                case "loading":

                    mButtonPlayPause.setEnabled(false);
                    mButtonPlayPause.setAlpha(0.3f);
                    mButtonPlayPause.setVisibility(View.VISIBLE);

                    mPlaying = false;
                    mEnded = false;

                    break;
                case "ready":

                    // A revisited page gets the replay icon and mEnded set, so a tap restarts it
                    // instead of resuming.
                    if (mVisitedPages.contains(mViewPager.getCurrentItem())) {
                        mButtonPlayPause.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_replay_black_48dp));
                        mPlaying = false;
                        mEnded = true;
                    } else {
                        mPlaying = false;
                        mEnded = false;
                    }

                    mButtonPlayPause.setVisibility(View.VISIBLE);
                    mButtonPlayPause.setEnabled(true);
                    mButtonPlayPause.setAlpha(1.0f);

                    break;
                case "playing":

                    mButtonPlayPause.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_pause_black_48dp));

                    mPlaying = true;
                    mEnded = false;

                    // Playback has begun, so a pending auto-advance from an earlier completion
                    // must not fire.
                    mAutoProceedTimer.cancel();

                    break;
                case "paused":

                    mButtonPlayPause.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_play_arrow_black_48dp));

                    mPlaying = false;
                    mEnded = false;

                    break;
                case "error":

                    // On error the play/pause button is hidden and both flags cleared, leaving
                    // navigation as the only way on.
                    mButtonPlayPause.setVisibility(View.INVISIBLE);

                    mPlaying = false;
                    mEnded = false;

                    break;
            }
        }
    };

    /**
     * Handles page fragment events: completion, enabling or disabling the next button, and NFC
     * checks.
     */
    private BroadcastReceiver mPageFragmentMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String extraData = "";
            if (intent.hasExtra("data")) {
                extraData = intent.getStringExtra("data");
            }
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            switch (message) {

                // Completion switches the button to replay and marks the page ended so a tap
                // restarts it.
                case "completed":

                    mButtonPlayPause.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_replay_black_48dp));
                    mButtonPlayPause.setVisibility(View.VISIBLE);
                    mButtonPlayPause.setEnabled(true);
                    mButtonPlayPause.setAlpha(1.0f);

                    mPlaying = false;
                    mEnded = true;

                    // Auto-advance needs both the page's own autoproceed flag and a first visit.
                    // Otherwise the controls are shown so the user can move on.
                    if (mPageManager.getItem(mViewPager.getCurrentItem()).isAutoproceed() && mAutoProceed) {
                        mAutoProceedTimer.start();
                    } else {
                        showControlsAndToolbar(false);
                    }

                    break;
                case "enable_next":

                    enableNextButton();

                    break;
                case "disable_next":

                    disableNextButton();

                    break;
                case "check_nfc_availability":

                    // checkNfcAvailability is inherited from NFCReaderActivity.
                    checkNfcAvailability();

                    break;
            }
        }
    };

    /**
     * One-shot 4-second countdown; the tick interval equals the duration, so only onFinish
     * matters.
     */
    private CountDownTimer mHideControlsAndToolbarTimer = new CountDownTimer(4000, 4000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Hides the bars only in landscape and only while the page has not ended, so the
            // replay and next buttons stay reachable after completion.
            if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE && !mEnded) {
                hideControlsAndToolbar();
            }
        }
    };

    /**
     * With a zero duration, start() calls onFinish at once, so auto-advance happens as soon as a
     * page completes; cancel() before then has nothing to stop.
     */
    private CountDownTimer mAutoProceedTimer = new CountDownTimer(0, 0) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            moveToNextPage();
        }
    };

    private BroadcastReceiver mBPChoiceMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing choice arrives as -1 and is passed to the page manager unchanged.
            int choiceBranchId = intent.getIntExtra("choice", -1);
            new BPSelectionTask().execute(choiceBranchId);
        }
    };

    /**
     * Set only on a branching point that uses the next button as its go-on action, and cleared on
     * every page selection.
     */
    private View.OnClickListener mGOnListener;

    /**
     * Loads the Page Manager in the background.
     */
    private class LoadPageManagerTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the main thread: the progress header is shown and the pager hidden while the
         * manager loads.
         */
        @Override
        protected void onPreExecute() {
            // Show the header progress
            mContentProgressIndicator.setVisibility(View.VISIBLE);
            // Hide the main content
            mViewPager.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Initialize Page Manager
            if (mStory != null && mStory.getId() != null) {
                // The page manager is built off the main thread from the story's local folder. It
                // stays null when the story or its id is missing, which onPageManagerLoaded
                // reports as an empty story.
                mPageManager = new PageManager(PresentationActivity.this, mStory.getLocalFolder());
            } else {
                Log.e(TAG, "Story is null or has no id");
            }

            return null;
        }

        /**
         * Back on the main thread: the adapter is set up or the error dialog shown, then the
         * progress header is swapped for the pager.
         */
        @Override
        protected void onPostExecute(Void result) {
            onPageManagerLoaded();

            // Hide the header progress
            mContentProgressIndicator.setVisibility(View.INVISIBLE);

            // Show the main content
            mViewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the chosen branch on the current session page and loads that branch's pages in the
     * background, then moves to the next page on the main thread. Loading must finish first, or
     * there is no next page to move to.
     */
    private class BPSelectionTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... integers) {
            // Only the first argument is used; callers pass exactly one branch id.
            int choiceBranchId = integers[0];
            // Save choice on the current Session Page
            if(mSessionPage !=null) {
                mSessionPage.choice_made = choiceBranchId;
            }
            // Load the pages of the chosen branch
            mPageManager.loadNextPage(choiceBranchId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Move to the next page
            moveToNextPage();
        }

    }

    private void stopOtherPages() {
        // Example: current page 3 with an off-screen limit of 1 stops pages 2, 3 and 4. Positions
        // outside the pager are only passed to getFragment, and anything that is not a
        // PageFragment is skipped.
        int offScreenLimit = mViewPager.getOffscreenPageLimit();
        int currentPosition = mViewPager.getCurrentItem();
        for (int i = currentPosition-offScreenLimit; i <= currentPosition+offScreenLimit; i++) {
            Fragment fragment = mPresentationPagerAdapter.getFragment(i);
            if (fragment instanceof PageFragment) {
                ((PageFragment)fragment).stop();
            }
        }
    }

    /**
     * Prepares the current PageFragment, with or without autoplay, and on both page and
     * branching-point fragments installs a tap listener that toggles the bars in landscape only.
     */
    private void preparePage(boolean autoPlay) {
        // get current fragment
        Fragment currentFragment = mPresentationPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (currentFragment instanceof PageFragment) {
            PageFragment pageFragment = (PageFragment)currentFragment;
            pageFragment.prepare(autoPlay);
            pageFragment.setOnTapListener(new PageFragment.OnTapListener() {
                @Override
                public void onTap() {
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        toggleControlsAndToolbar();
                    }
                }
            });
        }
        if (currentFragment instanceof BPFragment) {
            ((BPFragment)currentFragment).setOnTapListener(new BPFragment.OnTapListener() {
                @Override
                public void onTap() {
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        toggleControlsAndToolbar();
                    }
                }
            });
        }
    }

    /**
     * Only PageFragments can restart; a branching point ignores the replay tap.
     */
    private void restartPage() {
        // get current fragment
        Fragment currentFragment = mPresentationPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (currentFragment instanceof PageFragment) {
            ((PageFragment)currentFragment).restart();
        }
    }

    private void pausePage() {
        // the media player service may not be bound yet while the pages are loading
        if (mMediaPlayerService != null) {
            mMediaPlayerService.pause();
        }
    }

    private void resumePage() {
        // Does nothing until the service is bound.
        if (mMediaPlayerService != null) {
            mMediaPlayerService.play();
        }
    }

    private void hideToolbar() {
        // GONE rather than INVISIBLE, so the toolbar gives up its space.
        mToolbar.setVisibility(View.GONE);
    }

    private void showToolbar() {
        if (mToolbar.getVisibility() != View.VISIBLE) {
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideControls() {
        // GONE, so the controls release their space.
        mControlsLinearLayout.setVisibility(View.GONE);
    }

    private void showControls() {
        if (mControlsLinearLayout.getVisibility() != View.VISIBLE) {
            mControlsLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideControlsAndToolbar() {
        // The pending hide is cancelled because everything is being hidden now anyway.
        mHideControlsAndToolbarTimer.cancel();
        hideToolbar();
        hideControls();
        hideSystemUI();
    }

    /**
     * restartTimer true, as from a tap or a system-bar reveal, hides the bars again after 4
     * seconds. False keeps them visible until something hides them.
     */
    private void showControlsAndToolbar(boolean restartTimer) {
        mHideControlsAndToolbarTimer.cancel();
        showToolbar();
        showControls();
        showSystemUI();
        if (restartTimer) {
            mHideControlsAndToolbarTimer.start();
        }
    }

    private void toggleControlsAndToolbar() {
        // The controls' visibility decides which way to toggle; the toolbar is assumed to follow
        // it.
        if (mControlsLinearLayout.getVisibility() != View.VISIBLE) {
            showControlsAndToolbar(true);
        } else {
            hideControlsAndToolbar();
        }
    }

    private void showPreviousButton() {
        mButtonPrevious.setVisibility(View.VISIBLE);
    }

    private void hidePreviousButton() {
        mButtonPrevious.setVisibility(View.INVISIBLE);
    }

    private void showPlayPauseButton() {
        mButtonPlayPause.setVisibility(View.VISIBLE);
    }

    private void hidePlayPauseButton() {
        mButtonPlayPause.setVisibility(View.INVISIBLE);
    }

    private void showNextButton() {
        mButtonNext.setVisibility(View.VISIBLE);
    }

    private void hideNextButton() {
        mButtonNext.setVisibility(View.INVISIBLE);
    }

    private void enableNextButton() {
        mButtonNext.setEnabled(true);
        mButtonNext.setAlpha(1.0f);
        // Next is re-enabled at full opacity and the pager's allowed swipe direction goes back to
        // all.
        mViewPager.setAllowedSwipeDirection(ScrollableViewPager.SwipeDirection.all);
    }

    private void disableNextButton() {
        mButtonNext.setEnabled(false);
        mButtonNext.setAlpha(0.3f);
        // Next is dimmed to 30% and disabled, and the pager's allowed swipe direction changes from
        // all to left.
        mViewPager.setAllowedSwipeDirection(ScrollableViewPager.SwipeDirection.left);
    }

    private void moveToNextPage() {
        // Changing the item fires onPageSelected, which does the page bookkeeping.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1);
    }

    private void moveToPreviousPage() {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1);
    }

    private void moveToPage(int page) {
        // Used by the drawer, whose item ids are page positions.
        mViewPager.setCurrentItem(page);
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Lays content out behind the status and navigation bars and hides both. On KitKat and
        // later the immersive flag keeps the bars hidden until the user swipes them in.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE : 0;
        decorView.setSystemUiVisibility(uiOptions);
        // Hook an Observer to show the Navigation and Status Bar when the user taps the screen
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A cleared FULLSCREEN bit means the system bars came back, so the toolbar and
                // controls return too and hide again after 4 seconds.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    showControlsAndToolbar(true);
                }
            }
        });
        // make sure Toolbar covers the entire screen
        mToolbar.setPadding(0, 0, 0,0);
    }

    private void showSystemUI() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // In landscape the layout-behind flags stay set so the content does not jump when the bars
        // appear. Portrait lays out below the bars.
        uiOptions |= mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION : 0;
        uiOptions |= mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0;
        uiOptions |= Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE : 0;
        decorView.setSystemUiVisibility(uiOptions);
        // Release listener
        decorView.setOnSystemUiVisibilityChangeListener(null);
        // make sure Toolbar does not cover entire screen
        mToolbar.setPadding(0, getStatusBarHeight(), 0,0);
    }

    private void expandContentBehindControls() {
        // set ViewPager height to cover entire screen
        RelativeLayout.LayoutParams viewPagerLayoutParams = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
        // Aligning to the parent's bottom stretches the pager under the controls.
        viewPagerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mViewPager.setLayoutParams(viewPagerLayoutParams);
        // remove Toolbar margin
        View rootView = findViewById(R.id.presentation_rootview);
        CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) rootView.getLayoutParams();
        // Without the scrolling-view behaviour the content is no longer offset below the app bar,
        // so it runs under the toolbar too.
        coordinatorLayoutParams.setBehavior(null);
        rootView.requestLayout();
        // make Toolbar and controls transparent
        findViewById(R.id.presentation_app_bar_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPresentationToolbarTransparency));
        mControlsLinearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPresentationControlButtonsTransparency));
    }

    private void contractContentOverControls() {
        // set ViewPager height to cover screen up to controls
        RelativeLayout.LayoutParams viewPagerLayoutParams = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
        // A rule value of 0 removes ALIGN_PARENT_BOTTOM, so the pager again ends above the
        // controls.
        viewPagerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        mViewPager.setLayoutParams(viewPagerLayoutParams);
        // add Toolbar margin
        View rootView = findViewById(R.id.presentation_rootview);
        CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) rootView.getLayoutParams();
        // Restores the app bar scrolling behaviour so the content sits below the toolbar.
        coordinatorLayoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        rootView.requestLayout();
        // add color to Toolbar and controls
        findViewById(R.id.presentation_app_bar_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPresentationToolbar));
        mControlsLinearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPresentationControlButtons));
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name and returns 0 if that
        // resource is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void startSessionUploadingWorker() {
        // without a session (story.json unreadable) there is nothing to upload
        if (mSession == null) {
            return;
        }
        // set the input of the worker
        Data inputData = new Data.Builder()
                .putString("SESSION_ID", mSession.id)
                .build();
        // set the requirements of the worker before running
        Constraints workerConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresCharging(true)
                .build();
        // create the worker object
        OneTimeWorkRequest oneTimeWorkRequest =
                new OneTimeWorkRequest.Builder(SessionUploadingWorker.class)
                        .setInputData(inputData)
                        .setConstraints(workerConstraints)
                        .build();
        // Enqueue the worker on the WorkManager service
        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    /**
     * Listeners for the next button: one moves on to the next page,
     * the other ends the presentation on the last page.
     */

    private View.OnClickListener mNextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // On a go-on branching point the next button submits the branch instead of moving.
            if (mGOnListener != null) {
                // there is a GOn branch selection where the current page waits for user input
                mGOnListener.onClick(view);
            } else {
                moveToNextPage();
            }
        }
    };

    private View.OnClickListener mEndButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // If there is still an active fragment which provides input that has not
            // been saved, then get it and save it to the session.
            Fragment finalFragment = mPresentationPagerAdapter.getFragment(mViewPager.getCurrentItem());
            if (finalFragment instanceof SessionInputProvider ) {
                SessionInputProvider sessionInputProvider = (SessionInputProvider) finalFragment;
                if (!sessionInputProvider.hasProvidedInput()) {
                    SessionUserInput sessionUserInput = sessionInputProvider.getSessionInput();
                    if (sessionUserInput != null && mSession != null) {
                        mSession.inputs.add(sessionUserInput);
                        mSession.save(PresentationActivity.this);
                    }
                }
            }

            // Save last page metadata on the current Session
            if (mSession != null && mSessionPage != null) {
                mSessionPage.time_finished = String.valueOf(new Date().getTime());
                mSession.pages.add(mSessionPage);
                mSession.save(PresentationActivity.this);
            }

            // handle session uploading
            startSessionUploadingWorker();

            // end presentation
            finish();
        }
    };

}
