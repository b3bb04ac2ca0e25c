/*
 * Shows one organization passed in through the launching intent: its logo and name fill a
 * collapsing toolbar, and a two-tab pager holds a details page and a story list. The tab bar and
 * the pager are kept in step both ways: swiping the pager moves the tab indicator through a
 * page-change listener, and tapping a tab moves the pager through the stored tab listener, which
 * onDestroy detaches again. The options menu only adds a route to the settings screen.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import gr.zaltelin.di.madgik.fernweh.BaseActivity;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.SettingsActivity;
import gr.zaltelin.di.madgik.fernweh.data.Organization;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

/**
 * Activity with Organization information. Total info about the organization is visible
 * in {@link OrganizationDetailsFragment}, and a list with the organization's stories
 * is available through {@link StoryListFragment}.
 */
public class OrganizationActivity extends BaseActivity {

    /**
     * Extra key for the Organization; OrganizationListAdapter writes it, and both this activity
     * and OrganizationDetailsFragment read that same extra from the activity intent.
     */
    public static final String ORGANIZATION_TAG = "organization";

    /**
     * Kept in a field so onDestroy can remove the exact instance that onCreate registered.
     */
    private TabLayout.OnTabSelectedListener onTabSelectedListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization);

        // Set action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.org_toolbar);
        setSupportActionBar(toolbar);

        // Get Organization passed from intent
        Organization organization = getIntent().getExtras().getParcelable(ORGANIZATION_TAG);

        // Fill in the activity with organization info
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.org_toolbar_layout);
        // The launching intent must carry the organization as a Parcelable extra. The logo and
        // name are each applied only when present, and a failed logo load shows the large
        // placeholder.
        if (toolbarLayout != null) {
            if (organization.getLogo() != null) {
                ImageView imageHeader = (ImageView) toolbarLayout.findViewById(R.id.org_toolbar_image_view);
                Glide.with(this)
                        .load(organization.getLogo())
                        .error(R.drawable.placeholder_large)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageHeader);
            }
            if (organization.getName() != null) {
                toolbarLayout.setTitle(organization.getName());
            }
        }

        // Attach tabs
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.org_tablayout);
        // The tab count set here also sizes the pager adapter below, so the two tabs map to pages
        // 0 and 1.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.organization_tab_title_description));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.organization_tab_title_stories));
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.org_viewpager);
        OrganizationPagerAdapter organizationPagerAdapter =
                new OrganizationPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(organizationPagerAdapter);
        // Swiping the pager updates the selected tab, and the listener below does the reverse, so
        // both views stay on the same position.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tab layout is looked up again because onCreate keeps no reference to it.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.org_tablayout);
        tabLayout.removeOnTabSelectedListener(onTabSelectedListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the settings item is handled here; any other item is passed on to the superclass.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Helper class used by {@link ViewPager} in {@link OrganizationActivity} to attach the views
     */
    private class OrganizationPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Equals the tab count, so getCount reports two pages and getItem only sees positions 0
         * and 1.
         */
        private int mNumOfTabs;

        /**
         * @param fm            The {@link FragmentManager} to use.
         * @param numOfTabs     The number of tabs constituting the view.
         */
        OrganizationPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the description tab and 1 the stories tab, matching the order the tabs
            // were added in onCreate. A new tab needs a case here too, since any other position
            // yields no fragment. Neither fragment gets arguments: both take the organization from
            // the activity intent.
            switch (position) {
                case 0:
                    return new OrganizationDetailsFragment();
                case 1:
                    return new StoryListFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }
}
