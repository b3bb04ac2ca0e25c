package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.config.NetworkHelper;
import gr.zaltelin.di.madgik.fernweh.data.DataHelper;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs organizations and their stories with the server. Either a single organization (optionally
 * limited to a list of story ids) or a list of organization ids (all organizations if empty) is synced.
 */
public class DataSyncTask extends AsyncTask<Void, Void, Boolean> {

    private final String TAG = DataSyncTask.class.getSimpleName();
    private static final String TAG_ORGANIZATION_ID = "id";

    private Activity mActivity;

    // Single organization parameters
    private String mOrganizationId;
    private ArrayList<String> mStoryIdList;

    // Multiple organizations parameter
    private ArrayList<String> mOrganizationIdList;

    /**
     * @param activity          The activity that triggered the sync.
     * @param organizationId    The organization that has triggered the sync.
     * @param storyIdList       The list of stories to sync for this organization.
     */
    public DataSyncTask(Activity activity, String organizationId, ArrayList<String> storyIdList) {
        // Single-organization mode: a non-null mOrganizationId selects this branch in
        // doInBackground. A null or empty storyIdList syncs every story of the organization.
        mActivity = activity;
        mOrganizationId = organizationId;
        mStoryIdList = storyIdList;
    }

    /**
     * @param activity The activity that triggered the sync.
     * @param organizationIdList The organization id list to sync.
     */
    public DataSyncTask(Activity activity, ArrayList<String> organizationIdList) {
        // Multi-organization mode: mOrganizationId stays null. isEmpty is called on the list, so
        // it must not be null. An empty list syncs every organization the server lists.
        mActivity = activity;
        mOrganizationIdList = organizationIdList;
    }

    /**
     * Displays a Toast message to inform the user that organizations/stories are being fetched.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the Toast appears as the sync starts.
        Toast.makeText(
                mActivity,
                R.string.toast_fetching_stories,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Displays a SnackBar message to inform the user of data sync state.
     * @param success Boolean value determining if successful or not.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // Runs on the UI thread after doInBackground. The Snackbar is anchored to the activity's
        // root content view.
        View container = mActivity.findViewById(android.R.id.content);
        Snackbar snackbar;
        if (success) {
            snackbar = Snackbar.make(container, R.string.toast_stories_updated, Snackbar.LENGTH_LONG);
        } else {
            snackbar = Snackbar.make(container, R.string.toast_stories_update_failed, Snackbar.LENGTH_LONG);
        }
        snackbar.show();
    }

    /**
     * Returns true in single mode only if at least one story was stored. In multi mode it returns
     * true once every row was processed without an IO, JSON or database error, even if no story
     * was stored.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        int storyCount;

        if (mOrganizationId != null) { //A single organization needs to be synced
            // Sync single Organization
            Log.d(TAG, "Syncing organization " + mOrganizationId);
            // The organization itself is fetched before its stories and whatever their count.
            DataHelper.syncOrganizationWithServer(mActivity, mOrganizationId);
            // Sync Stories for this organization
            storyCount = syncStories(mOrganizationId);
            if (storyCount > 0) { success = true; } // if storyCount > 0, sync was successful.
        } else { // Multiple organizations needs to be synced (all or a specified list)
            Uri organizationUri;
            // An empty list means no filter: the byName view returns every organization.
            if (mOrganizationIdList.isEmpty()) { // All sources must be synced
                Log.d(TAG, "Syncing all organizations");
                organizationUri = Uri.parse(NetworkHelper.getCouchBaseURL(mActivity)).buildUpon()
                        .appendPath("organizations")
                        .appendEncodedPath("_design/organizations/_view/byName")
                        .build();
            } else { // A limited set of organizations needs to be synced
                StringBuilder organizationIdList = new StringBuilder();
                for (String id: mOrganizationIdList) {
                    // Each id becomes a quoted JSON string plus a comma, so ids a and b give
                    // "a","b", and the substring below drops the trailing comma. The list is
                    // non-empty here, so length - 1 is at least 2.
                    organizationIdList.append("\"").append(id).append("\",");
                }
                String organizationsQueryPart = organizationIdList.toString();
                // remove last ","
                organizationsQueryPart = organizationsQueryPart.substring(0, organizationsQueryPart.length() - 1);
                Log.d(TAG, "Syncing organizations " + organizationsQueryPart);
                // The filtered view gets the ids as a JSON array in the keys query parameter, e.g.
                // keys=["a","b"], which appendQueryParameter encodes.
                organizationUri = Uri.parse(NetworkHelper.getCouchBaseURL(mActivity)).buildUpon()
                        .appendPath("organizations")
                        .appendEncodedPath("_design/organizations/_view/filtered")
                        .appendQueryParameter("keys", "[" + organizationsQueryPart + "]")
                        .build();
            }

            try {
                String jsonResponse = DataHelper.getJsonStringFromUri(organizationUri);

                JSONObject organizationsJson = new JSONObject(jsonResponse);
                JSONArray organizationsArray = organizationsJson.getJSONArray("rows");
                HashSet<String> firebaseOrganizationsIds = new HashSet<>();
                for (int i = 0; i < organizationsArray.length(); i++) {
                    JSONObject organization = organizationsArray.getJSONObject(i);
                    String organizationId = organization.getString(TAG_ORGANIZATION_ID);
                    // Stories are synced first, because their count decides whether the
                    // organization is inserted.
                    storyCount = syncStories(organizationId);
                    // Every id the server returns is recorded, even one with no synced stories, so
                    // that organization is not marked discontinued below.
                    firebaseOrganizationsIds.add(organizationId);
                    if (storyCount > 0) { // Insert organization only if it has synced stories.
                        ContentValues organizationValues =
                                DataHelper.organizationContentValuesFromJson(
                                        organization.getJSONObject("value").toString(),
                                        mActivity);
                        mActivity.getContentResolver().insert(
                                FernwehContract.OrganizationEntry.CONTENT_URI,
                                organizationValues);

                    }
                }
                // Runs only after the whole list was processed. Any exception above skips it and
                // leaves local flags untouched.
                findAndMarkDiscontinuedOrganizations(firebaseOrganizationsIds);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Error loading and parsing files");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error when parsing JSON Strings");
            } catch (SQLException sql) {
                sql.printStackTrace();
                Log.e(TAG, "Error inserting in database");
            }
        }
        return success;
    }

    /**
     * Sync all (relevant) stories for a specified organization.
     * Stories are synced only if they are contained in {@link #mStoryIdList} (when it has values).
     * @param organizationId    The organization id the stories should be synced for.
     * @return                  The number of stories successfully synced.
     */
    private int syncStories(String organizationId) {
        Log.d(TAG, "Syncing stories for organization " + organizationId);
        int numOfSyncedStories = 0;

        // Lists every document in the organization's database. Each row's id is taken as a story
        // id.
        Uri storiesUri =
                Uri.parse(NetworkHelper.getCouchBaseURL(mActivity)).buildUpon()
                        .appendPath(organizationId)
                        .appendPath("_all_docs")
                        .build();

        try {
            String jsonResponse = DataHelper.getJsonStringFromUri(storiesUri);
            HashSet<String> storyIds = storiesListFromJson(jsonResponse);

            // Runs before any story is fetched, against the filtered set. Any local story of this
            // organization missing from storyIds, other than one left out by mStoryIdList, is
            // deleted or flagged discontinued.
            findAndMarkDiscontinuedStories(organizationId, storyIds);

            if (storyIds.size() > 0) {
                for (String storyId : storyIds) {
                    Log.d(TAG, "Syncing story " + storyId);
                    Uri storyUri =
                            Uri.parse(NetworkHelper.getCouchBaseURL(mActivity)).buildUpon()
                                    .appendPath(organizationId)
                                    .appendPath(storyId)
                                    .build();
                    // Caught per story so one failed story does not stop the rest. The count rises
                    // only after a successful insert.
                    try {
                        String storyJson = DataHelper.getJsonStringFromUri(storyUri);
                        ContentValues storyValues =
                                DataHelper.storyContentValuesFromJson(storyJson, organizationId, mActivity);
                        mActivity.getContentResolver().insert(
                                FernwehContract.StoryEntry.CONTENT_URI,
                                storyValues);
                        numOfSyncedStories += 1;
                    } catch (IOException | JSONException | android.database.SQLException e) {
                        // If story fails to load or be parsed, just log the error and continue fetching other stories
                        Log.e(TAG, "Error loading the story with id: " + storyId);
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            // A failure reading the list returns 0. In single mode that makes the sync report
            // failure, and in multi mode the organization is not inserted.
            Log.e(TAG, "Error loading and parsing story files");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "Error when parsing story JSON Strings");
            e.printStackTrace();
        } catch (android.database.SQLException sql) {
            Log.e(TAG, "Error inserting stories in the database");
            sql.printStackTrace();
        }

        return numOfSyncedStories;
    }

    /**
     * Parse a json with a list of stories, and get only the ones that relevant should be kept.
     * If {@link #mStoryIdList} has values inside,
     * only the story ids included are taken into account.
     * @param stories   The json with the list of stories for an organization.
     * @return          The {@link HashSet} of stories to be synced for an organization.
     * @throws JSONException
     */
    private HashSet<String> storiesListFromJson(String stories) throws JSONException {
        HashSet<String> storyList = new HashSet<>();
        JSONObject storyListJson = new JSONObject(stories);
        JSONArray storyRows = storyListJson.getJSONArray("rows");
        for (int i = 0; i < storyRows.length(); i++) {
            JSONObject story = storyRows.getJSONObject(i);
            // Story rows carry their document id under the same "id" key that TAG_ORGANIZATION_ID
            // holds.
            String storyId = story.getString(TAG_ORGANIZATION_ID);
            // If mStoryIdList is null or empty, all stories of the organization need to be synced, else only
            // the ones contained in the list should be added
            if (mStoryIdList == null || mStoryIdList.isEmpty() || mStoryIdList.contains(storyId)) {
                // The HashSet drops duplicate ids.
                storyList.add(storyId);
            }
        }
        return storyList;
    }

    /**
     * Query database to find organizations that exist in local db, but are not in the list of the
     * organizations originating from the server.
     * @param firebaseOrganizations The list of organizations originating from the server.
     */
    private void findAndMarkDiscontinuedOrganizations(HashSet<String> firebaseOrganizations) {
        // Reads every local organization. Each one whose id the server did not return is flagged,
        // with one update per id, unless a limited list of ids was synced and it is not on it.
        Cursor organizationsCursor = mActivity.getContentResolver().query(
                FernwehContract.OrganizationEntry.CONTENT_URI,
                new String[]{"organization_id"},
                null,
                null,
                null
        );

        // A null cursor means nothing is marked.
        if (organizationsCursor != null) {
            int organizationIdIndex =
                    organizationsCursor.getColumnIndex("organization_id");
            while (organizationsCursor.moveToNext()) {
                String organizationId = organizationsCursor.getString(organizationIdIndex);
                if (!firebaseOrganizations.contains(organizationId)
                        && (mOrganizationIdList.isEmpty() || mOrganizationIdList.contains(organizationId))) {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("discontinued", true);
                    mActivity.getContentResolver().update(
                            FernwehContract.OrganizationEntry.CONTENT_URI,
                            updateValues,
                            "organization_id=?",
                            new String[]{organizationId});
                }
            }
            organizationsCursor.close();
        }
    }

    /**
     * Query database to find stories that exist in local db, but are not in the given story list.
     * @param organizationId    The organization id the stories belong to
     * @param firebaseStories   The list of stories of this organization originating from the server.
     */
    private void findAndMarkDiscontinuedStories(String organizationId, HashSet<String> firebaseStories) {
        // Only stories belonging to this organization are checked.
        Cursor storiesCursor = mActivity.getContentResolver().query(
                FernwehContract.StoryEntry.CONTENT_URI,
                new String[]{"story_id"},
                "organization = ?",
                new String[]{organizationId},
                null
        );

        if (storiesCursor != null) {
            int storyIdIndex =
                    storiesCursor.getColumnIndex("story_id");
            while (storiesCursor.moveToNext()) {
                String storyId = storiesCursor.getString(storyIdIndex);
                if (!firebaseStories.contains(storyId)
                        && (mStoryIdList == null || mStoryIdList.isEmpty() || mStoryIdList.contains(storyId))) {
                    // Stories that DataHelper reports unavailable are removed outright. The rest
                    // stay in the table, flagged discontinued.
                    if (!DataHelper.isStoryAvailable(organizationId, storyId)) {
                        // if story is not available at all, delete it
                        mActivity.getContentResolver().delete(
                                FernwehContract.StoryEntry.CONTENT_URI,
                                "story_id=?",
                                new String[]{storyId}
                        );
                    } else {
                        // mark as discontinued
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("discontinued", true);
                        mActivity.getContentResolver().update(
                                FernwehContract.StoryEntry.CONTENT_URI,
                                updateValues,
                                "story_id=?",
                                new String[]{storyId});
                    }
                }
            }
            storiesCursor.close();
        }
    }
}
