/*
 * Shows one dealer's contact details in an action sheet and lets the user call that dealer.
 * onCreate reads a PelvizoDealer from the launching intent and fills four text views: the name,
 * the street address, a "city, state, zip" line and an underlined, brand-coloured phone number. If
 * no dealer arrives, all four views are hidden. Tapping the number closes the sheet with a fade
 * and passes the number and a confirmation message to Util.makePhoneCallIntent.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Action sheet that shows a dealer's name, address and phone number. The dealer arrives as a
 * Serializable extra under PELVIZO_DEALER.
 */
public class ActionSheetScheduleRecallServiceActivity
		extends ActionSheetDialogActivity implements View.OnClickListener {
	/**
	 * Intent extra key. The launcher must store a Serializable PelvizoDealer under it, or the
	 * sheet shows no details.
	 */
	public static final String PELVIZO_DEALER = "pelvizo_dealer";
	/**
	 * Stays null when there is no intent or no extra. In that case the call view is hidden, so
	 * onClick is only reached with a dealer set.
	 */
	private PelvizoDealer mDealer ;

	@Override
	public int getContentLayout() {
		return R.layout.oss_dealer_contact_info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if(intent != null) {
			mDealer = (PelvizoDealer)intent.getSerializableExtra(PELVIZO_DEALER);
		}

		CustomFontTextView mDealerName = (CustomFontTextView) findViewById(R.id.oss_dealer_name);
		CustomFontTextView mDealerAddress = (CustomFontTextView)findViewById(R.id.oss_dealer_address);
		CustomFontTextView mDealerWholeAddress = (CustomFontTextView)findViewById(R.id.oss_dealer_whole_address);
		CustomFontTextView mCallDealer = (CustomFontTextView)findViewById(R.id.oss_dealer_call_dealer_number);

		// Populate TextViews with data.
		if(mDealer != null) {
			mDealerName.setText(mDealer.getName());
			mDealerAddress.setText(mDealer.getAddress());
			// Joins three fields with commas; for example city "Austin", state "TX" and a
			// formatted zip give "Austin, TX, " followed by that zip.
			mDealerWholeAddress.setText(String.format("%s, %s, %s",
					mDealer.getCity(), mDealer.getState(), Util.formatZipCode(mDealer.getZipCode())));

			SpannableString dealerNumber = new SpannableString(Util.formatPhoneNumber(mDealer.getDealerPhoneNumber()));
			// The underline covers every character, from index 0 to length, so the whole number
			// looks like a link.
			dealerNumber.setSpan(new UnderlineSpan(), 0, dealerNumber.length(), 0);

			mCallDealer.setText(dealerNumber);
			// The colour is the text colour resource for the brand that is current when the sheet
			// opens.
			mCallDealer.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()))) ;
		} else {
			mDealerName.setVisibility(View.GONE);
			mDealerAddress.setVisibility(View.GONE);
			mDealerWholeAddress.setVisibility(View.GONE);
			mCallDealer.setVisibility(View.GONE);
		}

		// The listener is attached even when the view is hidden; a hidden view receives no taps.
		mCallDealer.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.oss_dealer_call_dealer_number) {
			getActionSheet().dismiss();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			// The confirmation text is the string resource with the dealer's name inserted through
			// String.format.
			Util.makePhoneCallIntent(
					mDealer.getDealerPhoneNumber(),
					this,
					String.format(getString(R.string.oss_ya_call_dlr_alert_msg), mDealer.getName()),
					getString(R.string.snackbar_ongoing_call));
		}
	}
}
