/*
 * Retained dialog fragment that runs one fingerprint scan and reports to its creator through
 * Callback. init must be called before the view is created, because onViewCreated reads
 * launchReason, securityUtil, fingerprintManager and title. The launch reason picks an encrypt or
 * decrypt cipher. On success the authenticated cipher goes to success, the signal is canceled and
 * the dialog dismissed. onDismiss calls failure only while the signal is still uncanceled, so a
 * success never also reports failure. The recreating flag skips that check during a configuration
 * change, when the retained instance rebuilds its view and starts a new scan.
 */
package com.pelvizo.companion.startup.fingerprint;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.SecurityUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import javax.crypto.Cipher;

public class FingerprintDialogFragment extends DialogFragment
{
	public static final String FINGERPRINT_DIALOG_TAG = "fingerprint_dialog_tag";

	/* Callback interface that will notify its creator of success/failure of the fingerprint operation. */
	public interface Callback
	{
		void success(Cipher cipher);
		void failure();
	}
	/**
	 * Set only by init; not saved in a bundle, so it lives only as long as the retained instance.
	 */
	private Callback callback;

	/* Launch reasons; each selects the cipher mode used for the scan. */
	public static final String SCAN_FOR_LOGIN = "scan_fingerprint_to_auth_login";
	public static final String SCAN_FOR_FUTURE_SAVE = "scan_fingerprint_to_auth_saving_data";
	private String launchReason;
	private String title;

	private FingerprintManagerCompat fingerprintManager;
	private SecurityUtil securityUtil;
	private CancellationSignal cancellationSignal;
	/**
	 * Set in onDestroyView during a configuration change so the next onDismiss is not taken as a
	 * failure.
	 */
	private boolean recreating;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Keeps the instance across configuration changes; the values from init live only in
		// fields, so without this they would be lost.
		setRetainInstance(true);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.FingerprintDialogTheme);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_fingerprint_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		CustomFontTextView cancelText = (CustomFontTextView)view.findViewById(R.id.fingerprint_dialog_cancel_cta);
		cancelText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
		cancelText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		CustomFontTextView titleText = (CustomFontTextView)view.findViewById(R.id.cftv_fingerprint_dialog_title);
		titleText.setText(title);
		// A new signal for each view, since the previous one may have been canceled during
		// recreation.
		cancellationSignal = new CancellationSignal();
		Cipher cipher = null;

		// launchReason must not be null; a reason other than the two constants leaves the cipher
		// null.
		if(launchReason.equals(SCAN_FOR_FUTURE_SAVE))
		{
			cipher = securityUtil.getCipher(Cipher.ENCRYPT_MODE);
		}
		else if(launchReason.equals(SCAN_FOR_LOGIN))
		{
			cipher = securityUtil.getCipher(Cipher.DECRYPT_MODE);
		}
		// With no cipher no scan starts; the dialog stays until cancel, and that dismiss reports
		// failure because the signal is still uncanceled.
		if(cipher != null)
		{
			FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
			fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, new FingerprintCallback(), null);
		}
	}

	@Override
	public void onDestroyView()
	{
		// The view is rebuilt after a configuration change and onViewCreated starts a new scan.
		if(getActivity() != null && getActivity().isChangingConfigurations())
		{
			recreating = true;
			// Stops the scan tied to the view being destroyed; onViewCreated starts a fresh one
			// with a new signal.
			cancellationSignal.cancel();
		}
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

		// Consumes the flag once, so only the dismiss caused by recreation is skipped; later
		// dismisses are judged normally.
		if(recreating)
		{
			recreating = false;
			return;
		}

		/* If we did not cancel the scanning for whatever reason and this was not a success
		   (as the cancel in the success path would fire this event as well) fire the failure path. */
		if(!cancellationSignal.isCanceled())
		{
			cancellationSignal.cancel();
			callback.failure();
		}
	}

	/**
	 * Must be called before the dialog is shown; the fields it sets are read in onViewCreated and
	 * by the callbacks.
	 */
	public void init(FingerprintManagerCompat fingerprintManagerCompat, String launchReason, Callback callback, SecurityUtil securityUtil, String title)
	{
		fingerprintManager = fingerprintManagerCompat;
		this.launchReason = launchReason;
		this.callback = callback;
		this.securityUtil = securityUtil;
		this.title = title;
	}

	private class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback
	{
		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) { }

		@Override
		public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
		{
			// success runs before the cancel, and the cancel comes before dismiss, so onDismiss
			// finds the signal canceled and skips failure.
			callback.success(result.getCryptoObject().getCipher());

			/* We're done with the scan so we can cancel. */
			if(!cancellationSignal.isCanceled())
			{
				cancellationSignal.cancel();
			}
			dismiss();
		}
	}
}
