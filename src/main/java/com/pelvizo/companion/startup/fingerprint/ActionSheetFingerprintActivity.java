/*
 * Action sheet with two buttons. One opens the system security settings so a fingerprint can be
 * enrolled, and the other dismisses the sheet held by the base class. getContentLayout supplies
 * the sheet's layout, and both buttons are looked up in it after super.onCreate.
 */
package com.pelvizo.companion.startup.fingerprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.views.CallToActionButton;

public class ActionSheetFingerprintActivity extends ActionSheetDialogActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CallToActionButton ctaFingerprintSettings = (CallToActionButton)findViewById(R.id.cta_fingerprint_settings);
		ctaFingerprintSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/* Open the system security settings so the user can set up fingerprint auth. */
				startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
			}
		});

		CallToActionButton ctaCancel = (CallToActionButton) findViewById(R.id.cta_cancel);
		ctaCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel closes the sheet through the base class's action sheet rather than
				// calling finish here.
				getActionSheet().dismiss();
			}
		});
	}

	@Override
	public int getContentLayout()
	{
		return R.layout.activity_action_sheet_fingerprint;
	}
}
