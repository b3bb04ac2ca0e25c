/*
 * Routes app start-up using two boolean resources. With several organizations it hands over to the
 * organization list straight away. With a single configured organization it runs SyncOrganization,
 * which on success either opens that organization or, when a single story is also configured,
 * chains SyncAndShowStory to open that story. Both tasks read the local provider first, contact
 * the server only when the record is missing, and then read the provider again. A failed lookup
 * shows a non-cancelable dialog whose OK button closes the activity.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import gr.zaltelin.di.madgik.fernweh.dashboard.OrganizationActivity;
import gr.zaltelin.di.madgik.fernweh.dashboard.OrganizationListActivity;
import gr.zaltelin.di.madgik.fernweh.dashboard.StoryActivity;
import gr.zaltelin.di.madgik.fernweh.data.DataHelper;
import gr.zaltelin.di.madgik.fernweh.data.Organization;
import gr.zaltelin.di.madgik.fernweh.data.Story;
import gr.zaltelin.di.madgik.fernweh.helper.AlertDialogFragment;

public class LaunchActivity extends BaseActivity {

    private final String TAG = LaunchActivity.class.getSimpleName();

    private String mOrganizationId;
    private String mStoryId;
    boolean isSingleOrganization;
    boolean isSingleStory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // Passing false writes the defaults from the preferences XML only if they have not been
        // applied before, so values the user changed survive later launches.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        isSingleOrganization = getResources().getBoolean(R.bool.single_organization);
        isSingleStory = getResources().getBoolean(R.bool.single_story);

        // mStoryId is read only in single-story mode, and SyncAndShowStory runs only in that mode,
        // so it never sees an unset story id.
        if (isSingleOrganization) {
            mOrganizationId = getResources().getString(R.string.organization_id);
            if (isSingleStory) {
                mStoryId = getResources().getString(R.string.story_id);
            }
            new SyncOrganization().execute();
        } else {
            // Finishing right after starting the next screen keeps the launch screen out of the
            // back stack; the same pairing is used on every success path.
            startActivity(new Intent(LaunchActivity.this, OrganizationListActivity.class));
            finish();
        }
    }

    private class SyncOrganization extends android.os.AsyncTask<Void, Integer, Organization> {

        @Override
        protected Organization doInBackground(Void... params) {
            // Runs off the main thread. A cached organization skips the network; otherwise a sync
            // is attempted and the provider is queried once more, so null here means the
            // organization is still absent after syncing.
            Organization org = DataHelper.getOrganizationFromProvider(LaunchActivity.this, mOrganizationId);
            if (org == null) {
                DataHelper.syncOrganizationWithServer(LaunchActivity.this, mOrganizationId);
                org = DataHelper.getOrganizationFromProvider(LaunchActivity.this, mOrganizationId);
            }
            return org;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs on the main thread with the background result; the story task is started only after
         * the organization is known to exist locally.
         */
        protected void onPostExecute(Organization org) {
            if (org != null) {
                if (isSingleStory) {
                    new SyncAndShowStory().execute();
                }
                else {
                    Intent showOrganization = new Intent(LaunchActivity.this, OrganizationActivity.class);
                    showOrganization.putExtra("organization", org);
                    startActivity(showOrganization);
                    finish();
                }
            } else {
                // The dialog cannot be dismissed except through OK, which finishes the activity;
                // both failure paths reuse the organization download messages.
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(LaunchActivity.this);
                builder.setMessage(R.string.dialog_launch_org_dl_failed_message)
                        .setTitle(R.string.dialog_launch_org_dl_failed_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setCancelable(false);
                builder.show();
            }
        }
    }

    private class SyncAndShowStory extends android.os.AsyncTask<Void, Integer, Story> {

        @Override
        protected Story doInBackground(Void... params) {
            // Uses the same cache-then-sync pattern as SyncOrganization, keyed by story id; the
            // sync call also needs the organization id.
            Story story = DataHelper.getStoryWithStoryId(LaunchActivity.this, mStoryId);
            if (story == null) {
                DataHelper.syncStoryWithServer(LaunchActivity.this, mOrganizationId, mStoryId);
                story = DataHelper.getStoryWithStoryId(LaunchActivity.this, mStoryId);
            }
            return story;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * A story is passed to StoryActivity only when one was found locally or after syncing;
         * null leads to the same closing dialog as a missing organization.
         */
        protected void onPostExecute(Story story) {
            if (story != null) {
                Intent showOrganization = new Intent(LaunchActivity.this, StoryActivity.class);
                showOrganization.putExtra("story", story);
                startActivity(showOrganization);
                finish();
            } else {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(LaunchActivity.this);
                builder.setMessage(R.string.dialog_launch_org_dl_failed_message)
                        .setTitle(R.string.dialog_launch_org_dl_failed_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setCancelable(false);
                builder.show();
            }
        }
    }
}
