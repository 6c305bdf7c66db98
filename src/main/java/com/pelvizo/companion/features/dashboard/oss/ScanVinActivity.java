/*
 * Runs a full-screen barcode scanner and returns the scanned text to the calling activity.
 * onCreate builds the views and a PelvizoCaptureManager, which starts decoding at once. onResume
 * starts the camera only while camera permission is held; otherwise it asks for the permission,
 * and a denial closes the screen. The transparent overlay with its Done button is attached on the
 * first resume that has permission and is kept above the scanner. When a code is read, the inner
 * manager trims it, puts it in the "fetch_vehicle_data" extra and finishes.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.PermissionsManager;

public class ScanVinActivity extends AppCompatActivity {
  private CompoundBarcodeView mBarcodeView;
  private BarcodeView testBarcodeView;
  protected CaptureManager mCapture;
  private Bundle savedInstanceState;
  /**
   * Request code handed to PermissionsManager and matched again in onRequestPermissionsResult.
   */
  private final int REQUEST_CODE = 401;

  private View mGUIView;
  private View.OnClickListener doneListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      mCapture.onDestroy();
      finish();
    }
  };

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE:
        // Only a denial closes the screen. A grant does nothing here, and the camera starts when
        // onResume next finds the permission held. An empty result array, as from an interrupted
        // request, is ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
          finish();
        }
        break;
      default:
        break;
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept so init can pass it to CaptureManager.initializeFromIntent, which restores scanner
    // state from it.
    this.savedInstanceState = savedInstanceState;
    setContentView(R.layout.activity_scan_vin);
    init();
  }

  public void init() {
    mBarcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);

//    Unused components inside compound view
    mBarcodeView.findViewById(R.id.zxing_viewfinder_view).setVisibility(View.GONE);
    mBarcodeView.findViewById(R.id.zxing_status_view).setVisibility(View.GONE);

    testBarcodeView = (BarcodeView) findViewById(R.id.auto_focus_barcode_view);

//    Sets auto focus
    CameraSettings settings = testBarcodeView.getCameraSettings();
    settings.setAutoFocusEnabled(true);

//    Inflates transparent GUI
    mGUIView = View.inflate(this, R.layout.include_transparent_gui, null);
    // The overlay is inflated without a parent, so it is not on screen until onResume adds it with
    // addContentView.
    prepareGUIView();

    mCapture = new PelvizoCaptureManager(this, mBarcodeView);
    mCapture.initializeFromIntent(getIntent(), savedInstanceState);
    // Starts a single decode, and returnResult below runs when a code is read.
    mCapture.decode();

  }

  private void prepareGUIView() {
    mGUIView.findViewById(R.id.include_done_button).setOnClickListener(doneListener);
  }

  @Override public void onPause() {
    super.onPause();
    mCapture.onPause();
  }

  @Override public void onResume() {
    super.onResume();
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_DENIED) {
      PermissionsManager.getPermission(this, REQUEST_CODE, R.string.permission_title_camera,
          R.string.permission_body_camera, new String[] { Manifest.permission.CAMERA });
    } else {

      mCapture.onResume();

      if(mGUIView != null){
        // The parent check stops repeated resumes from adding the overlay twice, which Android
        // rejects for a view that already has a parent. bringToFront keeps the overlay drawn above
        // the scanner.
        if(mGUIView.getParent()==null)addContentView(mGUIView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mGUIView.bringToFront();
      }
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    mCapture.onDestroy();
  }

  public class PelvizoCaptureManager extends CaptureManager {
    Activity mActivity;

    public PelvizoCaptureManager(Activity usedActivity, CompoundBarcodeView usedBarcodeView) {
      super(usedActivity, usedBarcodeView);
      mActivity = usedActivity;
    }

    @Override protected void returnResult(BarcodeResult captureResult) {
      mActivity.setResult(Activity.RESULT_OK);
      String vin = captureResult.toString();
      // Strips a leading 'I' only from 18-character text. "I" followed by 17 characters becomes
      // those 17 characters, while a 17-character result, or an 18-character one starting with
      // another letter, passes unchanged.
      if (vin.length() == 18 && vin.charAt(0) == 'I') {
        vin = vin.substring(1, vin.length());
      }
      Intent resultsIntent = new Intent();
      resultsIntent.putExtra("fetch_vehicle_data", vin);
      // The caller receives result code 1 with the extra, because this later call sets the result
      // that finish delivers.
      ScanVinActivity.this.setResult(1, resultsIntent);
      ScanVinActivity.this.finish();
    }
  }
}
