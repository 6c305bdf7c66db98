/*
 * Shows a vehicle's service history as a list. On resume it picks a page state from the current
 * user and vehicle: a guest sign-in prompt, a non-owner panel with linked help texts, an
 * add-vehicle prompt, or loading. When loading, it fires three asynchronous requests: two history
 * lists and a maintenance call that supplies the last odometer reading. Each callback sets its own
 * acquired flag and calls handleRequestResults, which acts only once all three flags are set, then
 * shows an error, a no-history panel or the sorted merged list. The inner RecordsAdapter lays out
 * a header row, an optional current-mileage row and the history rows, and long-pressing a
 * non-CHRYSLER_ITEM row offers a remote delete.
 */
package com.pelvizo.companion.features.maintenance.records;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryServiceCategory;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.features.maintenance.MaintenanceFragmentSectionTabs;
import com.pelvizo.companion.features.more.customercare.CustomerCareLaunchType;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MaintenanceRecordsFragmentSectionTab extends PelvizoFragment {
	
	/**
	 * Created lazily by populateList and kept across resumes; onResume empties it rather than
	 * replacing it.
	 */
	RecordsAdapter adapter;

	BrandedProgressGif progress;
	
	View errorLayout;
	CustomFontTextView errorTextTitle, errorTextBody;
	CallToActionButton errorButton;
    private View mViewNonOwner;
    private CustomFontTextView mVerifyVinDescription, mReviewYourProfile, mReviewYourProfileNote, mCustomerCare;

	RecyclerView list;
	
	/**
	 * Shared accumulator that both history success callbacks append to; getFullHistory clears it
	 * before each load, and the adapter copies its contents rather than holding it.
	 */
	ArrayList<CombinedHistoryItem> historyItems;
	/**
	 * Each flag turns true once its request has answered, whether it succeeded or failed;
	 * handleRequestResults does nothing until all three are true.
	 */
	boolean chryslerHistoryAcquired, nonchryslerHistoryAcquired, mileageAcquired;
	/**
	 * The error view is chosen only when both of these are true; if one history request fails, the
	 * other's items are still shown.
	 */
	boolean chryslerRequestReceivedError, nonchryslerRequestReceivedError;
	/**
	 * Also read by the adapter, where a failed mileage request hides the current-mileage row.
	 */
	boolean mileageRequestReceivedError;
	/**
	 * Attached to every non-CHRYSLER_ITEM built from a response; it is replaced only when a
	 * response carries a non-empty category list, so otherwise the previous map is reused.
	 */
	ArrayMap<String, String> nonchryslerServiceCategories;
	/**
	 * Last odometer reading from the maintenance request; 0 means unknown and is shown as such in
	 * the mileage row.
	 */
	int currentVehicleMileage;
	/**
	 * Null disables the acquired-date filter, so every returned item is kept.
	 */
	Date currentVehicleAcquiredDate;
	/**
	 * Set by the long-press handler and consumed by onContextItemSelected, because the context
	 * menu itself does not say which row was pressed.
	 */
	CombinedHistoryItem selectedItem;
	
	UserManagerInterface currentUser;
	VehicleManagerInterface currentVehicle;
	
	PelvizoApp pelvizoApp;
	
	MaintenanceFragmentSectionTabs.MaintenanceHomeCallback callback;
	
	int environment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pelvizoApp = PelvizoApp.getInstance();
		// Requires this fragment to be hosted by a MaintenanceFragmentSectionTabs; any other
		// parent fails this cast.
		callback = ((MaintenanceFragmentSectionTabs) getParentFragment()).getCallback();
		
		// Get our FCA environment for API calls
		environment = pelvizoApp.getFCAEnvironment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ArrayMap<String, String> subsectionHash = new ArrayMap<>();
		subsectionHash.put("section", "sectionMaintenance");
		subsectionHash.put("subsection", "subSectionHistory");
		// Tracked on every view creation, so returning to the tab records the subsection again.
		AnalyticsUtil.adobeTrackAction("subsection", subsectionHash);
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_maintenance_records, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progress = (BrandedProgressGif) view.findViewById(R.id.maintenance_records_progress);
		selectedItem = null;
		
		list = (RecyclerView) view.findViewById(R.id.maintenance_records_list);
		// Needed so that list.showContextMenu from a row's long click reaches onCreateContextMenu
		// with v equal to list.
		registerForContextMenu(list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayout.VERTICAL);
		list.setLayoutManager(layoutManager);

		SimpleListDecoration listDecoration = new SimpleListDecoration(LinearLayout.VERTICAL, 
				ContextCompat.getDrawable(getActivity(), R.drawable.list_divider_inset));
		list.addItemDecoration(listDecoration);

		errorLayout = view.findViewById(R.id.mantenance_records_error_layout);
		errorTextTitle = (CustomFontTextView) view.findViewById(R.id.maintenance_records_error_text_title);
		errorTextBody = (CustomFontTextView) view.findViewById(R.id.maintenance_records_error_text_body);
		errorButton = (CallToActionButton) view.findViewById(R.id.maintenance_records_error_button);
		
		mViewNonOwner = view.findViewById(R.id.maintenance_records_non_owner_group);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Drops requests still tagged with this fragment's logging tag, so answers from an earlier
		// resume do not write into the flags and list that are reset below.
		FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
		
		// Get current user/vehicle info
		currentUser = pelvizoApp.getCurrentUser();
		currentVehicle = currentUser != null ? currentUser.getCurrentVehicle() : null;
		// Must run before the requests start, because their success callbacks filter items by this
		// date.
		updateVehicleAcquiredDate();
        
		if (adapter != null) {
			// Emptying the adapter makes hasData false, so setPageState shows the spinner instead
			// of stale rows.
			adapter.setAdapterHistoryList(null, 0);
		}
		
		// Reset flow control switches to false
		nonchryslerHistoryAcquired = false;
		chryslerHistoryAcquired = false;
		nonchryslerRequestReceivedError = false;
		chryslerRequestReceivedError = false;
		mileageAcquired = false;
		mileageRequestReceivedError = false;
		
		// With every flag reset to false, an owned vehicle lands in setPageState's loading branch.
		setPageState();
	}
	
	private void setPageState() {

        if(currentUser == null || currentVehicle == null) {
            // Both history flags are set here only because showError draws nothing unless they are
            // true.
            nonchryslerHistoryAcquired = true;
            chryslerHistoryAcquired = true;
            showError();
            return;
        }
		// Guest users get a sign-in prompt, and no requests are made.
		if (currentUser.isGuestUser()){
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            mViewNonOwner.setVisibility(View.GONE);
			
			errorLayout.setVisibility(View.VISIBLE);
			errorTextTitle.setVisibility(View.VISIBLE);
            errorTextTitle.setText(R.string.error_generic_title_user_info);
			errorTextBody.setText(R.string.error_generic_message_user_signin);

			errorButton.setVisibility(View.VISIBLE);
			errorButton.setBrand(pelvizoApp.getCurrentBrand());
			errorButton.setButtonText(getString(R.string.error_generic_botton_user_signin));
			errorButton.setButtonIcon(null);
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// Leaves the guest session by going back to the landing screen.
					NavigationUtil.signOutToLanding(getActivity());
                }
            });
		}
		else if(!currentVehicle.isOwnedVehicle() && currentVehicle.isValidVINVehicle())
		{
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
			errorLayout.setVisibility(View.GONE);
			errorTextTitle.setVisibility(View.GONE);
			
			mViewNonOwner.setVisibility(View.VISIBLE);

            // The panel's text views are looked up on each visit to this branch, not in
            // onViewCreated.
            mVerifyVinDescription = (CustomFontTextView) mViewNonOwner.findViewById(R.id.description_verify_your_vin);
            mReviewYourProfile = (CustomFontTextView) mViewNonOwner.findViewById(R.id.text_review_your_profile);
            mReviewYourProfileNote = (CustomFontTextView) mViewNonOwner.findViewById(R.id.text_note);
            mCustomerCare = (CustomFontTextView) mViewNonOwner.findViewById(R.id.text_customer_care);
            
            makeVerifyVinDescriptionSpannable();
            makeReviewProfileSpannable();

			SpannableString noteString = new SpannableString(getResources().getString(R.string.description_owner_of_vehicle));
			// Styles characters 0 to 5 of the note; the resource string must be at least five
			// characters long, or setSpan throws IndexOutOfBoundsException.
			noteString.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
			noteString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 5, 0);
            mReviewYourProfileNote.setText(noteString);
            makCustoerCareSpannable();
            
        }
		else if(!currentVehicle.isOwnedVehicle()) 
		{
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            mViewNonOwner.setVisibility(View.GONE);
			
			errorLayout.setVisibility(View.VISIBLE);
			errorTextTitle.setVisibility(View.VISIBLE);
            errorTextTitle.setText(R.string.error_generic_title_user_info);
			errorTextBody.setText(R.string.error_generic_message_vehicle_add);

			errorButton.setVisibility(View.VISIBLE);
			errorButton.setBrand(pelvizoApp.getCurrentBrand());
			errorButton.setButtonText(getString(R.string.error_generic_botton_add));
			errorButton.setButtonIcon(null);
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					Intent intent = new Intent(getActivity(), AddVehicleActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
		}
		else 
		{
			// Step 1: Set the views to the appropriate state based on whether or not data already exists
			if (adapter != null && adapter.hasData()) {
				// Show the data we have
				errorLayout.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                mViewNonOwner.setVisibility(View.GONE);
				populateList(null, 0);
			} else if (nonchryslerHistoryAcquired && chryslerHistoryAcquired
					&& (!nonchryslerRequestReceivedError || !chryslerRequestReceivedError)) {
				showNoHistory();
			} else {
				// Need to request data; show spinner
				errorLayout.setVisibility(View.GONE);
				list.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                mViewNonOwner.setVisibility(View.GONE);
			}
			
			// Step 2: Request data
			getFullHistory();
			acquireVehicleMileage();
		}
	}

    /**
     * Makes one fixed character range of the verify-VIN text tappable, bold and brand-coloured,
     * with a tap opening the garage screen.
     */
    private void makeVerifyVinDescriptionSpannable() {
        SpannableString spanString = new SpannableString(getString(R.string.description_verify_your_vin));
        spanString.setSpan(new ClickableSpan() {
            public void onClick(View view) {
                // The analytics call and the navigation run 200 ms after the tap, posted through a
                // Handler on the thread that handled the tap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsUtil.adobeTrackAction(
                                "ctaClick", true, "ctaClick", "Manage your garage",
                                getString(R.string.title_maintenance));
                        Intent intent = new Intent(getActivity(), YourGarageActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    }
                }, 200);
            }

            // Replaces the default link look with an underline in the brand foreground colour.
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(4)));
            }
        }, 76, 94, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);// set clickable word range and set click event
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 76, 94, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mVerifyVinDescription.setText(spanString);
        // ClickableSpan only receives taps when the TextView uses a LinkMovementMethod.
        mVerifyVinDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same pattern as the verify-VIN text, over characters 82 to 101, with a tap opening the
     * account screen.
     */
    private void makeReviewProfileSpannable() {
		SpannableString spanString = new SpannableString(getString(R.string.description_review_your_profile));
		spanString.setSpan(new ClickableSpan() {
			public void onClick(View view) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						AnalyticsUtil.adobeTrackAction(
								"ctaClick", true, "ctaClick", "Go to your account",
								getString(R.string.title_maintenance));
						Intent intent = new Intent(getActivity(), YourAccountActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
					}
				}, 200);
			}

			public void updateDrawState(TextPaint ds) {// override updateDrawState
				super.updateDrawState(ds);
				ds.setUnderlineText(true);
				ds.setColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(4)));
			}
		}, 82, 101, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);// set clickable word range and set click event
		spanString.setSpan(new StyleSpan(Typeface.BOLD), 82, 101, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mReviewYourProfile.setText(spanString);
		mReviewYourProfile.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Same pattern over characters 43 to 56; a tap opens customer care.
	 */
	private void makCustoerCareSpannable() {
		SpannableString spanString = new SpannableString(getString(R.string.error_generic_title_user_info_customer_care));
		spanString.setSpan(new ClickableSpan() {
			public void onClick(View view) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						AnalyticsUtil.adobeTrackAction(
								"ctaClick", true, "ctaClick", "Customer Care",
								getString(R.string.title_maintenance));
                        Intent intent = new Intent(getActivity(), CustomerCareActivity.class);
                        // The launch-type extra tells CustomerCareActivity which customer care
                        // flow to open.
                        intent.putExtra("fragment_customer_care_launch_type", CustomerCareLaunchType.CUSTOMER_CARE);
                        startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
					}
				}, 200);
			}

			public void updateDrawState(TextPaint ds) {// override updateDrawState
				super.updateDrawState(ds);
				ds.setUnderlineText(true);
				ds.setColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(4)));
			}
		}, 43, 56, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);// set clickable word range and set click event
		spanString.setSpan(new StyleSpan(Typeface.BOLD), 43, 56, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mCustomerCare.setText(spanString);
		mCustomerCare.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onStop() {

		// Cancels this fragment's tagged requests before the framework stop runs, so their
		// callbacks are not left to update views that are no longer visible.
		FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());

		super.onStop();
	}
	
	/*
	 * Get full non-Chrysler and Chrysler service history for this vehicle
	 */
	private void getFullHistory() {
		// Flow control switch; this will be set to true once VADB responds to a request for the full history (including a valid error)
		nonchryslerHistoryAcquired = false;
		nonchryslerRequestReceivedError = false;
		chryslerHistoryAcquired = false;
		chryslerRequestReceivedError = false;
		
		// Make a new history list
		if (historyItems == null) {
			// The list is reused once created, so its identity stays the same across reloads.
			historyItems = new ArrayList<>();
		} else {
			historyItems.clear();
		}

		// Check if the user has a social state
		boolean hasSocialState = (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState());
		
		// Get non-Chrysler service history
		FCAVADBClient.getNonChryslerVehicleServiceHistory(this.environment, getActivity(), 
				getLoggingTag(), 
				currentVehicle.getVIN(), 
				currentUser.getUserId(), 
				currentUser.getVADBOauthCredentials(),
				hasSocialState,
				SignInUtil.getEncodedGigyaToken(),
				SignInUtil.getEncodedGigyaSecret(),
				new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {
			
			@Override
			public void start() {				
				log("begin get non chrysler history");
			}
			
			@Override
			public void success(NonChryslerHistoryStatusData responseData) {
				
				// Flow control: Mark that we've acquired history
				nonchryslerHistoryAcquired = true;
				nonchryslerRequestReceivedError = false;
				
				// Get history list & service category map from response
				if (responseData.getServiceHistoryList().getList() == null
						|| responseData.getServiceHistoryList().getList().isEmpty()) {
					// No history for this vehicle; the request still counts as successful
					return;
				}

				ArrayList<NonChryslerHistoryServiceCategory> serviceCategoryList = responseData.getServiceCategoryList().getList();
				// The map is swapped only when categories were returned; otherwise items get the
				// map kept from an earlier response, or null.
				if (serviceCategoryList != null && !serviceCategoryList.isEmpty()) {
					nonchryslerServiceCategories = responseData.getServiceCategoryList().getServiceCategoryMap();
				}
				
				// Sanitize history list; drop items serviced on or before the acquired date
				ArrayList<CombinedHistoryItem> listHoldingMap = new ArrayList<>();
				for (NonChryslerHistoryItem item : responseData.getServiceHistoryList().getList()) {
					// Drops any item whose service date is on or before the acquired date: a
					// service on the acquired day itself is skipped, and one a day later is kept.
					// An item without a date is always kept.
					if (currentVehicleAcquiredDate != null && item.getService_date() != null 
							&& !currentVehicleAcquiredDate.before(item.getService_date())) {
						continue;
					} else {
						CombinedHistoryItem combinedItem = new CombinedHistoryItem(item);
						combinedItem.setNonchryslerServiceCategoryMap(nonchryslerServiceCategories);
						listHoldingMap.add(combinedItem);
					}
				}
				
				// Add any saved items to the list
				historyItems.addAll(listHoldingMap);

				log("successful get non chrysler history");
			}
			
			@Override
			public void failure(FCAClientException e) {
				// A failure still marks the request as answered, so handleRequestResults can
				// proceed.
				nonchryslerHistoryAcquired = true;
				nonchryslerRequestReceivedError = true;
				log("NonChrysler History request error: " + e.getMessage());
			}
			
			@Override
			public void complete() {
				handleRequestResults();
			}
		});
		
		// Get Chrysler service history
		FCAVADBClient.getChryslerVehicleServiceHistory(this.environment, getActivity(), 
				getLoggingTag(), 
				currentVehicle.getVIN(), 
				currentUser.getUserId(), 
				currentUser.getVADBOauthCredentials(),
				hasSocialState,
				SignInUtil.getEncodedGigyaToken(),
				SignInUtil.getEncodedGigyaSecret(),
				new FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException>() {
			
			@Override
			public void start() {				
				log("begin get chrysler history");
			}
			
			@Override
			public void success(ChryslerHistoryStatusData responseData) {
				
				// Flow control: Mark that we've acquired history
				chryslerHistoryAcquired = true;
				chryslerRequestReceivedError = false;
				
				// Get history list & service category map from response
				if (responseData.getHistoryObject() == null
						|| responseData.getHistoryObject().getHistoryItems() == null) {
					// No history for this vehicle; the request still counts as successful
					log("successful get chrysler history");
					return;
				}
				
				// Sanitize history list; drop items serviced on or before the acquired date
				ArrayList<CombinedHistoryItem> listHoldingMap = new ArrayList<>();
				for (ChryslerHistoryItem item : responseData.getHistoryObject().getHistoryItems()) {
					if (currentVehicleAcquiredDate != null && item.getServiceDate() != null 
							&& !currentVehicleAcquiredDate.before(item.getServiceDate())) {
						continue;
					} else {
						listHoldingMap.add(new CombinedHistoryItem(item));
					}
				}
				
				// Add any saved items to the list
				historyItems.addAll(listHoldingMap);

				log("successful get chrysler history");
			}
			
			@Override
			public void failure(FCAClientException e) {
				chryslerHistoryAcquired = true;
				// API error code "2000" is treated as a non-error answer with no items, so it
				// never counts toward the both-failed error view.
				if (!TextUtils.isEmpty(e.getApiErrorCode()) && e.getApiErrorCode().equals("2000")) {
					chryslerRequestReceivedError = false;
				} else {
					chryslerRequestReceivedError = true;
				}
				log("Chrysler History request error: " + e.getMessage());
			}
			
			@Override
			public void complete() {
				handleRequestResults();
			}
		});
	}
	
	/*
	 * Update vehichle aquired date. In order to prevent dates from showing up in the history
	 * that precede the acquired date, we need to know what it is
	 */
	private void updateVehicleAcquiredDate() {
		if (currentVehicle != null) {
			String aquiredStr = currentVehicle.getDateAquired();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			
			try {
				// The string must be in yyyy-MM-dd form. If parsing fails, no acquired date is
				// used.
				currentVehicleAcquiredDate = dateFormat.parse(aquiredStr);
			} catch (Exception e) {
				currentVehicleAcquiredDate = null;
				stacktrace(e);
			}
		}
	}
	
	/*
	 * Get what Chrysler thinks is the mileage of the current vehicle. This lets us know when a user
	 * may be less up to date than their actual mileage
	 */
	private void acquireVehicleMileage() {
		// Mileage is reset to 0 so that a failed request shows the unknown-mileage text instead of
		// a stale reading.
		mileageAcquired = false;
		mileageRequestReceivedError = false;
		currentVehicleMileage = 0;
		boolean hasSocialState = (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState());
		FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(),
				getLoggingTag(),
				currentVehicle.getVIN(),
				currentUser.getUserId(),
				currentUser.getVADBOauthCredentials(),
				hasSocialState,
				SignInUtil.getEncodedGigyaToken(),
				SignInUtil.getEncodedGigyaSecret(),
				new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
					@Override
					public void start() {
					}

					@Override
					public void success(MaintenanceStatusData responseData) {
						// The schedule's last odometer reading becomes the mileage used by
						// populateList and the mileage row.
						int mileage = responseData.getMileageSchedule().getLastOdometerReading();
						if (mileage != currentVehicleMileage) {
							currentVehicleMileage = mileage;
						}
					}

					@Override
					public void failure(FCAClientException e) {
						log("Unable to get mileage for current vehicle: " + e.getMessage());
						// Read by shouldShowCurrentMileageItem, which hides the mileage row when
						// this request failed.
						mileageRequestReceivedError = true;
					}

					@Override
					public void complete() {
						// Set in complete rather than success, so a failed mileage request still
						// lets the page finish loading.
						mileageAcquired = true;
						handleRequestResults();
					}
				});
	}
	
	/*
	 * Check to see if we can either display the acquired history list(s) or if at least one of them
	 * have failed to be acquired
	 */
	private void handleRequestResults() {
		// Called by all three request callbacks; only the last of them to finish gets past this
		// check.
		if (nonchryslerHistoryAcquired && chryslerHistoryAcquired && mileageAcquired) {
			// Both history requests failing means error; if only one failed, whatever the other
			// returned is shown.
			if (nonchryslerRequestReceivedError && chryslerRequestReceivedError) {
				showError();
			} else if (historyItems == null || historyItems.isEmpty()) {
				showNoHistory();
			} else {
				// Sorted by CombinedHistoryItem's natural order, so items from both sources are
				// interleaved.
				Collections.sort(historyItems);
				populateList(historyItems, currentVehicleMileage);
			}
		}
	}
	
	/*
	 * Show the error view
	 */
	private void showError() {
		// Does nothing unless both history requests have answered; setPageState's null user or
		// vehicle path sets both flags for this reason.
		if (nonchryslerHistoryAcquired && chryslerHistoryAcquired) {
			progress.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
			
			errorLayout.setVisibility(View.VISIBLE);
			errorTextTitle.setVisibility(View.VISIBLE);
            errorTextTitle.setText(R.string.error_generic_title_maintenance_connection);
			errorTextBody.setText(R.string.error_generic_message_maintenance_connection);
			errorButton.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Show the no history view
	 */
	private void showNoHistory() {
		list.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		errorTextTitle.setVisibility(View.GONE);
		// For a vehicle that is not owned, only the body text visibility changes here; the button
		// is left as it was.
		if (currentVehicle.isOwnedVehicle()) {
			errorTextBody.setText(R.string.error_generic_message_maintenance_reminder);
			errorButton.setVisibility(View.VISIBLE);
			errorButton.setBrand(pelvizoApp.getCurrentBrand());
			errorButton.setButtonText(getString(R.string.maintenance_button_add_item));
			errorButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.plus));
			errorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passing null asks the parent callback to create a new item, seeded with the
					// current mileage.
					callback.historyAddEditItem(null, currentVehicleMileage);
				}
			});
		}
	}
	
	/*
	 * Populate the list with data
	 */
	private void populateList(ArrayList<CombinedHistoryItem> listItems, int mileage) {

		if (adapter == null) {
			adapter = new RecordsAdapter();
		}
		// The adapter is attached on every call, so the RecyclerView is bound even the first time
		// data arrives.
		list.setAdapter(adapter);
		list.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
		if (listItems != null && !listItems.isEmpty()) {
			int maxMileage = mileage;
			for (CombinedHistoryItem tempItem : listItems) {
				if (tempItem.getItemType() == CombinedHistoryItem.CHRYSLER_ITEM
						&& tempItem.getOdometer() > maxMileage) {
					maxMileage = tempItem.getOdometer();
				}
			}

			if (maxMileage > mileage) {
				setOdometer(maxMileage);
			} else {
				progress.setVisibility(View.GONE);
			}
			// The adapter copies historyItems and shows maxMileage, so its mileage row may be
			// higher than currentVehicleMileage.
			adapter.setAdapterHistoryList(historyItems, maxMileage);
		} else {
			// With no items, only the spinner is hidden; setPageState reaches this with null to
			// redisplay rows the adapter already holds.
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Saves the given reading remotely; the spinner is hidden when the call completes, whatever
	 * the outcome.
	 */
	private void setOdometer(final int miles) {
		// Kick off the API call to save the odometer
		boolean hasSocialState = (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState());
		FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(), 
				getContext(), 
				getLoggingTag(), 
				currentVehicle.getVIN(), 
				currentUser.getUserId(), 
				miles,
				currentUser.getVADBOauthCredentials(),
				hasSocialState,
				SignInUtil.getEncodedGigyaToken(),
				SignInUtil.getEncodedGigyaSecret(),
				new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
					
					@Override
					public void start() {
					}
					
					@Override
					public void complete() {
						progress.setVisibility(View.GONE);
					}
					
					@Override
					public void failure(FCAClientException e) {
						// Show an error dialog; on retry, re-hit this function
						final Activity currentActivity = getActivity();
						if (currentActivity != null) {
							currentActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									AlertDialogUtil.showDefaultDialog(currentActivity, 
											R.string.title_warning, 
											R.string.error_generic_message_mileage, 
											R.string.generic_alert_dialog_retry,
											R.string.generic_alert_dialog_cancel,
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Just recall this function; no need to overcomplicate things
											setOdometer(miles);
										}
									},
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
								}
							});
						}
					}
					
					@Override
					public void success(MaintenanceStatusData responseData) {
					}
				});
	}
	
	/**
	 * Only owners may open the mileage editor from the current-mileage row.
	 */
	private boolean canEditMileage() {
		return currentVehicle.isOwnedVehicle();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the mileage was updated, refresh the vehicle data
		if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
			currentVehicle = currentUser.getCurrentVehicle();
			updateVehicleAcquiredDate();
			acquireVehicleMileage();
		}

	}

	@Override
	protected boolean shouldRetainInstance() {
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the history list gets the record menu; other views use the default handling.
		if (v == list) {
			getActivity().getMenuInflater().inflate(R.menu.overflow_menu_record, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.maintenance_delete_item) {
			// Uses the row remembered by the long-press handler.
			deleteHistoryItem(selectedItem);
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Deletes one user-entered item on the server and removes it from the adapter on success;
	 * historyItems is not changed, so the next reload returns whatever the server now holds.
	 */
	private void deleteHistoryItem(final CombinedHistoryItem item) {
		// Do a check to see if the user has a social state
		boolean hasSocialState = (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState());
		
		//Invoke the VADB operaiton
		FCAVADBClient.deleteNonChryslerServiceHistoryItem(pelvizoApp.getFCAEnvironment(),
				getActivity(),
				getLoggingTag(),
				currentVehicle.getVIN(),
				currentUser.getUserId(),
				item.getNonChryslerId(),
				currentUser.getVADBOauthCredentials(),
				hasSocialState,
				SignInUtil.getEncodedGigyaToken(),
				SignInUtil.getEncodedGigyaSecret(),
				new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {

					@Override
					public void start() {
						progress.setVisibility(View.VISIBLE);
					}

					@Override
					public void success(NonChryslerHistoryStatusData responseData) {
						progress.setVisibility(View.GONE);
						adapter.removeItem(item);
					}

					@Override
					public void failure(FCAClientException e) {
						progress.setVisibility(View.GONE);
						AlertDialogUtil.showDefaultDialog(getActivity(),
								R.string.title_warning,
								R.string.error_generic_message_maintenance_delete,
								R.string.generic_alert_dialog_retry,
								R.string.generic_alert_dialog_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Retrying repeats the whole delete for the same item.
										deleteHistoryItem(item);
									}
								},
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
					}

					@Override
					public void complete() {
					}
				});
	}

	/**
	 * Rows are laid out as follows: position 0 is the header text, position 1 is the
	 * current-mileage row when shouldShowCurrentMileageItem is true, and the history items follow.
	 */
	private class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.ViewHolder> {
		
		ArrayList<CombinedHistoryItem> adapterHistoryList;
		int adapterCurrentVehicleMileage;
		
		private static final int RECORDS_TEXT_ITEM = 2;
		private static final int CURRENT_MILEAGE_ITEM = 1;

		/**
		 * Copies the given list into a fresh one, so later changes to the caller's list do not
		 * affect the adapter; null yields an empty list.
		 */
		public void setAdapterHistoryList(ArrayList<CombinedHistoryItem> newList, int adapterCurrentVehicleMileage) {
			adapterHistoryList = new ArrayList<>();
			if (newList != null) {
				adapterHistoryList.addAll(newList);
			} else {
				adapterHistoryList.clear();
			}
			
			this.adapterCurrentVehicleMileage = adapterCurrentVehicleMileage;
			notifyDataSetChanged();
		}
		
		public boolean hasData() {
			if (adapterHistoryList != null && !adapterHistoryList.isEmpty()) {
				return true;
			}
			
			return false;
		}
		
		/**
		 * Looks up the index by equality in the adapter's own list and turns it into a row
		 * position by adding the rows above it. For example, index 0 becomes position 2 when the
		 * mileage row is shown, or position 1 when it is not.
		 */
		public void removeItem(CombinedHistoryItem removeItem) {
			int removeIndex = adapterHistoryList.indexOf(removeItem);
			
			if (removeIndex >= 0) {
				adapterHistoryList.remove(removeItem);
				// Removing the last item switches to the no-history panel instead of showing a
				// header with no rows.
				if (adapterHistoryList.isEmpty()) {
					// Do not bother to show items, just go straight to no history view
					showNoHistory();
				} else {
					// Display item removed
					if (shouldShowCurrentMileageItem()) {
						notifyItemRemoved(removeIndex + 2);
					} else {
						notifyItemRemoved(removeIndex + 1);
					}
				}
			}
		}
		
		@Override
        public RecordsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v;
			// View type 0, the default from getItemViewType, falls through to the history row
			// layout.
			if (viewType == CURRENT_MILEAGE_ITEM) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_maintenance_mileage_current, 
						parent, false);
			} else if (viewType == RECORDS_TEXT_ITEM) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.home_maintenance_image_text,
						parent, Boolean.FALSE);
			} else {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_maintenance_history,
						parent, Boolean.FALSE);
			}
        	return new ViewHolder(v);
        }
		
		/**
		 * Reads fragment state on each call, so the row count and position offsets follow the
		 * latest mileage result and ownership.
		 */
		private boolean shouldShowCurrentMileageItem() {
			if (currentVehicle.isOwnedVehicle() && !mileageRequestReceivedError) {
				return true;
			}
			
			return false;
		}
		
		/**
		 * A single holder class serves all three layouts; lookups for views not in the inflated
		 * layout return null, and only the fields for the matching row type are used.
		 */
		class ViewHolder extends RecyclerView.ViewHolder {
			
			// Current mileage item
			CustomFontTextView currentMileageTitle;
			CustomFontTextView currentMileageMileage;
			ImageView currentMileageEditButton;
			CallToActionButton currentMileageAppointmentButton;
			CallToActionButton currentMileageAddHistoryItemButton;
			
			// History item
			CustomFontTextView listItemMileage;
			CustomFontTextView listItemItemType;
			ImageView listItemArrow;
			
			public ViewHolder(View itemView) {
				super(itemView);
				
				// Current Mileage item stuff
				currentMileageTitle =(CustomFontTextView) itemView.findViewById(R.id.item_maintenance_current_mileage_title);
				currentMileageMileage = (CustomFontTextView) itemView.findViewById(R.id.item_maintenance_current_mileage_mileage);
				currentMileageEditButton = (ImageView) itemView.findViewById(R.id.item_maintenance_current_mileage_edit_mileage);
				currentMileageAppointmentButton = (CallToActionButton) itemView.findViewById(R.id.item_maintenance_current_mileage_schedule_appointment);
				currentMileageAddHistoryItemButton = (CallToActionButton) itemView.findViewById(R.id.item_maintenance_current_mileage_add_history_item);
				
				// History item stuff
				listItemMileage = (CustomFontTextView) itemView.findViewById(R.id.item_maintenance_history_mileage);
				listItemItemType = (CustomFontTextView) itemView.findViewById(R.id.item_maintenance_history_item_type);
				listItemArrow = (ImageView) itemView.findViewById(R.id.item_maintenance_history_arrow);
			}
		}

        @Override
        public void onBindViewHolder(RecordsAdapter.ViewHolder holder, final int position) {

			if (getItemViewType(position) == CURRENT_MILEAGE_ITEM) {
				// A mileage of 0 is shown as unknown instead of as zero miles.
				if (adapterCurrentVehicleMileage == 0) {
					holder.currentMileageTitle.setText(R.string.maintenance_mileage_current_unknown_text_title);
					holder.currentMileageMileage.setText(R.string.maintenance_mileage_current_unkown);
				} else {
					holder.currentMileageTitle.setText(R.string.maintenance_mileage_current_known_text_title);
					// US grouping is fixed here, so 31500 is shown as "31,500" whatever the device
					// locale.
					NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
					String mileageStr = format.format(adapterCurrentVehicleMileage);
					holder.currentMileageMileage.setText(mileageStr);
				}
				holder.currentMileageAppointmentButton.setVisibility(View.VISIBLE);
				holder.currentMileageAppointmentButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
					}
				});

				if (canEditMileage()) {
					holder.currentMileageEditButton.setVisibility(View.VISIBLE);
					holder.currentMileageEditButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), UpdateMileageActivity.class);
							intent.putExtra("updatemileage_arg_current_mileage", adapterCurrentVehicleMileage);
							// The result comes back to onActivityResult under request code 5,
							// which then refetches the mileage.
							startActivityForResult(intent, 5);
						}
					});
				} else {
					holder.currentMileageEditButton.setVisibility(View.GONE);
				}

				holder.currentMileageAddHistoryItemButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.historyAddEditItem(null, adapterCurrentVehicleMileage);
					}
				});
			} else if (getItemViewType(position) != RECORDS_TEXT_ITEM) {
				// Get current item
				int correctedPosition;

				if (shouldShowCurrentMileageItem()) {
					// Subtracts the rows above the history items. For example, with the mileage
					// row shown, position 2 maps to index 0; without it, position 1 maps to index
					// 0.
					correctedPosition = position - 2;
				} else {
					correctedPosition = position - 1;
				}

				final CombinedHistoryItem historyItem = adapterHistoryList.get(correctedPosition);

				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.historyShowItem(historyItem);
					}
				});

				holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Only non-CHRYSLER_ITEM items can be deleted, so only they open the menu;
						// the long press is consumed in every case, so it never also triggers the
						// click.
						if (historyItem.getItemType() != CombinedHistoryItem.CHRYSLER_ITEM) {
							selectedItem = historyItem;
							list.showContextMenu();
						}

						return true;
					}
				});

				// Mileage related things
				NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
				String mileageStr = format.format(historyItem.getOdometer());
				// The plural form is chosen from the raw odometer value, and the formatted string
				// fills the placeholder.
				String mileageText = getResources().getQuantityString(R.plurals.maintenance_current_mileage_known_text_miles, historyItem.getOdometer(), mileageStr);
				holder.listItemMileage.setText(mileageText);

				// Arrow related things
				holder.listItemArrow.setImageDrawable(
						ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));

				// Item type related things
				if (historyItem.getItemType() == CombinedHistoryItem.CHRYSLER_ITEM) {
					holder.listItemItemType.setVisibility(View.VISIBLE);
				} else {
					holder.listItemItemType.setVisibility(View.GONE);
				}
			}
        }
		
		@Override
		public int getItemCount() {
			// With no items, even the header row is hidden, so the list draws nothing.
			if (adapterHistoryList == null || adapterHistoryList.isEmpty()) {
				return 0;
			}

			if (shouldShowCurrentMileageItem()) {
				// Two extra rows, the header and the current-mileage row; otherwise only the
				// header is added.
				return adapterHistoryList.size() + 2;
			} else {
				return adapterHistoryList.size() + 1;
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return RECORDS_TEXT_ITEM;
			} else if (position == 1 && shouldShowCurrentMileageItem()) {
				return CURRENT_MILEAGE_ITEM;
			}
			// Every row past the header and optional mileage row uses the default type 0, the
			// history layout.
			return super.getItemViewType(position);
		}
    }
}
