/*
 * Shows the terms screen, where tapping the container toggles a checkbox image and the
 * termsAccepted flag, and the accept button goes on only while that flag is set. Callers start it
 * through createActivity, which keeps the callback in a static field and marks guest launches with
 * an int extra that onCreate reads back into guestMode. Accepting in guest mode first makes the
 * guest user current and tracks two analytics actions, then calls termsAccepted and finishes. The
 * close icon finishes and reports termsDeclined, while the back key only sets RESULT_CANCELED and
 * calls neither callback method.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class TermsAndConditionsActivity extends DebugLoggingActivity
{
	public static final String SHOWED_ALIAS = "showed_tandc_alias";
	public static final String IV_TANDC = "iv_tandc_key";
	/**
	 * Intent extra key; createActivity adds it only for guest launches, so a user launch arrives
	 * with no extra at all.
	 */
	public static final String ARG_STARTED_BY_CONDITION = "activity_tandc_arg_started_by";
	public static final int STARTED_BY_GUEST = 1;
	public static final int STARTED_BY_USER = 2;

	PelvizoApp pelvizoApp;
	boolean termsAccepted;
	boolean guestMode;

	/**
	 * Static because a callback object cannot travel in the Intent; each createActivity call
	 * replaces it, and whichever instance is on screen calls the most recent one.
	 */
	private static TermsAndConditionsCallback callback;

	public interface TermsAndConditionsCallback
	{
		void termsAccepted();
		void termsDeclined();
	}

	/**
	 * Stores the callback before starting the activity, so it is already in place when onCreate
	 * wires up the buttons.
	 */
	public static void createActivity(Activity activity, boolean guestMode, TermsAndConditionsCallback termsCallback)
	{
		callback = termsCallback;

		Intent intent = new Intent(activity, TermsAndConditionsActivity.class);
		if(guestMode)
		{
			intent.putExtra(ARG_STARTED_BY_CONDITION, STARTED_BY_GUEST);
		}
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Guest mode needs the extra to be present and equal to STARTED_BY_GUEST; with no extra,
		// as on a user launch, guestMode is false.
		if(getIntent() != null && getIntent().hasExtra(ARG_STARTED_BY_CONDITION))
		{
			guestMode = getIntent().getIntExtra(ARG_STARTED_BY_CONDITION, STARTED_BY_USER) == STARTED_BY_GUEST;
		}
		else
		{
			guestMode = false;
		}

		pelvizoApp = PelvizoApp.getInstance();

		setContentView(R.layout.activity_terms_and_conditions);
		((CustomFontTextView)findViewById(R.id.cftv_toolbar_title)).setText(getString(R.string.terms_and_conditions_header));
		((CustomFontTextView)findViewById(R.id.cftv_toolbar_title)).setContentDescription(getString(R.string.terms_and_conditions_header_desc));
		ImageView imgClose = (ImageView)findViewById(R.id.imgv_toolbar_icon_left);
		imgClose.setContentDescription(getString(R.string.terms_and_conditions_close_button_desc));
		imgClose.setVisibility(View.VISIBLE);
		imgClose.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_exit));
		imgClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The exit transition is set right after finish so this close uses the fade-back
				// animation, and the caller then hears about the decline.
				finish();
				overridePendingTransition(R.anim.fade_back_in, R.anim.fade_out_scale);
				if(callback != null)
				{
					callback.termsDeclined();
				}
			}
		});

		/* Toggle checkbox status when view is clicked. */
		LinearLayout conditionsContainer = (LinearLayout)findViewById(R.id.terms_and_conditions_container);
		final ImageView imgCheckBox = (ImageView)findViewById(R.id.cb_accept_terms_and_conditions);
		if(conditionsContainer != null)
		{
			conditionsContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Each tap flips the state: a checked box is cleared to no image, an unchecked
					// one gets the teal check drawable.
					if(termsAccepted)
					{
						imgCheckBox.setImageDrawable(null);
						termsAccepted = false;
					}
					else
					{
						imgCheckBox.setImageDrawable(ContextCompat.getDrawable(TermsAndConditionsActivity.this,
								R.drawable.ic_cb_check_teal));
						termsAccepted = true;
					}
				}
			});
		}

		CallToActionButton ctaAcceptTermsAndConditions = (CallToActionButton)findViewById(R.id.cta_accept_terms_and_conditions);
		if(ctaAcceptTermsAndConditions != null)
		{
			ctaAcceptTermsAndConditions.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Without the box checked, only a notice dialog with an OK button appears; the
					// activity stays open and no callback fires.
					if(!termsAccepted)
					{
						AlertDialogUtil.showDefaultDialog(TermsAndConditionsActivity.this, R.string.alert_dialog_notice_title,
								R.string.terms_and_conditions_notice_dialog_msg,
								R.string.menu_item_ok, 0, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								}, null);
					}
					else
					{
						if(guestMode)
						{
							// The guest user is made current before termsAccepted runs, so the
							// callback already sees the guest as the current user.
							pelvizoApp.setCurrentUser(pelvizoApp.getGuestUser());
							/* Adobe analytics tracking. */
							AnalyticsUtil.adobeTrackAction("continueAsGuest", "continueAsGuest", "default", null);
							AnalyticsUtil.adobeTrackAction("signIn", "signIn", "stateGuest", null);
						}
						if(callback != null)
						{
							callback.termsAccepted();
						}
						finish();
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		// The result is RESULT_CANCELED, but termsDeclined is not called, so a caller that only
		// uses the callback gets no signal on back.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
