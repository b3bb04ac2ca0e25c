/*
 * Scans a QR code with the camera and returns its text as the data Uri of an OK result, finishing
 * as soon as a code is detected. The camera source is built only when the preview surface exists
 * and camera permission is granted. surfaceCreated asks for permission when it is missing. The
 * permission result then either starts the camera, shows a retry button, or, after a permanent
 * denial, shows a button to the app's settings page. The fields surfaceExists and
 * comingBackFromSettings carry state between the surface callbacks, the permission result and
 * onResume, which checks the permission again after a trip to settings.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import gr.zaltelin.di.madgik.fernweh.BaseActivity;
import gr.zaltelin.di.madgik.fernweh.R;

import java.io.IOException;

public class BarcodeScannerActivity extends BaseActivity {

    private SurfaceView cameraView;
    /**
     * Shown in place of the camera view while permission is missing; its text and button change
     * with the kind of denial.
     */
    private View noPermissionLayout;
    private TextView noPermissionText;
    private Button givePermissionButton;

    public static final int REQUEST_CODE = 0;
    /**
     * Rebuilt each time createCameraSource runs, and released when the surface is destroyed.
     */
    private CameraSource cameraSource;
    /**
     * Set when the user is sent to the app's settings page; onResume uses it to check the
     * permission once and then clears it.
     */
    private boolean comingBackFromSettings = false;
    // Whether the camera view's surface exists: a hidden view gets its camera source in surfaceCreated
    private boolean surfaceExists = false;
    /**
     * Matched in onRequestPermissionsResult to pick out this activity's camera request.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cameraView = (SurfaceView) findViewById(R.id.barcode_scanner_camera_view);
        noPermissionLayout = findViewById(R.id.barcode_scanner_no_permission_layout);
        noPermissionText = (TextView) findViewById(R.id.barcode_scanner_no_permission_text);
        givePermissionButton = (Button) findViewById(R.id.barcode_scanner_give_permission_button);
        
        // Camera work is tied to the surface lifecycle because CameraSource.start needs a ready
        // holder.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            // Request Camera permission at runtime if needed and display camera preview
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Set first, so that a permission result arriving later knows it may start the
                // camera.
                surfaceExists = true;
                try {
                    if (ActivityCompat.checkSelfPermission(BarcodeScannerActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        askForCameraPermission();
                    } else {
                        createCameraSource();
                    }
                } catch (IOException e) {
                    // start throws when the camera cannot be opened; the error is only printed and
                    // the preview stays blank.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared so that later permission results do not start the camera on a surface
                // that is gone; releasing frees the camera, and the next surfaceCreated builds a
                // new source.
                surfaceExists = false;
                if (cameraSource != null) {
                    cameraSource.release();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume() is called right after onCreate() and every time the user comes back to the app
        // We want to update the UI only if the user has given permission from the app's settings
        if (comingBackFromSettings) {
            // If the permission is still missing, the no-permission layout stays as it was.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                // If camera is granted, show the camera view and remove the permission layout
                cameraView.setVisibility(View.VISIBLE);
                noPermissionLayout.setVisibility(View.GONE);
                // Starts the camera here only when the surface already exists, so one surface
                // never gets two sources from this path and surfaceCreated.
                try {
                    // Create camera source defaults to back-facing camera
                    if (surfaceExists) {
                        createCameraSource();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Cleared whether or not permission was granted, so a later ordinary resume does
            // nothing.
            comingBackFromSettings = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back, so the caller receives RESULT_CANCELED and no data.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is not read; the permission state is queried again instead. A true
        // rationale check means denied but still askable, a granted check starts the camera, and
        // anything else is treated as a permanent denial.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Permission denied
            if (ActivityCompat.shouldShowRequestPermissionRationale(BarcodeScannerActivity.this,
                    Manifest.permission.CAMERA)) {
                // User denied the permission request, show message and a button to ask again
                cameraView.setVisibility(View.GONE);
                noPermissionLayout.setVisibility(View.VISIBLE);
                noPermissionText.setText(R.string.barcode_scanner_camera_permission_denied);
                givePermissionButton.setText(R.string.barcode_scanner_camera_permission_give_permission_button);
                // Asking again brings the result back to this method with the same request code.
                givePermissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askForCameraPermission();
                    }
                });
            }
            // Permission granted
            else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                // If camera is granted, show the camera view and remove the permission layout
                cameraView.setVisibility(View.VISIBLE);
                noPermissionLayout.setVisibility(View.GONE);
                try {
                    // Create camera source defaults to back-facing camera
                    if (surfaceExists) {
                        createCameraSource();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // User check 'Never ask again' upon permission request
                cameraView.setVisibility(View.GONE);
                noPermissionLayout.setVisibility(View.VISIBLE);
                // The system no longer shows the request dialog in this state, so the button opens
                // the app's settings page instead.
                noPermissionText.setText(R.string.barcode_scanner_camera_permission_denied_forever);
                givePermissionButton.setText(R.string.barcode_scanner_camera_permission_open_permission_settings_button);
                givePermissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Example: package p gives the Uri package:p, which tells the settings
                        // screen which app's details to show.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        // Remember that the user is coming back from Settings intent,
                        // to update the UI when onResume() is called
                        comingBackFromSettings = true;
                    }
                });
            }
        }
    }

    private void askForCameraPermission() {
        ActivityCompat.requestPermissions(BarcodeScannerActivity.this,
                new String[]{Manifest.permission.CAMERA},
                CAMERA_PERMISSION_REQUEST_CODE);
    }

    /**
     * CameraSource.start throws SecurityException without the camera permission, so every caller
     * checks the permission before calling this.
     */
    private void createCameraSource() throws SecurityException, IOException {
        // Restricting the detector to QR codes keeps other barcode types from being reported.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // The camera source defaults to the back-facing camera
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(640, 480)
                .setAutoFocusEnabled(true)
                .build();

        // Start Camera Preview
        cameraSource.start(cameraView.getHolder());

        // Each frame's detections go to this processor; the first frame with a non-empty set ends
        // the activity.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Frames with no detected code are ignored and scanning goes on.
                if (barcodes.size() != 0) {
                    // Return the scan result to the caller
                    String barcode = barcodes.valueAt(0).displayValue;
                    Intent result = new Intent();
                    // Uri.parse accepts any text; for example, ROOM-12 becomes a Uri with no
                    // scheme, and the caller can read the raw text back with getData().toString().
                    result.setData(Uri.parse(barcode));
                    setResult(RESULT_OK, result);
                    // Finishing delivers the OK result and data to the caller's onActivityResult.
                    finish();

                }
            }
        });

    }

}
