/*
 * Checks the story list on the organization screen's stories tab, with the organization document
 * routed before every test. An empty list syncs by itself once, a list with stored stories does
 * not, and the refresh menu item syncs again in both cases. Stories are listed by title and a tap
 * opens the story screen. A refresh deletes stories the server no longer lists unless they were
 * downloaded, which are instead flagged discontinued and labelled on their card. requests counts
 * recorded calls so a test can check how many syncs ran.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import gr.zaltelin.di.madgik.fernweh.LocalCouch;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.FernwehContract.StoryEntry;
import gr.zaltelin.di.madgik.fernweh.data.Organization;
import gr.zaltelin.di.madgik.fernweh.data.Story;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryListFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        LocalCouch.start(app);
        // Each test reads museum's organization document during its sync, so the route is shared.
        LocalCouch.route("GET /organizations/museum", 200, "{\"_id\":\"museum\",\"name\":\"Museum\"}");
    }

    /** The organization screen on its stories tab, whose list fragment then has the menu. */
    private OrganizationActivity openStories() {
        // Only id and name are given; the other Organization fields are null.
        Intent intent = new Intent(app, OrganizationActivity.class).putExtra(OrganizationActivity.ORGANIZATION_TAG,
                new Organization("museum", "Museum", null, null, null));
        OrganizationActivity activity = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();
        ((TabLayout) activity.findViewById(R.id.org_tablayout)).getTabAt(1).select();
        return activity;
    }

    private static long requests(String methodAndPath) {
        // Matches a recorded request by method and URI joined with a space, e.g. "GET
        // /museum/_all_docs".
        return LocalCouch.requests.stream().filter(r -> (r.method + " " + r.uri).equals(methodAndPath)).count();
    }

    @Test
    public void emptyListSyncsStoriesListedByTitleAndATapOpensOne() {
        // The server lists b before a, yet the list is expected in title order, "Ant tale" before
        // "Zebra tale".
        LocalCouch.route("GET /museum/_all_docs", 200, Dashboard.rows("b", "a"));
        LocalCouch.route("GET /museum/b", 200, Dashboard.storyJson("b", "Zebra tale"));
        LocalCouch.route("GET /museum/a", 200, Dashboard.storyJson("a", "Ant tale"));
        OrganizationActivity activity = openStories();
        View root = activity.getWindow().getDecorView();
        LocalCouch.await(() -> Dashboard.storyTitles(root).size() == 2);
        assertEquals(Arrays.asList("Ant tale", "Zebra tale"), Dashboard.storyTitles(root));

        Dashboard.storyCard(root, "Zebra tale").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
        // The card tapped for "Zebra tale" must start the story screen with story b.
        assertEquals("b", ((Story) next.getParcelableExtra(StoryActivity.STORY_TAG)).getId());
    }

    @Test
    public void emptyListSyncsOnlyOnceAndMenuRefreshSyncsAgain() {
        LocalCouch.route("GET /museum/_all_docs", 200, Dashboard.rows());
        OrganizationActivity activity = openStories();
        // An empty listing leaves the list empty, and the test waits for the update-failed message
        // before going on.
        LocalCouch.await(() -> Dashboard.shows(activity, R.string.toast_stories_update_failed));
        // another organization's story reloads the still empty list
        Dashboard.storeStory(app, "other", "o1", "Elsewhere", 1);
        // The test asserts that no second sync happens, so it waits a fixed 1500 ms before
        // counting.
        long end = System.currentTimeMillis() + 1500;
        LocalCouch.await(() -> System.currentTimeMillis() > end);
        // Exactly one listing request: the list synced once when empty and not again on the
        // reload.
        assertEquals(1, requests("GET /museum/_all_docs"));

        shadowOf(activity).clickMenuItem(R.id.action_update_stories);
        // The refresh item starts a new sync even though the automatic one was not repeated.
        LocalCouch.await(() -> requests("GET /museum/_all_docs") == 2);
    }

    @Test
    public void refreshLeavingNoStoryEmptiesTheListAndStopsTheIndicator() {
        // A stored story makes the list non-empty, so the opening shows it without a first sync.
        Dashboard.storeStory(app, "museum", "old", "Old tale", 1);
        LocalCouch.route("GET /museum/_all_docs", 200, Dashboard.rows());
        OrganizationActivity activity = openStories();
        View root = activity.getWindow().getDecorView();
        LocalCouch.await(() -> Dashboard.storyTitles(root).size() == 1);

        // a pull shows the indicator and refreshes as the menu does
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        shadowOf(activity).clickMenuItem(R.id.action_update_stories);
        // The server now lists no story, so the refresh removes "Old tale"; the test waits for
        // both the empty list and the indicator switched off.
        LocalCouch.await(() -> !swipe.isRefreshing() && Dashboard.storyTitles(root).isEmpty());
    }

    @Test
    public void refreshDeletesVanishedStoriesOrMarksDownloadedOnesDiscontinued() throws IOException {
        // Old is stored only; kept is stored and downloaded; the server lists only fresh.
        Dashboard.storeStory(app, "museum", "old", "Old tale", 1);
        Dashboard.storeStory(app, "museum", "kept", "Kept tale", 1);
        Dashboard.download(app, "museum", "kept");
        LocalCouch.route("GET /museum/_all_docs", 200, Dashboard.rows("fresh"));
        LocalCouch.route("GET /museum/fresh", 200, Dashboard.storyJson("fresh", "Fresh tale"));
        OrganizationActivity activity = openStories();
        View root = activity.getWindow().getDecorView();
        LocalCouch.await(() -> Dashboard.storyTitles(root).size() == 2);
        // With stored stories, opening the tab makes no listing request.
        assertEquals(0, requests("GET /museum/_all_docs"));

        shadowOf(activity).clickMenuItem(R.id.action_update_stories);
        // Old, not downloaded, is deleted; kept, downloaded, stays; fresh is added; titles stay
        // sorted.
        LocalCouch.await(() -> Dashboard.storyTitles(root).equals(Arrays.asList("Fresh tale", "Kept tale")));
        // Kept remains stored with its discontinued flag set to "1".
        assertEquals(Collections.singletonList("1"),
                Dashboard.column(app, StoryEntry.CONTENT_URI, "discontinued", "story_id=?", "kept"));
        assertEquals(View.VISIBLE, Dashboard.storyCard(root, "Kept tale").findViewById(R.id.label_discontinued).getVisibility());
        // Cards of stories not discontinued keep the label INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, Dashboard.storyCard(root, "Fresh tale").findViewById(R.id.label_discontinued).getVisibility());
    }
}
