/*
 * Drives the barcode scanner screen through its whole camera permission cycle under Robolectric,
 * in one test whose steps must run in this order because each checks the state the step before
 * left behind. Creating the preview surface makes the activity ask for the camera. A denial while
 * a rationale is due hides the preview and shows a message with a button that asks again. A denial
 * with no rationale turns that button into a link to the app's settings page. A grant followed by
 * pause and resume brings the preview back.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import gr.zaltelin.di.madgik.fernweh.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {

    /**
     * Compared by content against every recorded request, since each request holds its own array.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void cameraPermissionIsAskedAskedAgainAfterDenialAndLeadsToSettingsWhenDeniedForGood() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its views and surface
        // callbacks exist before the test reads them.
        ActivityController<BarcodeScannerActivity> controller = Robolectric.buildActivity(BarcodeScannerActivity.class).setup();
        BarcodeScannerActivity activity = controller.get();
        SurfaceView camera = (SurfaceView) activity.findViewById(R.id.barcode_scanner_camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
        // The fake holder never creates a surface by itself; calling surfaceCreated on every
        // registered callback is what leads the activity to ask for the camera, so without this
        // loop there would be no request to read.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CAMERA, asked.requestedPermissions);

        View noPermission = activity.findViewById(R.id.barcode_scanner_no_permission_layout);
        TextView message = (TextView) activity.findViewById(R.id.barcode_scanner_no_permission_text);
        Button button = (Button) activity.findViewById(R.id.barcode_scanner_give_permission_button);
        // With a rationale due, the denial below counts as a refusal the user may still reverse,
        // so the screen offers to ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Robolectric does not answer permission requests, so the result is handed to the activity
        // directly, reusing the request code it asked with.
        activity.onRequestPermissionsResult(asked.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, camera.getVisibility());
        assertEquals(View.VISIBLE, noPermission.getVisibility());
        assertEquals(activity.getString(R.string.barcode_scanner_camera_permission_denied), message.getText().toString());
        button.performClick();
        // A different request object proves the button made a new request rather than leaving the
        // first one as the last.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // No rationale after a denial is how a permanent refusal looks: the same code and denial
        // now lead to the settings message and button label.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(asked.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.barcode_scanner_camera_permission_denied_forever), message.getText().toString());
        assertEquals(activity.getString(R.string.barcode_scanner_camera_permission_open_permission_settings_button),
                button.getText().toString());
        button.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent must name this app as a package URI, e.g. "package:" followed by the package
        // name, so the settings page opens for it.
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());

        // No permission result is delivered after this grant; the test expects the pause and
        // resume cycle alone to restore the preview and hide the message.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals(View.GONE, noPermission.getVisibility());
    }
}
