/*
 * Starts LaunchActivity under Robolectric and checks that it hands off to OrganizationListActivity
 * and finishes itself. The test name ties this behaviour to a multi-organization build.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gr.zaltelin.di.madgik.fernweh.dashboard.OrganizationListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void multiOrganizationBuildOpensTheOrganizationListAndFinishes() {
        Activity activity = Robolectric.setupActivity(LaunchActivity.class);
        // Robolectric records started activities instead of running them. This reads the first
        // intent, and a null intent would make the next line throw and fail the test.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrganizationListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
