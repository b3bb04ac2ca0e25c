/*
 * Shows the stored organizations in a list that a CursorLoader keeps in step with the provider's
 * organization table. onCreate wires the views and starts the loader, and each onLoadFinished
 * copies the cursor rows into mOrganizations, the list the adapter was built on, then notifies the
 * adapter. A DataSyncTask is started by pull-to-refresh and, once per activity instance, when a
 * load finds no rows; new rows reach the screen through a later load, not from the task directly.
 * syncOrganizations turns the swipe spinner on and the task's onPostExecute turns it off.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import gr.zaltelin.di.madgik.fernweh.BaseActivity;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.SettingsActivity;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract;
import gr.zaltelin.di.madgik.fernweh.data.Organization;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the organizations stored in the provider, kept current as it changes; syncs every
 * organization from the server when none is stored and on refresh, and leads to the story loader.
 */
public class OrganizationListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Projection for the loader; onLoadFinished reads the columns by position, so indexes 0 to 4
     * must stay id, name, url, description, logo, the argument order of the Organization
     * constructor.
     */
    private static final String[] ORGANIZATION_COLUMNS = {
            FernwehContract.OrganizationEntry.COLUMN_ORGANIZATION_ID,
            FernwehContract.OrganizationEntry.COLUMN_NAME,
            FernwehContract.OrganizationEntry.COLUMN_URL,
            FernwehContract.OrganizationEntry.COLUMN_DESC,
            FernwehContract.OrganizationEntry.COLUMN_LOGO
    };

    private static final int ORGANIZATIONS_LOADER = 0;

    private final List<Organization> mOrganizations = new ArrayList<>();
    private OrganizationListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set the first time an empty load triggers a sync, so an empty result after that sync does
     * not start another one.
     */
    private boolean mTriedToSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.organization_list_toolbar);
        setSupportActionBar(toolbar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.organization_list_swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncOrganizations();
            }
        });

        // The adapter holds mOrganizations itself, so onLoadFinished refills that same list in
        // place rather than replacing it.
        mAdapter = new OrganizationListAdapter(mOrganizations);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.organization_list_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        FloatingActionButton storyLoaderButton = (FloatingActionButton) findViewById(R.id.organization_list_story_loader_fab);
        storyLoaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OrganizationListActivity.this, StoryLoaderActivity.class));
            }
        });

        // Starts the loader, or reconnects to an existing one, with this activity as its
        // callbacks.
        getSupportLoaderManager().initLoader(ORGANIZATIONS_LOADER, null, this);
    }

    private void syncOrganizations() {
        // Turned on here and not only by the swipe gesture, because the sync started from
        // onLoadFinished has no gesture behind it.
        mSwipeRefreshLayout.setRefreshing(true);
        new DataSyncTask(this, new ArrayList<String>()) {
            @Override
            protected void onPostExecute(Boolean success) {
                // The spinner stops whatever the value of success.
                super.onPostExecute(success);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens SettingsActivity; any other item goes to the default handling.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every organization row, no selection, sorted by name in ascending order.
        return new CursorLoader(this, FernwehContract.OrganizationEntry.CONTENT_URI,
                ORGANIZATION_COLUMNS, null, null, FernwehContract.OrganizationEntry.COLUMN_NAME + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Cleared first so a reload replaces the rows instead of appending to them; a null or
        // empty cursor leaves the list empty.
        mOrganizations.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                mOrganizations.add(new Organization(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4)));
            } while (cursor.moveToNext());
        }
        mAdapter.notifyDataSetChanged();
        // Example: on first launch with an empty table the load gives zero rows and the flag is
        // false, so a sync starts and the flag becomes true; when stored rows arrive through a
        // later load the list is no longer empty and this block is skipped.
        if (mOrganizations.isEmpty() && !mTriedToSync) {
            mTriedToSync = true;
            syncOrganizations();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's data is gone, so the list and the adapter are emptied with it.
        mOrganizations.clear();
        mAdapter.notifyDataSetChanged();
    }
}
