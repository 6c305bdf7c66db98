/*
 * Turns on fingerprint login by running one scan with an encrypt-mode cipher from SecurityUtil. On
 * success the inner callback stores the current user's email and password with the authenticated
 * cipher, then shows a success dialog whose OK button calls dismiss. dismiss clears the
 * setup-prompt flag in shared preferences, cancels the scan if it is still running and hands
 * routing to NavigationUtil.handleAppEntry. The close icon, the cancel text and a missing cipher
 * all take that same path. The one CancellationSignal is shared by dismiss and onDestroy, and each
 * checks isCanceled first so it is canceled at most once.
 */
package com.pelvizo.companion.startup.fingerprint;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.SecurityUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import javax.crypto.Cipher;

public class FingerprintAuthenticationActivity extends DebugLoggingActivity
{
	/**
	 * Created in onCreate before the cipher check, so dismiss and onDestroy can use it even when
	 * no scan was started.
	 */
	CancellationSignal cancellationSignal;
	FingerprintManagerCompat fingerprintManager;
	SecurityUtil securityUtil;
	PelvizoApp pelvizoApp;

	/**
	 * Prompts for a fingerprint scan and, on success, stores the current user's
	 * login credentials with the authenticated cipher.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fingerprint_auth);

		pelvizoApp = PelvizoApp.getInstance();
		securityUtil = new SecurityUtil(this);
		fingerprintManager = FingerprintManagerCompat.from(this);
		cancellationSignal = new CancellationSignal();

		Cipher cipher = securityUtil.getCipher(Cipher.ENCRYPT_MODE);
		// With no cipher there is no scan and no button listeners; the flow leaves straight
		// through dismiss and app entry.
		if(cipher == null)
		{
			/* Skip fingerprint setup and continue app entry. */
			dismiss();
			return;
		}
		FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);

		/* If successful, the callback stores the credentials. */
		fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, new FingerprintCallback(), null);

		ImageView imgCloseButton = (ImageView)findViewById(R.id.imgv_fingerprint_dialog_close);
		if(imgCloseButton != null)
		{
			imgCloseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
		}

		CustomFontTextView cftvCancel = (CustomFontTextView)findViewById(R.id.cftv_fingerprint_dialog_cancel_cta);
		if(cftvCancel != null)
		{
			// The cancel text takes the text color that BrandUtil maps from the current brand.
			cftvCancel.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
			cftvCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		// The signal may already be canceled if dismiss ran first.
		if(cancellationSignal != null && !cancellationSignal.isCanceled())
		{
			cancellationSignal.cancel();
		}
		super.onDestroy();
	}

	private class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback
	{
		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) { }

		@Override
		public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
		{
			String email = pelvizoApp.getCurrentUser().getUserEmail();
			String password = pelvizoApp.getCurrentUser().getUserPassword();
			// Uses the cipher from the result, which the scan has authenticated, not the one
			// created in onCreate.
			securityUtil.storeLoginCredentials(email, password, result.getCryptoObject().getCipher());
			AlertDialogUtil.showDefaultDialog(FingerprintAuthenticationActivity.this, 0, R.string.settings_fingerprint_success,
					R.string.menu_item_ok, 0, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dismiss();
						}
					}, null, false);
		}
	}

	private void dismiss()
	{
		/* We want to handle the routing once the user scans or cancels via this activity. */
		SharedPreferences preferences = getSharedPreferences("app_state_shared_preferences", MODE_PRIVATE);
		// Writing false here switches off the setup prompt whether the user scanned or cancelled.
		preferences.edit().putBoolean("show_fingerprint_setupt_prompt_key", false).apply();

		if(!cancellationSignal.isCanceled())
		{
			cancellationSignal.cancel();
		}
		// Routing always goes through here once the flow ends, so this activity never picks the
		// next screen itself.
		NavigationUtil.handleAppEntry(this);
	}
}
