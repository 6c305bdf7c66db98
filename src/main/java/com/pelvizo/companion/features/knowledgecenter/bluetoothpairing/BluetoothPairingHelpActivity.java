/*
 * Shows a Bluetooth pairing help screen with a toolbar title, a close button, a tappable support
 * phone number and two rows that open the quick-pairing and pairing-performance screens. onCreate
 * reads the current brand from the app once, then uses it to colour the phone text and to choose
 * the chevron images on both rows. Each view lookup is null-checked, so if the layout lacks one of
 * these ids, that view is simply not styled or wired. Tapping the phone text goes through
 * launchCallIntent, which builds the call prompt and hands it to Util.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

public class BluetoothPairingHelpActivity extends DebugLoggingActivity
{

	private CustomFontTextView careGeneralPhone;
	private RelativeLayout quickPairingContainer, pairingPerformanceContainer, learnMore;

	PelvizoApp pelvizoApp;

	/**
	 * Brand captured in onCreate; if the app's brand changes later, this screen does not update
	 * until it is created again.
	 */
	protected int filteredBrand;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		pelvizoApp = PelvizoApp.getInstance();
		// The brand is read before any view is styled, because both the phone colour and the
		// chevron drawables depend on it.
		filteredBrand = pelvizoApp.getCurrentBrand();

		setContentView(R.layout.fragment_bluetooth_pairing_help);

		CustomFontTextView titleTextView = (CustomFontTextView) findViewById(R.id.text_toolbar_title_text_center);
		if (null != titleTextView) {
			titleTextView.setText(R.string.title_bluetooth_pairing_help);
		}

		ImageView toolbarCloseButton = (ImageView) findViewById(R.id.button_toolbar_left_image_right_text);
		if (null != toolbarCloseButton) {
			toolbarCloseButton.setVisibility(View.VISIBLE);
			toolbarCloseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mad_toolbar_nav_y));
			toolbarCloseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}

		careGeneralPhone = (CustomFontTextView) findViewById(R.id.txt_phone_value);
		if (null != careGeneralPhone) {
			// BrandUtil maps the brand to a colour resource id, and ContextCompat resolves that id
			// to the actual colour value.
			careGeneralPhone.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(filteredBrand)));
			careGeneralPhone.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					launchCallIntent();
				}
			});
		}

		// Kept so the anonymous click listeners can pass the activity as the Intent context, since
		// inside a listener `this` is the listener itself.
		final BluetoothPairingHelpActivity finalActivity = this;

		quickPairingContainer = (RelativeLayout) findViewById(R.id.container_quick_pairing);
		if (quickPairingContainer != null) {
			quickPairingContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the quick-pairing screen on top of this one; this screen stays on the
					// back stack.
					Intent intent = new Intent((Activity)finalActivity, BluetoothPairingQuickPairingActivity.class);
					startActivity(intent);
				}
			});
		}

		ImageView quickPairingChevron = (ImageView) findViewById(R.id.img_quick_pairing_chevron);
		if (quickPairingChevron != null) {
			quickPairingChevron.setImageDrawable(ContextCompat.getDrawable(
				this, BrandUtil.getBrandRightArrowDrawable(filteredBrand)));
		}

		pairingPerformanceContainer = (RelativeLayout) findViewById(R.id.container_pairing_performance);
		if (pairingPerformanceContainer != null) {
			pairingPerformanceContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent((Activity)finalActivity, BluetoothPairingPerformanceActivity.class);
					startActivity(intent);
				}
			});
		}

		ImageView pairingPerformanceChevron = (ImageView) findViewById(R.id.img_pairing_performance_chevron);
		if (pairingPerformanceChevron != null) {
			pairingPerformanceChevron.setImageDrawable(ContextCompat.getDrawable(
				this, BrandUtil.getBrandRightArrowDrawable(filteredBrand)));
		}

	}

	/**
	 * Reads the support number from resources and puts it into the dialog message format string,
	 * using Locale.US so formatting does not depend on the device locale. It then passes the
	 * number, this activity, the message and a null final argument to Util.makePhoneCallIntent.
	 */
	protected void launchCallIntent()
	{
		String manualNumber = getString(R.string.knowledge_center_phone_number);
		String message = String.format(Locale.US, getString(R.string.call_number_dialog_alert_message), manualNumber);
		Util.makePhoneCallIntent(manualNumber, BluetoothPairingHelpActivity.this, message, null);
	}
}
