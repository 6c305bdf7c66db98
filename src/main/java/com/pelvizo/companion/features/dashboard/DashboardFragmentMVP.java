/*
 * Shows the details of one service contract chosen from a list passed in as fragment arguments.
 * onCreate turns the JSON argument into a list and picks the contract whose number matches the
 * requested one; onViewCreated falls back to the first contract and sets up the toolbar, the
 * contract picker, the clickable link and phone spans, and the disclaimer toggle; then fillViews
 * writes the chosen contract's fields into the text views. Choosing another contract in the picker
 * dialog replaces currentContract and runs fillViews again. Leaving the page always goes through
 * the Callback, which is taken from the activity's tab at index 1.
 */
package com.pelvizo.companion.features.dashboard;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractItem;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedEditTextSelector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Displays all MVP information
 */
public class DashboardFragmentMVP extends MainActivityFragment
{
	/**
	 * To be implemented by the DashboardFragmentMVP's parent. Provides a callback for when the back button
	 * is pressed indicating that the user has selected a menu item.
	 */
	public interface Callback
	{
		/**
		 * itemSelected is true when the user leaves with the toolbar back button, and false when
		 * the fragment closes itself because there are no contracts or the vehicle changed.
		 */
		void onGoBackDashboardMVP(boolean itemSelected);
	}

	// Constants
	public static final String ARG_VEHICLE_CONTRACTS = "arg_vehicle_contracts";
	/**
	 * The contract number to open first. It is matched ignoring case, and if it is empty or
	 * matches nothing, the first contract is shown.
	 */
	public static final String ARG_VEHICLE_CONTRACT_NUMBER_TO_SHOW = "arg_vehicle_contract_number_to_show";
	/**
	 * Shared by all instances and created lazily by getDateFormat; it is used only to format the
	 * effective date.
	 */
	private static SimpleDateFormat dateFormat;

	// Arguments
	ArrayList<ServiceContractItem> contracts;
	/**
	 * The contract fillViews displays. onCreate sets it from the requested number, onViewCreated
	 * defaults it to the first contract, and the picker dialog replaces it.
	 */
	ServiceContractItem currentContract;

	// Parent
	DashboardFragmentMVP.Callback callback;

	// Views
	BrandedEditTextSelector selector;
	TextView summaryBody;
	TextView numberBody;
	TextView vinBody;
	TextView descBody;
	TextView expiresBody;
	TextView startBody;
	TextView deductibleBody;
	TextView towingBody;
	TextView rentalBody;
	TextView details;
	TextView assistance;
	View disclaimerHeaderContainer;
	ImageView disclaimerHeaderIndicator;
	TextView disclaimerBody;
	/**
	 * Read in onViewCreated to restore the arrow rotation and body visibility when the view is
	 * rebuilt, and flipped by the header click.
	 */
	boolean disclaimerExpanded;

	// Strings
	String defaultValue;

	/**
	 * Builds the yyyy-MM-dd formatter on first use and reuses it after that.
	 */
	private static SimpleDateFormat getDateFormat()
	{
		if(dateFormat == null)
		{
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		}

		return dateFormat;
	}

	/**
	 * If the user switches vehicles, the contracts shown no longer apply, so the fragment returns
	 * to the dashboard with itemSelected false.
	 */
	@Override
	protected void onReceiveCurrentVehicleChangeEvent()
	{
		// if we're on the mvp page and the user switches vehicles, go back to dash
		this.callback.onGoBackDashboardMVP(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced directly, so the fragment must be created with an
		// arguments bundle.
		String contractsJsonString = getArguments().getString(ARG_VEHICLE_CONTRACTS);
		String contractNumberToShow = getArguments().getString(ARG_VEHICLE_CONTRACT_NUMBER_TO_SHOW);

		try
		{
			// parse the contracts json string
			contracts = ServiceContractItem.deserializeList(contractsJsonString);

			// The search runs only when there is a list and a number to look for; otherwise
			// currentContract stays null and onViewCreated picks the first contract.
			if (contracts != null && contracts.size() > 0 && !TextUtils.isEmpty(contractNumberToShow))
			{
				// Find the contract matching the requested number
				for (ServiceContractItem contract : contracts)
				{
					// The loop does not break, so if several contracts match, the last match in
					// list order is kept.
					if (contract.getContractNumber().equalsIgnoreCase(contractNumberToShow))
					{
						currentContract = contract;
					}
				}
			}
		}
		catch(JsonParseException e)
		{
			// On a parse failure contracts is never assigned, so it stays null on a fresh instance
			// and onViewCreated treats the page as having no data.
			log("Unable to get contracts info!");
		}

		// Setup Strings
		defaultValue = getString(R.string.default_string_value); // This is used if a value is empty
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_dashboard_mvp, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);

		// Grab the callback from the root activity (dashboard tab)
		callback = (Callback) activity.getTabs().get(1);

		// The fragment closes through the callback before any view is looked up. The view fields
		// stay null on this path, which is why the method returns before fillViews.
		if(contracts == null || contracts.isEmpty())
		{
			log("No contract info!");
			callback.onGoBackDashboardMVP(false);
			return;
		}

		// Set toolbar back button
		pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.go_back), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				callback.onGoBackDashboardMVP(true);
			}
		});

		// Set title
		pelvizoFragmentCallback.setToolbarTitle(getString(R.string.dashboard_mvp_title),
				getString(R.string.dashboard_mvp_instructions_message), true);

		// Default to the first contract
		if(currentContract == null)
		{
			// Covers both cases: no number was requested, or the requested number matched no
			// contract.
			currentContract = contracts.get(0);
		}

		// Contract picker dropdown
		selector = (BrandedEditTextSelector)v.findViewById(R.id.fragment_dashboard_mvp_selector);

		// With a single contract there is nothing to choose, so the picker is hidden.
		if(contracts.size() == 1)
		{
			selector.setVisibility(View.GONE);
		}
		else
		{
			selector.getIconButton().setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_default_alt), PorterDuff.Mode.SRC_ATOP);
			selector.getEditText().setText(String.format(getString(R.string.mvp_number_placeholder_text, currentContract.getContractNumber())));
			selector.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					AlertDialog.Builder listDialogBuilder = new AlertDialog.Builder(getActivity());
					listDialogBuilder.setTitle(R.string.mvp_selector_title);

					// Dialog items are the contract numbers in list order, so the index i passed
					// on selection maps straight back to contracts.get(i).
					String[] contractNumbers = new String[contracts.size()];
					for(int i = 0; i < contracts.size(); i++)
					{
						contractNumbers[i] = contracts.get(i).getContractNumber();
					}

					AlertDialogUtil.showListDialog(getActivity(), R.string.mvp_selector_title, contractNumbers, R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							dialogInterface.dismiss();

							// Swap the shown contract, update the picker label, and refill every
							// text view from the new contract.
							currentContract = contracts.get(i);
							selector.getEditText().setText(String.format(getString(R.string.mvp_number_placeholder_text, currentContract.getContractNumber())));
							fillViews();
						}
					}, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							dialogInterface.dismiss();
						}
					});
				}
			});
		}

		// Grab body views
		summaryBody = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_summary_body);
		numberBody = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_contract_number_body);
		vinBody = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_vin_body);
		descBody = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_desc_body);
		expiresBody = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_expires_body);
		startBody = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_start_date_body);
		deductibleBody = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_deductible_body);
		towingBody = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_towing_body);
		rentalBody = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_rental_body);

		// Description
		int color = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
		details = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_more_detail);
		SpannableString detailsMessage = new SpannableString(getString(R.string.dashboard_mvp_more_details_message));
		// The link span covers the fixed character offsets 66 to 75 of the string resource. If the
		// text's length or wording changes, these offsets must move with it, and setSpan throws if
		// 75 exceeds the text length.
		detailsMessage.setSpan(new NoUnderlineClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				Util.startWebActivity(getActivity(), BrandUtil.getMVPURL());
			}
		}, 66, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The same range is given the brand color and bold so the tappable part stands out.
		detailsMessage.setSpan(new ForegroundColorSpan(color), 66, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		detailsMessage.setSpan(new StyleSpan(Typeface.BOLD), 66, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod, the TextView does not send taps to ClickableSpan.onClick.
		details.setMovementMethod(LinkMovementMethod.getInstance());
		details.setText(detailsMessage);

		// Assistance Message
		assistance = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_assistance);
		final String usPhone = getString(R.string.us_phone);
		final String canadaPhone = getString(R.string.canada_phone);
		// Both phone numbers are inserted by format before the spans are set, so the span offsets
		// below index into the formatted text and depend on the length of each number string.
		SpannableString assistanceMessage = new SpannableString(String.format(getString(R.string.dashboard_mvp_assistance), usPhone, canadaPhone));

		NoUnderlineClickableSpan usSpan = new NoUnderlineClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				// Each span dials its own number and passes an info message built from the same
				// number.
				Util.makePhoneCallIntent(usPhone, getActivity(), String.format(getString(R.string.roadside_assistance_phone_info), usPhone), null);
			}
		};
		NoUnderlineClickableSpan canadaSpan = new NoUnderlineClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				Util.makePhoneCallIntent(canadaPhone, getActivity(), String.format(getString(R.string.roadside_assistance_phone_info), canadaPhone), null);
			}
		};

		// The ranges 94 to 108 and 126 to 140 must keep matching the positions of the two numbers
		// inside the formatted message; each range gets a click, a color and a bold span.
		assistanceMessage.setSpan(usSpan, 94, 108, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		assistanceMessage.setSpan(canadaSpan, 126, 140, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		assistanceMessage.setSpan(new ForegroundColorSpan(color), 94, 108, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		assistanceMessage.setSpan(new ForegroundColorSpan(color), 126, 140, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		assistanceMessage.setSpan(new StyleSpan(Typeface.BOLD), 94, 108, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		assistanceMessage.setSpan(new StyleSpan(Typeface.BOLD), 126, 140, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		assistance.setMovementMethod(LinkMovementMethod.getInstance());
		assistance.setText(assistanceMessage);

		// Disclaimer
		disclaimerHeaderContainer = v.findViewById(R.id.fragment_dashboard_mvp_disclaimer_header_container);
		disclaimerHeaderIndicator = (ImageView)v.findViewById(R.id.fragment_dashboard_mvp_disclaimer_header_indicator);
		// The arrow is tinted with the current brand color. Rotating it 180 degrees marks the
		// expanded state.
		disclaimerHeaderIndicator.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getCurrentBrandColor()), PorterDuff.Mode.SRC_ATOP);
		disclaimerBody = (TextView)v.findViewById(R.id.fragment_dashboard_mvp_disclaimer_body);
		if(disclaimerExpanded)
		{
			disclaimerHeaderIndicator.setRotation(180f);
			disclaimerBody.setVisibility(View.VISIBLE);
		}
		else
		{
			disclaimerHeaderIndicator.setRotation(0f);
			disclaimerBody.setVisibility(View.GONE);
		}

		disclaimerHeaderContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips the flag and applies the same rotation and visibility pairs as the restore
				// block above, so the two always stay in step.
				if(disclaimerExpanded)
				{
					disclaimerExpanded = false;
					disclaimerHeaderIndicator.setRotation(0f);
					disclaimerBody.setVisibility(View.GONE);
				}
				else
				{
					disclaimerExpanded = true;
					disclaimerHeaderIndicator.setRotation(180f);
					disclaimerBody.setVisibility(View.VISIBLE);
				}
			}
		});


		// fill the text views
		fillViews();
	}

	//region Update Methods

	private void fillViews()
	{
		// Populate views with data
		setText(summaryBody, currentContract.getCustomerLastName(), defaultValue);
		// Each value goes through setText, so a null or empty contract field shows defaultValue
		// instead of a blank.
		setText(numberBody, currentContract.getContractNumber(), defaultValue);
		setText(vinBody, currentContract.getVin(), defaultValue);
		setText(descBody, currentContract.getPlanDescription(), defaultValue);

		// Expiration date
		if(currentContract.getContractExpireDate() != null)
		{
			setText(expiresBody, currentContract.getContractExpireDateString(), defaultValue);
		}
		else
		{
			setText(expiresBody, currentContract.getContractExpireDateString(), defaultValue);
		}

		// Start date
		setText(startBody, currentContract.getContractEffectiveDate() != null ? getDateFormat().format(currentContract.getContractEffectiveDate()) : null, defaultValue);

		// Other
		setText(deductibleBody, String.format(getString(R.string.dashboard_mvp_dollar_value), currentContract.getDeductible()), defaultValue);
		// These values are passed through a format template before setText sees them, so
		// defaultValue replaces them only if the whole formatted string is empty.
		setText(towingBody, String.format(getString(R.string.dashboard_mvp_dollar_value), currentContract.getMaximumTowingAllowance()), defaultValue);
		setText(rentalBody, String.format(getString(R.string.dashboard_mvp_rental_value),
				currentContract.getFirstDayRentalAmount(),
				currentContract.getMaximumRentalAmount()), defaultValue);
	}

	/**
	 * nullString is used when value is null or has length zero; any other string, including
	 * whitespace, is shown as is.
	 */
	private void setText(TextView view, String value, String nullString)
	{
		// Default string used if the contract item value is null or empty
		view.setText(TextUtils.isEmpty(value) ? nullString : value);
	}

	//endregion
}
