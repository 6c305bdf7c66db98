/*
 * Runs a full-screen barcode scan for a vehicle VIN and returns the decoded text to the caller.
 * onCreate builds the scanner views and a custom CaptureManager, and starts one decode. onResume
 * checks the camera permission: if it is denied it asks for it, otherwise it resumes the camera
 * and puts a manual "done" overlay on top. When a code is read, the inner manager logs an
 * analytics action, trims one known prefix and finishes with the VIN in an intent extra.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.util.PermissionsManager;

public class VinScannerActivity extends AppCompatActivity {

    private CompoundBarcodeView mBarcodeView;
    private BarcodeView barcodeSurfaceView;
    protected CaptureManager mCapture;
    private Bundle savedInstanceState;
    private View mGUIView;

    /**
     * Ties the permission request made in onResume to the check in onRequestPermissionsResult.
     */
    final private int REQUEST_CODE = 401;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE: {

                // An empty results array, which happens when the request is interrupted, counts as
                // a denial and closes the scanner. On a grant nothing is done here, so starting
                // the camera is left to the granted branch of onResume.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    finish();
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that init can pass it to CaptureManager.initializeFromIntent and restore the
        // capture state.
        this.savedInstanceState = savedInstanceState;

        setContentView(R.layout.activity_vin_scanner);

        init();
    }

    public void init() {
        mBarcodeView = findViewById(R.id.zxing_barcode_scanner);
        ViewfinderView viewfinder = mBarcodeView.findViewById(R.id.zxing_viewfinder_view);
        // The library's viewfinder and status text are hidden so that only the camera preview and
        // this screen's own overlay show.
        viewfinder.setVisibility(View.GONE);

        TextView zxingStatusView = mBarcodeView.findViewById(R.id.zxing_status_view);
        zxingStatusView.setVisibility(View.GONE);

        barcodeSurfaceView = findViewById(R.id.zxing_barcode_surface);
        barcodeSurfaceView.getCameraSettings().setAutoFocusEnabled(true);
        // Inflated with no parent; onResume attaches it later with addContentView.
        mGUIView = View.inflate(this, R.layout.add_vehicle_activity_vin_scanner_manual_gui, null);
        prepareGUIView();
        // Created only after the views above are found, because the manager needs the barcode
        // view; decode() then asks for a single scan result.
        mCapture = new PelvizoCaptureManager(this, mBarcodeView);
        mCapture.initializeFromIntent(getIntent(), savedInstanceState);
        mCapture.decode();
    }

    private void prepareGUIView() {
        View doneButton = mGUIView.findViewById(R.id.vin_doneButtonText);
        doneButton.setOnClickListener(doneListener);
    }

    /**
     * Lets the user leave without a scan; the capture manager is released before finish().
     */
    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCapture.onDestroy();
            finish();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        mCapture.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();


        // The camera is not resumed until the permission is held; until then PermissionsManager
        // handles the request and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA
        )
                == PackageManager.PERMISSION_DENIED) {

            PermissionsManager.getPermission(this,
                    REQUEST_CODE,
                    R.string.permissions_dialog_camera_title,
                    R.string.permissions_dialog_camera_message,
                    new String[]{Manifest.permission.CAMERA}
            );
        } else {
            mCapture.onResume();
            if (mGUIView != null) {
                // onResume can run many times, so the overlay is only added when it has no parent
                // yet, which avoids adding the same view twice. bringToFront keeps it above the
                // camera preview.
                if (mGUIView.getParent() == null) {
                    this.addContentView(mGUIView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                mGUIView.bringToFront();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCapture.onDestroy();
    }

    public class PelvizoCaptureManager extends CaptureManager {

        Activity mActivity;

        public PelvizoCaptureManager(Activity activity, CompoundBarcodeView barcodeView) {
            super(activity, barcodeView);
            mActivity = activity;
        }

        @Override
        protected void returnResult(BarcodeResult rawResult) {
            // Report the successful scan to analytics
            String key_vinscan = VinScannerActivity.this.getString(R.string.analytics_state_vinscan);
            AnalyticsUtil.adobeTrackAction("VinScan", "VinScan", "default", key_vinscan);

            mActivity.setResult(Activity.RESULT_OK);

            String vin = rawResult.toString();
            // An 18-character code starting with 'I' carries an extra prefix before the VIN
            if (vin.length() == 18 && vin.charAt(0) == 'I') {
                vin = vin.substring(1, vin.length());
            }

            // The caller reads the VIN from the "vin_results_key" extra, under result code 1.
            Intent intent = new Intent(VinScannerActivity.this, AddVehicleActivity.class);
            intent.putExtra("vin_results_key", vin);
            VinScannerActivity.this.setResult(1, intent);
            VinScannerActivity.this.finish();
        }
    }
}
