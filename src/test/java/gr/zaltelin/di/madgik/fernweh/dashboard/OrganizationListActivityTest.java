/*
 * Opens the organization list with routes for two organizations, one with a story and one with
 * none, and checks that the screen syncs on its own and lists only the organization that has a
 * story. The test then taps through each way out of the screen: a card opens that organization's
 * screen with it as a parcelable extra, the floating button opens the story loader, and the menu
 * opens settings.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import gr.zaltelin.di.madgik.fernweh.LocalCouch;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.SettingsActivity;
import gr.zaltelin.di.madgik.fernweh.data.Organization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrganizationListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        LocalCouch.start(app);
    }

    @Test
    public void syncsAndListsOrganizationsThatLeadOn() {
        LocalCouch.route("GET /organizations/_design/organizations/_view/byName", 200, "{\"rows\":["
                + Dashboard.organizationRow("museum", "Museum") + "," + Dashboard.organizationRow("empty", "Empty") + "]}");
        // Museum lists one story and empty lists none, so only museum is expected on the list.
        LocalCouch.route("GET /museum/_all_docs", 200, Dashboard.rows("s1"));
        LocalCouch.route("GET /museum/s1", 200, Dashboard.storyJson("s1", "Tale"));
        LocalCouch.route("GET /empty/_all_docs", 200, Dashboard.rows());

        OrganizationListActivity activity = Robolectric.setupActivity(OrganizationListActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.organization_list_recyclerview);
        // The sync runs after the activity starts, so the test waits for both the success message
        // and a laid-out card before counting.
        LocalCouch.await(() -> Dashboard.shows(activity, R.string.toast_stories_updated) && list.getChildCount() > 0);
        // Exactly one card: the organization whose listing returned no story is left off the list.
        assertEquals(1, list.getChildCount());
        assertEquals("Museum", ((TextView) list.getChildAt(0).findViewById(R.id.organization_name)).getText().toString());

        // The click goes to the card view inside the item, not to the item root.
        list.getChildAt(0).findViewById(R.id.list_item_organization_card).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrganizationActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries the tapped organization, whose id is "museum".
        assertEquals("museum", ((Organization) next.getParcelableExtra(OrganizationActivity.ORGANIZATION_TAG)).getId());

        activity.findViewById(R.id.organization_list_story_loader_fab).performClick();
        assertEquals(StoryLoaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
