/*
 * Asks the user to confirm removing one vehicle, whose VIN and year/make/model label arrive as
 * intent extras, and shows the question inside an action sheet. Tapping yes removes the vehicle
 * right away if the garage holds more than one; otherwise a warning is shown and a second tap is
 * needed. The removal runs through the current user's removeVehicleFromGarage with a callback.
 * That callback blocks back presses while the request is active, hands the vehicle to the
 * offline-data helper and analytics on success, and offers retry or cancel on failure. When the
 * activity stops, pending requests tagged with this activity's logging tag are cancelled.
 */
package com.pelvizo.companion.features.more.garage.vehicle.remove;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.FCAVADBClient;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.features.offline.data.RemoveVehicleOfflineDataUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class MoreActivityRemoveVehicle extends ActionSheetDialogActivity {
	/**
	 * Intent extra keys; the VIN drives both the garage lookup and the removal request, while the
	 * label is only used for analytics and is skipped when absent.
	 */
	public final static String VIN_KEY = "vin_key";
	public final static String YMM_KEY = "ymm_key";
	private String vin;
	private String ymm;

	private BrandedProgressGif progress;
	private CustomFontTextView subText;
	private CallToActionButton yes;
	private CallToActionButton no;
	/**
	 * Looked up in onCreate, before any removal is requested, so that success can still pass the
	 * removed vehicle's manager on; stays null when there is no current user at that point.
	 */
	private VehicleManagerInterface vmi;
	
	/**
	 * True from the callback's start until its complete; onBackPressed ignores back presses while
	 * it is set, so the sheet cannot be dismissed mid-request.
	 */
	boolean removeRequestActive;

	@Override
	protected void onStop() {
		UserManagerInterface um = PelvizoApp.getInstance().getCurrentUser();

		if (um != null) {
			// Cancels callbacks registered under this activity's logging tag, so results from
			// requests started here are not delivered after the activity stops.
			um.cancelAllRequestCallbacks(getLoggingTag());
		}

		FCAVADBClient.cancelAllRequests(this, getLoggingTag());

		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		Bundle extras = getIntent().getExtras();

		// get vin and ymm from bundle
		if (extras != null) {
			vin = extras.getString(VIN_KEY);
			ymm = extras.getString(YMM_KEY);
		}

		UserManagerInterface um = PelvizoApp.getInstance().getCurrentUser();
		if (um != null) {
			vmi = um.getGarage().get(vin);
		}

		getActionSheet().showCloseButton(false);
		getActionSheet().showDimple(false);

		progress = (BrandedProgressGif) findViewById(R.id.more_activity_remove_vehicle_progress);

		// init widgets
		subText = (CustomFontTextView) findViewById(R.id.sub_text);
		yes = (CallToActionButton) findViewById(R.id.more_activity_remove_vehicle_yes);
		yes.setOnClickListener(yesListener);
		no = (CallToActionButton) findViewById(R.id.more_activity_remove_vehicle_no);
		no.setOnClickListener(noListener);
	}

	private View.OnClickListener yesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// check the number of vehicles in the user's garage
			int numVehiclesInGarage = PelvizoApp.getInstance().getCurrentUser().getGarage().entrySet().size();
			// Example: with two vehicles, the first yes tap removes at once; with one, the warning
			// text replaces the subtext and yes is rebound, so only a second tap removes.
			if (numVehiclesInGarage > 1) {
				// they're good to delete, confirmed that there's more than one in their garage
				removeFromList();
			} else {
				subText.setText("Don't forget - you need to have at least one vehicle in your garage to have full access to this app.");
				// The rebound listener calls removeFromList directly, so the second tap skips the
				// count check.
				yes.setOnClickListener(doubleCheckAnswerListener);
			}
		}
	};

	private View.OnClickListener doubleCheckAnswerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			removeFromList();
		}
	};

	private View.OnClickListener noListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// set result when user clicks NO
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};

	/**
	 * Remove the specified vin from a user's list of available vehicles.
	 */
	private void removeFromList() {
		// Inline progress is shown before the request; it is hidden again only by the cancel
		// choice in the failure dialog.
		progress.setVisibility(View.VISIBLE);
		PelvizoApp.getInstance().getCurrentUser().removeVehicleFromGarage(getLoggingTag(), vin, pelvizoCallbackListener);
	}

	private PelvizoAsyncCallback pelvizoCallbackListener = new PelvizoAsyncCallback() {
		@Override
		public void start() {
			getFullPageProgress().show();
			
			removeRequestActive = true;
		}

		@Override
		public void success(Object o) {
			if (vmi != null) {
				new RemoveVehicleOfflineDataUtil(MoreActivityRemoveVehicle.this, new VehicleManagerInterface[]{vmi});
			}

			if (ymm != null) {
				ArrayMap<String, String> data = new ArrayMap<>();
				data.put("removeVehicle", ymm.toUpperCase());
				data.put("carParc", AnalyticsUtil.getAllVehicles(PelvizoApp.getInstance().getCurrentUser()));
				
				AnalyticsUtil.adobeTrackAction("removeVehicle", data);
			}

			// The result is set and the sheet dismissed only once the full-page progress reports
			// it has hidden, so the caller sees RESULT_OK only after a successful removal.
			getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
				@Override
				public void onTryHideSuccessful() {
					setResult(Activity.RESULT_OK);
					
					getActionSheet().dismiss();
				}
			});
		}

		@Override
		public void failure(Object o) {
			getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
				@Override
				public void onTryHideSuccessful() {
					// Retry calls removeFromList again, starting a fresh request and callback
					// cycle; cancel just hides the inline progress and leaves the sheet open for
					// another try.
					AlertDialogUtil.showDefaultDialog(MoreActivityRemoveVehicle.this, R.string.opps, R.string.more_activity_remove_vehicle_error,
					R.string.retry, R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							removeFromList();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							progress.setVisibility(View.GONE);
						}
					});
				}
			});
		}

		@Override
		public void complete() {
			removeRequestActive = false;
		}
	};

	@Override
	public int getContentLayout() {
		return R.layout.more_activity_remove_vehicle;
	}

	@Override
	public void onBackPressed() {
		// While a removal request is active, back presses do nothing.
		if (!removeRequestActive) {
			getActionSheet().dismiss();
		}
	}
}
