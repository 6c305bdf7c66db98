/*
 * Shows a review of the service appointment assembled in earlier steps and sends it to the OSS
 * client as a new booking or an update. onCreate gathers the vehicle, the request, the department
 * and a dealer from mOssHostInterface. onViewCreated sets up the toolbar, the three summary
 * sections and the book button, then setupFragment fills the labels from the request and dealer.
 * bookAppointment chooses update or book, and both report to updateOrBookApptCallback. That
 * callback opens the details screen on success or offers a retry on failure. The edit buttons pop
 * the back stack to an earlier step, and onStop cancels pending calls under this fragment's
 * logging tag.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSBookApptRequest;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.OssDateTimeView;
import com.pelvizo.companion.views.OssServiceRepairView;
import com.pelvizo.companion.views.OssVehicleContactInfoView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OssBookApptFragment extends OssMainFragment implements View.OnClickListener,
		OssDateTimeView.DateTimeListener, OssServiceRepairView.ServiceRepairListener,
		OssVehicleContactInfoView.VehicleContactInfoListener {

	/**
	 * Brand that is current when the fragment is created, read from the app instance.
	 */
	protected int filteredBrand;
	OSSVehicle currentVehicle;
	PelvizoDealer dealer;
	/**
	 * Request built in earlier steps. setupFragment reads every displayed field from it, and the
	 * new-booking path sends it as is.
	 */
	OSSBookApptRequest appointmentRequest;
	OSSDealerDepartment dealerDepartment;
	/**
	 * Street lines, location subtitle and zip joined by setupFragment, with newlines between the
	 * lines.
	 */
	String fullDealerAddress;
	/**
	 * The first non-empty dealer number in the preference order below, or null when the dealer has
	 * none. launchCallDealerIntent does nothing while it is null.
	 */
	String dealerPhoneNumber;
	PelvizoApp pelvizoApp;
	private UserManagerInterface mCurrentUser;
	/**
	 * Empty string when the host's vehicle has no VIN.
	 */
	private String mVIN;

	@Override
	protected OssMainFragment newInstance() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pelvizoApp = PelvizoApp.getInstance();
		filteredBrand = pelvizoApp.getCurrentBrand();
		currentVehicle = mOssHostInterface.getOssCurrentVehicle();
		mVIN = (mOssHostInterface.getOssCurrentVehicle().getVin() != null)
				? mOssHostInterface.getOssCurrentVehicle().getVin() : "";
		mCurrentUser = PelvizoApp.getInstance().getCurrentUser();
		appointmentRequest = mOssHostInterface.getApptRequestObject();
		dealerDepartment = mOssHostInterface.getOssDealerDepartment();
		// The favourite dealer wins and the nearest dealer is the fallback. Booking, tracking and
		// the details screen use this dealer too.
		dealer = mOssHostInterface.getFavDealer() != null ? mOssHostInterface.getFavDealer() : mOssHostInterface.getNearestDealer();

		// Booking needs both the request and the department's appointment link, so the fragment
		// asks to go back when either one is missing.
		if (appointmentRequest == null || dealerDepartment == null) {
			log("invalid appointment or dealer department");
			pelvizoFragmentCallback.goBack();
		}
	}

	@Override
	public void onStop() {
		// Cancel any pending calls when fragment goes into background.
		FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.oss_fragment_book_appt, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_book_appt_page_title),
				getString(R.string.oss_book_appt_subtitle), true);
		pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.oss_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pelvizoFragmentCallback.goBack();
			}
		});
		// Hides the right toolbar button; this screen has no action there.
		pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

		OssVehicleContactInfoView ossVehicleContactInfoView =
				(OssVehicleContactInfoView) view.findViewById(R.id.oss_vehicle_contact_info_view);
		// Each summary section shows a tick and an edit button. Their edit taps return through the
		// three listener methods, which are registered at the end of onViewCreated.
		ossVehicleContactInfoView.showTickIcon(View.VISIBLE);
		ossVehicleContactInfoView.showEditButton(View.VISIBLE);
		ossVehicleContactInfoView.setHeadingColor(getResources().getColor(R.color.oss_success_green));

		OssServiceRepairView ossServiceRepairView = (OssServiceRepairView) view.findViewById(R.id.oss_service_repair_view);
		ossServiceRepairView.showTickIcon(View.VISIBLE);
		ossServiceRepairView.showEditButton(View.VISIBLE);
		ossServiceRepairView.setHeadingColor(getResources().getColor(R.color.oss_success_green));

		OssDateTimeView ossDateTimeView = (OssDateTimeView) view.findViewById(R.id.oss_date_time_view);
		ossDateTimeView.showTickIcon(View.VISIBLE);
		ossDateTimeView.showEditButton(View.VISIBLE);
		ossDateTimeView.setHeadingColor(getResources().getColor(R.color.oss_success_green));

		CustomFontTextView dealerNumberText = (CustomFontTextView) view.findViewById(R.id.oss_dealer_number);
		// The number view may be absent from the layout, so the tap handler is only attached when
		// it exists.
		if (dealerNumberText != null) {
			dealerNumberText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					launchCallDealerIntent();
				}
			});
		}

		CustomFontTextView dealerUrl = (CustomFontTextView) view.findViewById(R.id.oss_dealer_url);
		// The URL comes from the current user's preferred dealer, not from the
		// favourite-or-nearest dealer used for booking. Any missing link in that chain hides the
		// view.
		if (pelvizoApp != null && pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().getPreferredDealer() != null
				&& pelvizoApp.getCurrentUser().getPreferredDealer().getUrl() != null) {
			dealerUrl.setText(pelvizoApp.getCurrentUser().getPreferredDealer().getUrl());
			dealerUrl.setVisibility(View.VISIBLE);
		} else {
			dealerUrl.setVisibility(View.GONE);
		}

		CallToActionButton bookButton = ((CallToActionButton) view.findViewById(R.id.oss_book_appt_ctaButton));
		bookButton.setPageName(getString(R.string.oss_book_appt_page_title));

		// Only the label differs between editing and booking; both labels lead to bookAppointment,
		// which checks the same flag again.
		if (mOssHostInterface.isEditingAppointment()) {
			bookButton.setButtonText(getString(R.string.oss_edit_appt_button_text));
		} else {
			bookButton.setButtonText(getString(R.string.oss_book_appt_button_text));
		}

		bookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bookAppointment();
			}
		});

		// Fills the labels before the section listeners are registered.
		setupFragment(view);

		ossVehicleContactInfoView.setVehicleContactInfoListener(this);
		ossServiceRepairView.setServiceRepairListener(this);
		ossDateTimeView.setDateTimeListener(this);
	}

	private void setupFragment(View view) {
		// These six parts of the request feed all the appointment labels below.
		OSSCustomer appointmentCustomer = appointmentRequest.getCustomer();
		Date appointmentTime = appointmentRequest.getScheduledTime();
		OSSSelectedServicesSorted appointmentServices = appointmentRequest.getServices();
		OSSTransportation appointmentTransportation = appointmentRequest.getTransportationOption();
		OSSAdvisor appointmentAdvisor = appointmentRequest.getAdvisor();
		OSSMileage appointmentMileage = appointmentRequest.getMileage();

		CustomFontTextView dateTime = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_date_time);
		if (dateTime != null && appointmentTime != null) {
			// The pattern gives an abbreviated weekday and month, the day, a four-digit year and a
			// 12-hour time with AM/PM. Locale.US keeps the names in English whatever the device
			// language.
			String dateFormatPattern = "EEE, MMM d, yyyy h:mm a";
			SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatPattern, Locale.US);
			String appointmentDateTime = dateFormatter.format(appointmentTime);
			dateTime.setText(appointmentDateTime);
			dateTime.setVisibility(View.VISIBLE);
		}

		CustomFontTextView advisor = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_service_advisor);
		if (advisor != null) {
			// The advisor row is always shown. An advisor with a null name leaves the layout's
			// default text, and no advisor at all means any advisor will do.
			advisor.setVisibility(View.VISIBLE);
			if (appointmentAdvisor != null) {
				String advisorName = appointmentAdvisor.getName();
				if (advisorName != null) {
					advisor.setText(advisorName);
				}
			} else {
				advisor.setText("Any Service Advisor");
			}
		}

		CustomFontTextView transportation = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_transportation);
		// The transportation row appears only when an option with a description was chosen.
		if (transportation != null && appointmentTransportation != null) {
			String transportationDescription = appointmentTransportation.getDescription();
			if (transportationDescription != null) {
				transportation.setText(transportationDescription);
				transportation.setVisibility(View.VISIBLE);
			}
		}

		CustomFontTextView dealerName = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_dealer_name);
		String shortName = dealer.getName();
		if (dealerName != null && shortName != null) {
			dealerName.setText(shortName);
			dealerName.setVisibility(View.VISIBLE);
		}

		CustomFontTextView dealerAddress = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_dealer_address);
		String address = dealer.getLocationSubtitle();

		// Adding the extra Address lines if applicable
		String fullAddress = (dealer.getAddress() != null ? dealer.getAddress() : "");
		// Optional lines are appended, each after a newline. For example, address "12 Main St",
		// null address1 and address2, and subtitle "Town, ST" give "12 Main St\nTown, ST".
		fullAddress += (dealer.getAddress1() != null ? "\n" + dealer.getAddress1() : "");
		fullAddress += (dealer.getAddress2() != null ? "\n" + dealer.getAddress2() : "");
		fullAddress += (address != null ? "\n" + address : "");

		// The zip code carries a leading space, so a ZIP+4 suffix starts after index 6
		String zipCode = (dealer.getZipCode() != null ? " " + dealer.getZipCode() : "");
		// Nine digits "123456789" become " 123456789" of length 10, which is split into "
		// 12345-6789". Five digits " 12345" have length 6 and stay as they are.
		if(zipCode.length() > 6)
			zipCode = zipCode.substring(0, 6) + "-" + zipCode.substring(6);

		// Passing the arguments to the string format
		fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s",
				fullAddress, "", "", "",zipCode);

		// The address stays hidden only when every address part and the zip are null.
		if (dealerAddress != null && !TextUtils.isEmpty(fullDealerAddress)) {
			dealerAddress.setText(fullDealerAddress);
			dealerAddress.setVisibility(View.VISIBLE);
		}

		//Getting the appropriate dealer phone number form the list in order of preference "phone", "sales_phone", "service_phone", "parts_phone" and "body_shop_phone"
		if (!TextUtils.isEmpty(dealer.getPhone())) {
			dealerPhoneNumber = dealer.getPhone();
		} else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
			dealerPhoneNumber = dealer.getSalesPhone();
		} else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
			dealerPhoneNumber = dealer.getServicePhone();
		} else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
			dealerPhoneNumber = dealer.getPartsPhone();
		} else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
			dealerPhoneNumber = dealer.getBodyShopPhone();
		} else {
			// With no number, the number view gets no text, and tapping it does nothing.
			dealerPhoneNumber = null;
		}

		CustomFontTextView dealerNumber = (CustomFontTextView) view.findViewById(R.id.oss_dealer_number);
		if (dealerNumber != null && dealerPhoneNumber != null) {
			String formattedPhoneNumber = Util.formatPhoneNumber(dealerPhoneNumber);
			dealerNumber.setText(formattedPhoneNumber);
			dealerNumber.setVisibility(View.VISIBLE);
		}

		CustomFontTextView vehicleInfo = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_vehicle_info);
		// The text always contains a newline, and a null part becomes the text "null", so the
		// emptiness check below never hides it.
		String vehicleDetails = currentVehicle.getVehicleName() + "\n" + currentVehicle.getSpecification();
		if (vehicleInfo != null && !TextUtils.isEmpty(vehicleDetails)) {
			vehicleInfo.setText(vehicleDetails);
			vehicleInfo.setVisibility(View.VISIBLE);
		}

		CustomFontTextView vin = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_vin);
		String vinNumber = currentVehicle.getVin();
		if (vin != null && !TextUtils.isEmpty(vinNumber)) {
			// The VIN is inserted into the string resource's format.
			vin.setText(String.format(Locale.US, getString(R.string.oss_vin_caps), vinNumber));
			vin.setVisibility(View.VISIBLE);
		} else {
			vin.setVisibility(View.GONE);
		}

		CustomFontTextView mileage = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_maileage);
		int mileageInt = appointmentMileage.getValue();
		// US grouping turns 12345 into "12,345", so the label reads "12,345 miles". The text is
		// never null, so it shows whenever the view exists.
		String mileageNumber = NumberFormat.getNumberInstance(Locale.US).format(mileageInt);
		String mileageText = String.format(Locale.US, "%1$s miles", mileageNumber);
		if (mileage != null && mileageText != null) {
			mileage.setText(mileageText);
			mileage.setVisibility(View.VISIBLE);
		}

		CustomFontTextView customerName = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_customer_name);
		String firstName = (appointmentCustomer.getFirstName() != null ? appointmentCustomer.getFirstName() : "");
		// Only the last name carries a leading space, so first name "Ana" with no last name gives
		// "Ana", and two null names give "", which stays hidden.
		String lastName = (appointmentCustomer.getLastName() != null ? " " + appointmentCustomer.getLastName() : "");
		String fullName = String.format(Locale.US, "%1$s%2$s", firstName, lastName);
		if (customerName != null && !TextUtils.isEmpty(fullName)) {
			customerName.setText(fullName);
			customerName.setVisibility(View.VISIBLE);
		}

		CustomFontTextView departmentName = (CustomFontTextView) view.findViewById(R.id.department_name);
		// Company cars hide the department name. They also have every price on this screen shown
		// as zero.
		if (departmentName != null && currentVehicle.isCompanyCar) {
			departmentName.setVisibility(View.GONE);
		}

		CustomFontTextView email = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_email);
		String emailAddress = appointmentCustomer.getEmail();
		if (email != null && emailAddress != null) {
			email.setText(emailAddress);
			email.setVisibility(View.VISIBLE);
		}

		CustomFontTextView customerNumber = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_customer_number);
		String customerPhoneNumber = appointmentCustomer.getPhoneNumber();
		// The fallbacks run in order: the request's number, then the user's home, mobile and work
		// numbers. Each step runs only while no non-empty number has been found and a current user
		// exists.
		if (customerPhoneNumber == null || TextUtils.isEmpty(customerPhoneNumber)) {
			if (mCurrentUser != null) {
				customerPhoneNumber = mCurrentUser.getUserHomePhoneNumber();
			}
		}
		if (customerPhoneNumber == null || TextUtils.isEmpty(customerPhoneNumber)) {
			if (mCurrentUser != null) {
				customerPhoneNumber = mCurrentUser.getUserMobilePhoneNumber();
			}
		}
		if (customerPhoneNumber == null || TextUtils.isEmpty(customerPhoneNumber)) {
			if (mCurrentUser != null) {
				customerPhoneNumber = mCurrentUser.getUserWorkPhoneNumber();
			}
		}
		if (customerNumber != null && customerPhoneNumber != null) {
			String formattedCustomerNumber = Util.formatPhoneNumber(customerPhoneNumber);
			customerNumber.setText(formattedCustomerNumber);
			customerNumber.setVisibility(View.VISIBLE);
		}

		if (appointmentServices != null) {
			NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
			LinearLayout serviceLayout = (LinearLayout) view.findViewById(R.id.oss_book_appt_services_container);
			if (serviceLayout != null) {
				// The service section is kept if any of the three lists has an entry, and hidden
				// as a whole otherwise. addServices itself skips lists that are null or empty.
				if ((appointmentServices.getSelectedRepairs() != null && !appointmentServices.getSelectedRepairs().isEmpty()) ||
						((appointmentServices.getSelectedFactoryRequiredServices() != null && !appointmentServices.getSelectedFactoryRequiredServices().isEmpty()) ||
								(appointmentServices.getSelectedDealerRecommendedServices() != null && !appointmentServices.getSelectedDealerRecommendedServices().isEmpty()))) {
					addServices(getString(R.string.oss_repair_service), appointmentServices.getSelectedRepairs(), serviceLayout, nf);
					addServices(getString(R.string.oss_factory_required_service), appointmentServices.getSelectedFactoryRequiredServices(), serviceLayout, nf);
					addServices(getString(R.string.oss_dealer_recommended_service), appointmentServices.getSelectedDealerRecommendedServices(), serviceLayout, nf);
				} else {
					view.findViewById(R.id.oss_service_group).setVisibility(View.GONE);
				}
			}

			CustomFontTextView subtotal = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_payment_subtotal);
			CustomFontTextView tax = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_payment_tax);
			CustomFontTextView total = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_payment_total);
			OSSServicesPriceSummary priceSummary = appointmentServices.getSummary();
			if (priceSummary != null) {
				// The subtotal is the total minus both tax parts. For example, a total of 110.00
				// with taxes 8.00 and taxesGt 2.00 gives a tax of 10.00 and a subtotal of 100.00,
				// shown as "$100.00".
				float totalCost = priceSummary.getTotal();
				float taxCost = priceSummary.getTaxes() + priceSummary.getTaxesGt();
				float subtotalCost = totalCost - taxCost;
				if (subtotal != null) {
					subtotal.setText(nf.format(currentVehicle.isCompanyCar ? 0.0 : subtotalCost));
				}
				if (tax != null) {
					tax.setText(nf.format(currentVehicle.isCompanyCar ? 0.0 : taxCost));
				}
				if (total != null) {
					total.setText(nf.format(currentVehicle.isCompanyCar ? 0.0 : totalCost));
				}
			} else {
				// Without a summary, all three amounts show the zero that the US currency format
				// would print.
				subtotal.setText("$0.00");
				tax.setText("$0.00");
				total.setText("$0.00");
			}
		}
	}

	/**
	 * Appends one inflated row per service, showing its name and its US-currency price (zero for
	 * company cars). The generic bound lets the repair, factory-required and dealer-recommended
	 * lists, whatever their OSSService subtype, share this code. Rows are added in list order, and
	 * only the last row of each group gets a bottom margin, which separates the groups.
	 */
	private <T extends OSSService> void addServices(String serviceType, ArrayList<T> ossServices, LinearLayout serviceLayout, NumberFormat nf) {
		if (ossServices != null && !ossServices.isEmpty()) {
			View serviceItem;
			CustomFontTextView ssName;
			CustomFontTextView ssPrice;

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < ossServices.size(); i++) {
				OSSService currentRepair = ossServices.get(i);
				// Inflating with a null parent drops the item root's layout parameters, so the
				// last row gets explicit parameters below.
				serviceItem = inflater.inflate(R.layout.oss_service_item, null);
				ssName = (CustomFontTextView) serviceItem.findViewById(R.id.oss_ss_name);
				if (ssName != null) {
					ssName.setText(currentRepair.getName());
				}
				ssPrice = (CustomFontTextView) serviceItem.findViewById(R.id.oss_ss_price);
				if (ssPrice != null) {
					ssPrice.setText(nf.format(currentVehicle.isCompanyCar ? 0.0 : currentRepair.getPrice()));
				}
				if (i == ossServices.size() - 1) {
					LinearLayout.LayoutParams lp =
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The 20 is in pixels, because setMargins takes pixel values.
					lp.setMargins(0, 0, 0, 20);
					serviceItem .setLayoutParams(lp);
				}
				serviceLayout.addView(serviceItem);
			}
		}
	}

	/**
	 * Shared by the book and update calls. start shows the full-page progress, and success and
	 * failure both wait for that progress to hide before changing the screen.
	 */
	private FCAAsyncCallback<OSSApptInfo, FCAClientException> updateOrBookApptCallback = new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {

		@Override
		public void start() {
			pelvizoFragmentCallback.showFullPageProgress();
		}

		@Override
		public void success(final OSSApptInfo result) {
			// The details screen is launched only after the progress has hidden.
			pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
				@Override
				public void onTryHideSuccessful() {
					String serializedResult = OSSApptInfo.serialize(result);
					Intent intent = new Intent(getContext(), OssActivityApptDetailsNew.class);
					// The appointment travels as a serialized string, together with a created
					// flag, the vehicle, the dealer and the user, for the details screen.
					intent.putExtra("appt_details_arg_appt_info", serializedResult);
					intent.putExtra("appt_arg_appt_created", true);
					intent.putExtra("appt_arg_vehicle_info", currentVehicle);
					intent.putExtra("appt_arg_dealer_info", dealer);
					intent.putExtra("appt_arg_user_info", mOssHostInterface.getOssCurrentUser());
					startActivity(intent);
					// The host is told of the confirmation right after the details screen starts.
					mOssHostInterface.confirmedAppointment();
				}
			});

			if (!mOssHostInterface.isEditingAppointment()) {
				// The appointment id is the last path segment of the self link; a href ending in
				// "/987" yields "987". A purchase is tracked only for new bookings, not for edits.
				String selfLink = result.getAppointmentLink().getHref();
				String[] linkParts = selfLink.split("/");
				String apptId = linkParts[linkParts.length - 1];
				AnalyticsUtil.adobeTrackPurchaseAction(result.getServices(), apptId, false, dealer, pelvizoApp.getCurrentUser());
			}
			AnalyticsUtil.adobeTrackAction("OssComplete", "OssComplete", "default", null);

			// Order amount for Adobe Analytics
			float orderAmount = result.getServices().getSummary().getTotal();
			AnalyticsUtil.adobeLifetimeValueIncrease(orderAmount, "OSSComplete", "default");
		}

		@Override
		public void failure(FCAClientException ossBookRequestException) {
			pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
				@Override
				public void onTryHideSuccessful() {
					mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							// Retrying repeats bookAppointment with the same request and callback,
							// so start shows the progress again.
							bookAppointment();
						}
					});
				}
			});
		}

		@Override
		public void complete() {
			// No-op.
		}
	};


	/**
	 * Method launches a dialog Intent to call dealer.
	 */
	private void launchCallDealerIntent() {
		// Without a number nothing happens. The dialog text inserts the raw, unformatted number.
		if (dealerPhoneNumber != null) {
			Util.makePhoneCallIntent(
					dealerPhoneNumber,
					getActivity(),
					String.format(Locale.US, getString(R.string.call_number), dealerPhoneNumber), null);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.oss_dealer_url) {
			if(pelvizoApp.getCurrentUser().getPreferredDealer() != null && pelvizoApp.getCurrentUser().getPreferredDealer().getUrl() != null) {
				if (DeviceFeatureUtil.hasNetworkConnection(getContext())) {
					String url = pelvizoApp.getCurrentUser().getPreferredDealer().getUrl();
					if(!url.startsWith("http")) {
						url = "http://" + url;
					}
					Util.startWebActivity(activity, url);
				} else {
					AlertDialogUtil.showDefaultNetworkConnectionError(activity);
				}
			}
		}
	}

	@Override
	public void onVehicleContactInfoEditBtnClick() {
		// Pops the review, date-time and service-repair entries (3) to return to the vehicle and
		// contact step.
		String[] tagsToPop = {"tag_fragment_book_appt", "tag_fragment_date_time", "tag_fragment_service_repair"};
		mOssHostInterface.removeFragmentToSpecificFragment(tagsToPop, 3);
	}

	@Override
	public void onServiceRepairEditBtnClick() {
		String[] tagsToPop = {"tag_fragment_book_appt", "tag_fragment_date_time"};
		// Pops the review and date-time entries (2) to return to the service and repair step.
		mOssHostInterface.removeFragmentToSpecificFragment(tagsToPop, 2);
	}

	@Override
	public void onDateTimeEditBtnClick() {
		// Date and time is the step just before this one, so a single back step is enough.
		pelvizoFragmentCallback.goBack();
	}

	private void bookAppointment() {
		// The update path reads the department, request and appointment id from the host again.
		// The booking path uses the fields captured in onCreate and posts to the department's
		// edit-appointments link.
		boolean isEditingAppointment = mOssHostInterface.isEditingAppointment();

		// The dealer's location id is tracked on every attempt, retries included.
		AnalyticsUtil.adobeTrackAction("DealerID", "DealerID", dealer.getLocationId(), null);
		if (isEditingAppointment) {
			FCAOSSClient.getInstance().updateAppointment(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
					dealer.getOSSDealerId(),
					dealer.getOssPilotFlag(),
					String.valueOf(mOssHostInterface.getOssDealerDepartment().getId()),
					mOssHostInterface.getApptRequestObject(),
					mOssHostInterface.getAppointmentId(),
					updateOrBookApptCallback);
		} else {
			FCAOSSClient.getInstance().bookAppointmentFromOSSLink(pelvizoApp.getFCAEnvironment(), getActivity(),
					getLoggingTag(),
					// Appointment Link
					dealerDepartment.getEditAppointmentsLink(),
					dealer.getOSSDealerId(),
					dealer.getOssPilotFlag(),
					// Appointment request
					appointmentRequest,
					// Callback
					updateOrBookApptCallback);
		}
	}
}
