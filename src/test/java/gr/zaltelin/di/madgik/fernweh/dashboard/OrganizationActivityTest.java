/*
 * Opens the organization screen with an Organization passed as an intent extra and checks what it
 * shows: the name as toolbar title, two tabs for description and stories, the description text,
 * the organization's stored stories on the second tab, and the settings screen started from the
 * menu. The description and story views fill in after setup, so the test waits on them through
 * LocalCouch.await rather than asserting at once.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;

import gr.zaltelin.di.madgik.fernweh.LocalCouch;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.SettingsActivity;
import gr.zaltelin.di.madgik.fernweh.data.Organization;
import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrganizationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        LocalCouch.start(app);
    }

    @Test
    public void showsNameDescriptionAndStoriesTabsAndSettings() {
        // The stories tab reads this stored row, which is why "Tale" is expected there later.
        Dashboard.storeStory(app, "museum", "s1", "Tale", 1);
        Intent intent = new Intent(app, OrganizationActivity.class).putExtra(OrganizationActivity.ORGANIZATION_TAG,
                new Organization("museum", "Museum", "http://museum", "A museum of tales", "http://127.0.0.1:1/logo"));
        OrganizationActivity activity = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();

        assertEquals("Museum", ((CollapsingToolbarLayout) activity.findViewById(R.id.org_toolbar_layout)).getTitle().toString());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.org_tablayout);
        // Exactly two tabs, the description tab first and the stories tab second.
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.organization_tab_title_description), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.organization_tab_title_stories), tabs.getTabAt(1).getText().toString());
        // The description view is not found right after setup, so the test waits until it appears
        // before reading its text.
        LocalCouch.await(() -> activity.findViewById(R.id.textview_organization_description) != null);
        assertEquals("A museum of tales",
                ((TextView) activity.findViewById(R.id.textview_organization_description)).getText().toString());

        // Selecting the second tab must move the pager to page 1.
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.org_viewpager)).getCurrentItem());
        // The story list fills after the tab is shown, so the test waits until it holds exactly
        // the stored "Tale".
        LocalCouch.await(() -> Dashboard.storyTitles(activity.getWindow().getDecorView()).equals(Collections.singletonList("Tale")));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
