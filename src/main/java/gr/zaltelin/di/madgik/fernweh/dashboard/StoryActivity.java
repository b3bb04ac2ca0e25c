/*
 * Shows one story's details and lets the user download, update, start or delete it. onCreate reads
 * the Story from the launch intent or from saved state and fills in the backdrop, description,
 * details and credits. updateGUI then picks which action buttons to show from the story's
 * availability, update and discontinued flags. Downloads go through downloadStory, which checks
 * the network and may ask the user first, and then initiateStoryDownload, which hands the story
 * and a DownloadStoryReceiver to DownloadStoryService. The receiver turns the service's result
 * codes into a progress dialog, a success snackbar or a retry dialog, and after a recreation it
 * forwards them to the newer screen's receiver.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.os.ResultReceiver;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import gr.zaltelin.di.madgik.fernweh.BaseActivity;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.DownloadStoryService;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract;
import gr.zaltelin.di.madgik.fernweh.data.Story;
import gr.zaltelin.di.madgik.fernweh.helper.AlertDialogFragment;
import gr.zaltelin.di.madgik.fernweh.helper.HtmlTagHandler;
import gr.zaltelin.di.madgik.fernweh.helper.ProgressDialogFragment;
import gr.zaltelin.di.madgik.fernweh.player.PresentationActivity;

import java.io.File;
import java.io.IOException;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

import org.apache.commons.io.FileUtils;

public class StoryActivity extends BaseActivity{

    /**
     * Key for the Story in the launch intent extras and in the saved instance state;
     * StoryListAdapter uses it when it opens this screen.
     */
    public static final String STORY_TAG = "story";

    private Story mStory;
    /**
     * Read from the single_story boolean resource. When true, no Up button is shown, and a story
     * that is not available triggers a download offer when the screen opens.
     */
    private boolean isSingleStory;

    private Button downloadButton;
    private Button updateButton;
    LinearLayout discontinuedNotice;
    Button deleteStoryButton;
    private Button startButton;

    /**
     * Set when the service reports PREPARING_DOWNLOAD, and looked up again by tag after a
     * recreation. It is null before any download starts on this screen, which is why most result
     * branches check it.
     */
    private ProgressDialogFragment mProgressDialogFragment;
    /**
     * Receives the progress of this screen's downloads. Kept across a recreation, so that the
     * receiver a running download holds passes its results on to the new screen.
     */
    private DownloadStoryReceiver mDownloadStoryReceiver;

    /**
     * Fragment-manager tag that lets onRestoreInstanceState find the dialog the system re-created.
     */
    private static final String PROGRESS_DIALOG_FRAGMENT_TAG = "dialog_fragment";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate prefers this copy over the intent extras whenever savedInstanceState is
        // non-null.
        outState.putParcelable(STORY_TAG,mStory);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After a recreation the fragment manager restores the progress dialog by itself, but this
        // field starts out null in the new instance. Looking the dialog up by tag reconnects the
        // field, so STARTING_DOWNLOAD and progress updates reach the dialog on screen.
        mProgressDialogFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_FRAGMENT_TAG);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the current receiver to the next instance of this screen. A running download still
        // holds this object, so the new instance links itself to it in onCreate.
        return mDownloadStoryReceiver;
    }

    /**
     * Log tag set to the runtime class's simple name.
     */
    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A fresh receiver is made on every creation, and its Handler is created on the UI thread,
        // so results are handled there. The previous instance's receiver then points to it through
        // next, so results sent to the old receiver run against this screen. After several
        // recreations, results hop along the chain to the newest receiver.
        mDownloadStoryReceiver = new DownloadStoryReceiver(new Handler());
        DownloadStoryReceiver previousReceiver = (DownloadStoryReceiver) getLastCustomNonConfigurationInstance();
        if (previousReceiver != null) {
            previousReceiver.next = mDownloadStoryReceiver;
        }

        // Show the Up button in the action bar.
        isSingleStory = getResources().getBoolean(R.bool.single_story);
        // The Up button is enabled only when single_story is false; onOptionsItemSelected handles
        // its clicks.
        if(!isSingleStory){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // savedInstanceState is non-null when there is saved state
        if (savedInstanceState == null) {
            // The steps below read mStory without null checks, so the launch intent must carry a
            // Story under STORY_TAG.
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                Log.e(TAG,"No extras found on intent");
                mStory = null;
            } else{
                mStory = extras.getParcelable(STORY_TAG);
            }
        } else {
            mStory = savedInstanceState.getParcelable(STORY_TAG);
        }

        discontinuedNotice = (LinearLayout) findViewById(R.id.story_discontinued_notice);

        deleteStoryButton = (Button) findViewById(R.id.story_delete_button);
        // Removes every row in the stories table whose story_id matches this story, then closes
        // the screen.
        deleteStoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // delete story from content provider

                getContentResolver().delete(
                        FernwehContract.StoryEntry.CONTENT_URI,
                        "story_id=?",
                        new String[] {mStory.getId()}
                );

                finish();
            }
        });

        updateButton = (Button) findViewById(R.id.story_update_button);
        downloadButton = (Button) findViewById(R.id.story_download_button);
        // The download and update buttons share one listener, so an update runs exactly the same
        // flow as a first download.
        View.OnClickListener downloadClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                downloadStory();
            }
        };
        updateButton.setOnClickListener(downloadClickListener);
        downloadButton.setOnClickListener(downloadClickListener);

        // Load the backdrop image
        CollapsingToolbarLayout collapsingToolbarLayout =
                (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        // The collapsing toolbar is found with a null check, so layouts without it skip the
        // backdrop and the title.
        if(collapsingToolbarLayout != null){
            if(mStory.getImage() != null){
                ImageView backdrop = (ImageView) collapsingToolbarLayout
                        .findViewById(R.id.toolbar_image_view);
                // Glide caches the image on disk and shows the large placeholder if loading fails.
                // With no image the backdrop is left as the layout defines it.
                Glide.with(this).load(mStory.getImage()).error(R.drawable.placeholder_large)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(backdrop);
            }

            if(mStory.getTitle() != null)
                collapsingToolbarLayout.setTitle(mStory.getTitle());
        }

        // Load story description
        TextView longDescriptionView = (TextView) findViewById(R.id.story_description_textview);
        longDescriptionView.setText(mStory.getLongDescription());

        // Builds an HTML bullet list of the non-null fields. For example, duration "30 min" and
        // genre "Drama" give "&#8226; Duration: <b>30 min</b><br/>&#8226; Genre: <b>Drama</b>".
        String otherString = "";
        // Only the duration entry has no leading break, since it comes first when present.
        if(mStory.getDuration() != null){
            otherString += "&#8226; Duration: <b>"+mStory.getDuration()+"</b>";
        }
        if(mStory.getGenre() != null){
            otherString += "<br/>&#8226; Genre: <b>"+mStory.getGenre()+"</b>";
        }
        if(mStory.getTheme() != null){
            otherString += "<br/>&#8226; Theme: <b>"+mStory.getTheme()+"</b>";
        }

        TextView otherTextView = (TextView) findViewById(R.id.story_other_textview);
        // The inner if/else belongs to this null check, so neither branch runs when the layout has
        // no such text view.
        if(otherTextView!= null)
        if(!otherString.equals("")) {
            otherTextView.setText(Html.fromHtml(otherString));
        } else{
            // With no details, the text view and the sibling directly before it in the parent are
            // both removed. Removing the later index first keeps labelPos-1 pointing at the
            // preceding sibling. The text view must have at least one sibling before it for that
            // index to be valid.
            ViewGroup lp = (ViewGroup) otherTextView.getParent();
            int labelPos = lp.indexOfChild(otherTextView);
            lp.removeViewAt(labelPos);
            lp.removeViewAt(labelPos-1);
        }

        TextView creditsTextView = (TextView) findViewById(R.id.story_credits_textview);
        if(mStory.getCredits()!=null){
            String creditStr = mStory.getCredits();
            creditStr = HtmlTagHandler.customizeListTags(creditStr); // Fix to override the way tags
            // such as 'ul' are displayed
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                // From Android N on, the four-argument fromHtml with FROM_HTML_MODE_LEGACY is
                // used, and older versions get the three-argument form. Both pass a fresh
                // HtmlTagHandler, which is called for tags the framework parser does not handle.
                creditsTextView.setText(Html.fromHtml(creditStr, Html.FROM_HTML_MODE_LEGACY, null,
                            new HtmlTagHandler()));
            } else{
                creditsTextView.setText(Html.fromHtml(creditStr, null,
                        new HtmlTagHandler()));
            }
        } else{
            // Same removal of the text view and its preceding sibling as for the details, applied
            // when there are no credits.
            ViewGroup lp = (ViewGroup) creditsTextView.getParent();
            int labelPos = lp.indexOfChild(creditsTextView);
            lp.removeViewAt(labelPos);
            lp.removeViewAt(labelPos-1);
        }

        // Intialize start button
        startButton = (Button) findViewById(R.id.story_start_button);

        // Only wired when the layout has a start button. It opens PresentationActivity with the
        // story under the "story" extra key.
        if(startButton != null){
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), PresentationActivity.class);
                    intent.putExtra("story", mStory);
                    v.getContext().startActivity(intent);
                }
            });
        }

        // Must run after all the buttons and the notice are found, because updateGUI sets their
        // visibility.
        updateGUI();

        // Accepting the offer runs the same network checks as the download button; declining only
        // closes the dialog.
        if(!mStory.isAvailable() && isSingleStory){ // if story is not available offline and this is a single-story app, offer to download it
            AlertDialogFragment.Builder downloadStoryDialogBuilder = new AlertDialogFragment.Builder(this);
            downloadStoryDialogBuilder.setMessage(R.string.dialog_single_story_download_message)
                    .setTitle(R.string.dialog_single_story_download_title)
                    .setPositiveButton(R.string.dialog_single_story_download_positive_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadStory();
                                }
                            })
                    .setNegativeButton(R.string.dialog_single_story_download_negative_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
            downloadStoryDialogBuilder.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button behaves like Back, returning to whichever screen lies below rather than to
        // a fixed parent.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Download shows for a story that is not available, and start shows for one that is. The
     * update button is shown only for an available story with updates. A discontinued story shows
     * the notice and hides the update button, whatever the earlier branch set.
     */
    private void updateGUI() {
        if(!mStory.isAvailable()){
            startButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
        } else{
            startButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            if(mStory.hasUpdates())
                updateButton.setVisibility(View.VISIBLE);
        }

        if(mStory.isDiscontinued()){
            discontinuedNotice.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
        }

    }


    /**
     * A ResultReceiver whose Handler delivers callbacks on the UI thread. It travels inside the
     * service intent, and the service reports its stages to it by result code.
     */
    private class DownloadStoryReceiver extends ResultReceiver {

        /** The receiver of the screen that replaced this one after a recreation, if any. */
        DownloadStoryReceiver next;

        public DownloadStoryReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Once a newer screen has taken over, the result is forwarded and this instance does
            // nothing else, so dialogs are shown only on the latest screen.
            if (next != null) {
                next.onReceiveResult(resultCode, resultData);
                return;
            }

            // PREPARING creates a horizontal, non-cancelable progress dialog with the preparing
            // title; the later codes update that same dialog.
            if(resultCode == DownloadStoryService.PREPARING_DOWNLOAD) {
                Bundle arg = new Bundle();
                arg.putString("title", getString(R.string.story_download_msg_preparing));
                arg.putInt("progress_style", ProgressDialog.STYLE_HORIZONTAL);
                arg.putBoolean("cancelable", false);

                mProgressDialogFragment = new ProgressDialogFragment();
                mProgressDialogFragment.setArguments(arg);
                mProgressDialogFragment.show(getSupportFragmentManager(),
                        PROGRESS_DIALOG_FRAGMENT_TAG);

            } else if(resultCode == DownloadStoryService.STARTING_DOWNLOAD){
                // total_length becomes the bar's maximum and each downloaded_length fills it. For
                // example, a maximum of 2000 and a progress of 500 show the bar a quarter full.
                int totalLength = resultData.getInt("total_length");
                mProgressDialogFragment.setTitle(getString(R.string.story_download_msg_downloading));
                mProgressDialogFragment.setMax(totalLength);
            } else if(resultCode == DownloadStoryService.UPDATE_PROGRESS){
                int downloadedLength = resultData.getInt("downloaded_length");
                if(mProgressDialogFragment != null)
                    mProgressDialogFragment.updateProgress(downloadedLength);
            } else if(resultCode == DownloadStoryService.DOWNLOAD_SUCCEED) {
                // updateGUI re-reads the story's flags, so the start button replaces the download
                // button if the story now reports itself available.
                updateGUI();
                if(mProgressDialogFragment != null)
                    mProgressDialogFragment.dismiss();
                Snackbar.make(findViewById(android.R.id.content), R.string.story_download_success, Snackbar.LENGTH_LONG).show();
            } else if(resultCode == DownloadStoryService.DOWNLOAD_FAILED) {
                if(mProgressDialogFragment != null)
                    mProgressDialogFragment.dismiss();
                // On failure, a dialog that cannot be dismissed by tapping outside offers retry or
                // cancel. Retry goes straight to initiateStoryDownload and skips downloadStory's
                // network checks.
                AlertDialogFragment.Builder downloadFailedDialogBuilder = new AlertDialogFragment.Builder(StoryActivity.this);
                downloadFailedDialogBuilder.setTitle(R.string.dialog_story_download_failed_title)
                        .setMessage(R.string.dialog_story_download_failed_message)
                        .setPositiveButton(R.string.dialog_story_download_failed_positive_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        initiateStoryDownload();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.dialog_on_cell_network_cancel_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // Cancelling deletes the story's local folder with
                                        // everything in it; a failed delete is only printed.
                                        // updateGUI then refreshes the buttons.
                                        File downloadedFolder = new File(mStory.getLocalFolder());
                                        try {
                                            FileUtils.deleteDirectory(downloadedFolder);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        dialogInterface.dismiss();
                                        updateGUI();
                                    }
                                }
                        )
                        .setCancelable(false);
                downloadFailedDialogBuilder.show();
            }
        }
    }

    /**
     * On Wi-Fi the download starts at once. With no connection, an information dialog is shown and
     * nothing else happens. On any other connected network, such as cellular, the user is asked to
     * confirm first.
     */
    private void downloadStory() {

        ConnectivityManager connMgr
                = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // isConnectedOrConnecting treats a network that is still connecting as connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo(); // currently active network:
                                                                // wifi, cellular etc.

        boolean isConnected = networkInfo != null &&
                networkInfo.isConnectedOrConnecting();

        boolean isWifi = networkInfo != null &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        // isWifi can be true only when networkInfo exists, so the last branch means connected but
        // not on Wi-Fi.
        if(isConnected && isWifi) {
            initiateStoryDownload();
        } else if (!isConnected) {
            AlertDialogFragment.Builder noConnectionDialogBuilder = new AlertDialogFragment.Builder(StoryActivity.this);
            noConnectionDialogBuilder.setMessage(R.string.dialog_no_connection_message)
                    .setTitle(R.string.dialog_no_connection_title)
                    .setPositiveButton(R.string.dialog_ok_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
            noConnectionDialogBuilder.show();
        } else {
            AlertDialogFragment.Builder onCellNetworkDialogBuilder = new AlertDialogFragment.Builder(StoryActivity.this);
            onCellNetworkDialogBuilder.setMessage(R.string.dialog_on_cell_network_message)
                    .setTitle(R.string.dialog_on_cell_network_title)
                    .setPositiveButton(R.string.dialog_on_cell_network_continue_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    initiateStoryDownload();
                                }
                            })
                    .setNegativeButton(R.string.dialog_on_cell_network_cancel_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
            onCellNetworkDialogBuilder.show();
        }
    }

    /**
     * Starts DownloadStoryService again on each call, retries included, passing the story and the
     * current receiver that the service reports back to.
     */
    private void initiateStoryDownload(){

        // Start download
        Intent startIntent = new Intent(getApplication(), DownloadStoryService.class);
        startIntent.putExtra("story", mStory);
        // The receiver's Handler was made in onCreate, so it is bound to the UI thread's Looper.
        startIntent.putExtra("receiver", mDownloadStoryReceiver);
        startService(startIntent);
    }
}
