/*
 * Shows a numbered list of text entries for one device, loaded through
 * NextGenClient.getSoftwareDetails. onCreate reads the device id from the launching intent, sets
 * the title and back button, brands the progress view and starts the request. The callback shows
 * progress while the request runs, fills the list on success and hides progress when it completes.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.nextgenclient.NextGenAsyncCallback;
import com.obdaren.nextgenclient.NextGenClient;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

public class BluetoothPairingFindOSActivity extends DebugLoggingActivity {

  /**
   * Intent extra key for the device id. When it is absent, the request is sent with a null id.
   */
  public static final String ITEM_DEVICE_ID = "bt_pairing_item_device_id";

  private FullPageBrandedProgress progress;

  private int filteredBrand;
  private PelvizoApp pelvizoApp;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bluetooth_pairing_os);

    Intent intent = getIntent();
    String deviceId = null;

    // Checking the intent and the key first leaves deviceId null when either is missing, instead
    // of reading from a null intent.
    Bundle bundle = intent != null ? intent.getExtras() : null;
    if (bundle != null && bundle.containsKey(ITEM_DEVICE_ID)) {
      deviceId = intent.getStringExtra(ITEM_DEVICE_ID);
    }

    pelvizoApp = PelvizoApp.getInstance();
    filteredBrand = pelvizoApp.getCurrentBrand();

    CustomFontTextView titleTextView =
        (CustomFontTextView) findViewById(R.id.activity_details_title);
    if (titleTextView != null) {
      titleTextView.setText(R.string.bt_pairing_operation_system);
    }

    ImageView backButton = (ImageView) findViewById(R.id.activity_details_back_button);
    if (backButton != null) {
      backButton.setVisibility(View.VISIBLE);

      backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_back));
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          BluetoothPairingFindOSActivity.this.finish();
        }
      });
    }

    // Must be found before setBrandColors, which calls setBrand on this view.
    progress = findViewById(R.id.full_page_progress_view);
    setBrandColors();

    NextGenClient.getSoftwareDetails(pelvizoApp.getNextGenEnvironment(), this, getLoggingTag(),
        deviceId, new NextGenAsyncCallback<String[], Exception>() {

          @Override public void start() {
            progress.show();
          }

          @Override public void success(String[] result) {
            setup(result);
          }

          @Override public void failure(Exception ex) {
          }

          @Override public void complete() {
            progress.hide();
          }
        });
  }

  private void setBrandColors() {
    // Re-reads the brand rather than reusing the value from onCreate, so the progress view matches
    // the app's brand at call time.
    filteredBrand = pelvizoApp.getCurrentBrand();
    progress.setBrand(filteredBrand);
  }

  private void setup(String[] software) {
    LinearLayout container = (LinearLayout) findViewById(R.id.software_details_container);

    // With a null array the container keeps the visibility its layout gives it. With an empty
    // array it is made visible with no rows.
    if (container != null && software != null) {
      for (int i = 0; i < software.length; i++) {
        LinearLayout child =
            (LinearLayout) getLayoutInflater().inflate(R.layout.item_bullet_view, container, false);

        CustomFontTextView number = (CustomFontTextView) child.findViewById(R.id.item_number_view);
        CustomFontTextView desc = (CustomFontTextView) child.findViewById(R.id.item_desc_view);

        number.setVisibility(View.VISIBLE);
        // Numbers start at 1 and use Locale.US so the digits are always ASCII: index 0 shows "1."
        // and index 2 shows "3.".
        number.setText(String.format(Locale.US, "%d.", (i + 1)));
        desc.setText(software[i]);

        container.addView(child);
      }

      container.setVisibility(View.VISIBLE);
    }
  }
}
