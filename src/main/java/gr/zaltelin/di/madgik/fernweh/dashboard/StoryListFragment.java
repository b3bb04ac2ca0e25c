/*
 * Shows the locally stored stories in a list and keeps it in step with the content provider. A
 * CursorLoader queries one of two sets: the stories of the organization named in the host
 * activity's intent, or, inside StoryLoaderActivity, the stories with no organization.
 * onLoadFinished turns each cursor into Story objects inside the list it shares with the adapter.
 * Swipe-to-refresh and the update menu item start a DataSyncTask for the organization, and an
 * empty load can also start one. triedToSyncWithServer limits that automatic sync to at most one
 * per fragment instance.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract;
import gr.zaltelin.di.madgik.fernweh.data.Organization;
import gr.zaltelin.di.madgik.fernweh.data.Story;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoryListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Projection for the loader; its order defines the COL_IDX constants below.
     */
    private static final String[] STORIES_COLUMNS = {
            "story_id",
            "cover_image",
            "title",
            "short_desc",
            "long_desc",
            "genre",
            "theme",
            "duration",
            "credits",
            "organization",
            "discontinued"
    };

    // These indices are tied to STORIES_COLUMNS.  If STORIES_COLUMNS changes, these
    // must change.
    static final int COL_IDX_STORY_ID = 0;
    static final int COL_IDX_COVER_IMAGE = 1;
    static final int COL_IDX_TITLE = 2;
    static final int COL_IDX_SHORT_DESC = 3;
    static final int COL_IDX_LONG_DESC = 4;
    static final int COL_IDX_GENRE = 5;
    static final int COL_IDX_THEME = 6;
    static final int COL_IDX_DURATION = 7;
    static final int COL_IDX_CREDITS = 8;
    static final int COL_IDX_ORGANIZATION = 9;
    static final int COL_IDX_DISCONTINUED = 10;

    /**
     * Loader id; onCreateLoader builds a loader only for this id.
     */
    private static final int STORIES_LOADER = 0;

    private StoryListAdapter storyListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private List<Story> stories;

    /**
     * Null when the intent carries no organization, or one without an id. It chooses the query in
     * onCreateLoader and turns off server sync.
     */
    private String mOrganizationId;
    /**
     * Guards the automatic sync on an empty load and is reset in every onCreate.
     */
    private boolean triedToSyncWithServer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        triedToSyncWithServer = false;

        // The organization comes from the host activity's intent, not from fragment arguments.
        Bundle extras = getActivity().getIntent().getExtras();
        if(extras!=null && extras.containsKey("organization")) {
            Organization organization = extras.getParcelable("organization");
            if (organization != null && organization.getId() != null) {
                mOrganizationId = organization.getId();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_storylist,
                container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateStoriesFromServer();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Created once per view and passed to the adapter by reference; onLoadFinished changes it
        // in place.
        stories = new ArrayList<>();

        // Create stories adapter
        storyListAdapter = new StoryListAdapter(stories);

        // Initialize RecyclerView
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.storylist_recyclerview);
        // Tells RecyclerView that item changes do not change the view's own size.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(storyListAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LoaderManager loaderManager = getLoaderManager();

        Bundle args = getActivity().getIntent().getExtras();

        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, and otherwise calls onCreateLoader. The args passed here are not read there;
        // onCreateLoader uses mOrganizationId instead.
        loaderManager.initLoader(STORIES_LOADER,args,this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.story_list_activity_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_update_stories) {
            updateStoriesFromServer();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if(id == STORIES_LOADER) {
            // Stories of one organization, sorted by title from A to Z.
            if(mOrganizationId!=null) {
                // Load stories from a specific organization
                return new CursorLoader(
                        getActivity(),
                        FernwehContract.StoryEntry.CONTENT_URI,
                        STORIES_COLUMNS,
                        "organization=?",
                        new String[]{mOrganizationId},
                        // order results alphabetically
                        "title ASC"
                );
            } else if(getActivity() instanceof StoryLoaderActivity){
                // Load stories that belong to no organization
                triedToSyncWithServer = true;
                // Setting the flag in the branch above keeps an empty list of stories with no
                // organization from calling updateStoriesFromServer, which does nothing without an
                // organization. These stories are sorted newest first by date.
                return new CursorLoader(
                        getActivity(),
                        FernwehContract.StoryEntry.CONTENT_URI,
                        STORIES_COLUMNS,
                        "organization is NULL",
                        null,
                        // order results with most recent first
                        "date DESC"
                );
            }
        }
        // Returns null, creating no loader, when there is neither an organization nor a
        // StoryLoaderActivity host.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The list is replaced by the cursor's rows, none for an empty or null cursor, and the
        // refresh indicator is turned off either way.
        stories.clear();
        // moveToFirst returns false for an empty cursor, so that case falls through to the sync
        // check.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Columns are read in STORIES_COLUMNS order; discontinued is read as an int and
                // every other column as a string.
                Story story = new Story(
                    cursor.getString(COL_IDX_STORY_ID),
                    cursor.getString(COL_IDX_COVER_IMAGE),
                    cursor.getString(COL_IDX_TITLE),
                    cursor.getString(COL_IDX_SHORT_DESC),
                    cursor.getString(COL_IDX_LONG_DESC),
                    cursor.getString(COL_IDX_GENRE),
                    cursor.getString(COL_IDX_THEME),
                    cursor.getString(COL_IDX_DURATION),
                    cursor.getString(COL_IDX_CREDITS),
                    cursor.getString(COL_IDX_ORGANIZATION),
                    cursor.getInt(COL_IDX_DISCONTINUED)
                );
                stories.add(story);
            } while(cursor.moveToNext());
        } else if (!triedToSyncWithServer) {
            // Local database is empty, try to synchronize it with server
            updateStoriesFromServer();
            // Set right after the call, so the sync is attempted only once even if later loads
            // also come back empty.
            triedToSyncWithServer = true;
        }
        // The adapter holds this same list, so this redraws the rows from the new cursor.
        storyListAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }

    private void updateStoriesFromServer() {
        // Sandbox stories (StoryLoaderActivity) belong to no organization: there is nothing to sync.
        if (mOrganizationId == null) {
            // With no organization no sync starts, so the refresh spinner is stopped at once.
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Story ids come from the story_list array resource and go, with the organization id, to a
        // DataSyncTask that is started with execute.
        String[] storyIds = getResources().getStringArray(R.array.story_list);
        ArrayList<String> storyIdsList = new ArrayList<String>(Arrays.asList(storyIds));
        new DataSyncTask(getActivity(), mOrganizationId, storyIdsList).execute();
    }

    /**
     * No cursor is kept outside onLoadFinished, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
