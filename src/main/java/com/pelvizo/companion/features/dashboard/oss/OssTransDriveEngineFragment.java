/*
 * Lets the user pick a transmission, engine and drive train for a vehicle whose year, manufacturer
 * and model were chosen earlier, then passes all three to the host and moves on to contact info.
 * Three requests run in a chain: getTransmission, then getEngine with the chosen transmission,
 * then getDriveTrain with both. Each response with more than one option fills a list and may show
 * a list dialog, whose click listener continues the chain. A single option is picked automatically
 * and the chain moves straight to the next step. When stored values exist, they are restored first
 * and the dialogs are skipped unless the user has tapped a transmission or engine link, which sets
 * mSelectionChanged.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.Cylinder;
import com.obdaren.fcaclient.data.oss.Drives;
import com.obdaren.fcaclient.data.oss.EngineResponseModel;
import com.obdaren.fcaclient.data.oss.TrainResponseModel;
import com.obdaren.fcaclient.data.oss.Transmission;
import com.obdaren.fcaclient.data.oss.TransmissionResponseModel;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fields activity, pelvizoFragmentCallback and mOssHostInterface are not declared here, so
 * they come from OssMainFragment. The fragment is also the click listener for its five tappable
 * views.
 */
public class OssTransDriveEngineFragment extends OssMainFragment implements View.OnClickListener {

	private CustomFontTextView mYMM;
	private CustomFontTextView mTxvTransmission;
	/**
	 * Each selection is null until the user picks it, it is auto-picked from a single option, or
	 * it is restored from the host; the select button needs all three to be non-empty.
	 */
	private String mTransmission;
	private CustomFontTextView mTxvEngine;
	private String mEngine;
	private CustomFontTextView mTxvDriveTrain;
	private String mDriveTrain;
	private CallToActionButton mBtnSelectVehicle;
	private LinearLayout mLlErrorContainer;
	private CustomFontTextView mTxvErrorMessage;
	/**
	 * These lists are created the first time a response has more than one option and are then
	 * reused. They hold upper-cased ids, while a single auto-picked option stores its name field
	 * instead.
	 */
	private List<String> mTransmissionList, mEngineList, mDriveTrainList;
	/**
	 * Set by the transmission and engine links and never reset. Once it is true, later engine and
	 * drive train responses with several options show their dialogs even when stored data exists.
	 */
	private boolean mSelectionChanged;
	/**
	 * Holds the list dialog shown most recently. All three list listeners and
	 * dismissDialogListener dismiss through this field, so they act on whichever dialog was opened
	 * last.
	 */
	private AlertDialog alertDialog;
	private CustomFontTextView mYMMEdit, mTransmissionAdd, mEngineAdd, mDriveTrainAdd;
	private PelvizoApp pelvizoApp;
	private FCAOSSClient mFCAOSSClient;

	Callback mCallback;

	public interface Callback {
		public void openVehicleContactInfoFragmentViaYMM();
	}

	@Override
	protected OssTransDriveEngineFragment newInstance() {
		return new OssTransDriveEngineFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pelvizoApp = PelvizoApp.getInstance();
		mFCAOSSClient = FCAOSSClient.getInstance();
		// This requires the activity's tab at index 6 to implement Callback; any other type throws
		// ClassCastException when the fragment is created.
		mCallback = (Callback) activity.getTabs().get(6);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.oss_fragment_trans_drive_engine, container, false);
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		// The right toolbar button clears the host's edit flag before going back, so the previous
		// screen does not treat these values as being edited.
		pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
		pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_select_vehicle_title), getString(R.string.oss_step_three_title), true);

		pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.edit), getContext().
						getResources().getDrawable(R.drawable.ic_signin_dark), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mOssHostInterface.isEditTransmissionEngineDriveTrainData(false);
						pelvizoFragmentCallback.goBack();
					}
				}
		);
		mYMMEdit = (CustomFontTextView) v.findViewById(R.id.txv_ymm_edit);
		// The underline spans the whole existing label text, from index 0 to its length; the same
		// pattern repeats for each add link below.
		SpannableString spannableString = new SpannableString(mYMMEdit.getText().toString());
		spannableString.setSpan(new UnderlineSpan(), 0, mYMMEdit.getText().toString().length(), 0);
		mYMMEdit.setText(spannableString);
		mYMM = (CustomFontTextView) v.findViewById(R.id.txv_ymm);
		// Year, manufacturer and model are joined with single spaces into one label.
		mYMM.setText(mOssHostInterface.getYMMYear() + " " + mOssHostInterface.getYMMManufacturer() + " " + mOssHostInterface.getYMMModel());

		mTransmissionAdd = (CustomFontTextView) v.findViewById(R.id.txv_trans_add);
		spannableString = new SpannableString(mTransmissionAdd.getText().toString());
		spannableString.setSpan(new UnderlineSpan(), 0, mTransmissionAdd.getText().toString().length(), 0);
		mTransmissionAdd.setText(spannableString);
		mTxvTransmission = (CustomFontTextView) v.findViewById(R.id.txv_trans);

		mEngineAdd = (CustomFontTextView) v.findViewById(R.id.txv_engine_add);
		spannableString = new SpannableString(mEngineAdd.getText().toString());
		spannableString.setSpan(new UnderlineSpan(), 0, mEngineAdd.getText().toString().length(), 0);
		mEngineAdd.setText(spannableString);
		mTxvEngine = (CustomFontTextView) v.findViewById(R.id.txv_engine);

		mDriveTrainAdd = (CustomFontTextView) v.findViewById(R.id.txv_drive_train_add);
		spannableString = new SpannableString(mDriveTrainAdd.getText().toString());
		spannableString.setSpan(new UnderlineSpan(), 0, mDriveTrainAdd.getText().toString().length(), 0);
		mDriveTrainAdd.setText(spannableString);
		mTxvDriveTrain = (CustomFontTextView) v.findViewById(R.id.txv_drive_train);

		mLlErrorContainer = (LinearLayout) v.findViewById(R.id.ll_error_container);
		mTxvErrorMessage = (CustomFontTextView) v.findViewById(R.id.txv_error_message);

		mBtnSelectVehicle = (CallToActionButton) v.findViewById(R.id.btn_select_vehicle);
		mBtnSelectVehicle.setPageName(getString(R.string.oss_select_vehicle_title));

		mYMMEdit.setOnClickListener(this);
		mTransmissionAdd.setOnClickListener(this);
		mEngineAdd.setOnClickListener(this);
		mDriveTrainAdd.setOnClickListener(this);
		mBtnSelectVehicle.setOnClickListener(this);

		// When editing, the stored values are shown at once. They stay in place unless a response
		// later auto-picks a single option or the user picks from a dialog.
		if (mOssHostInterface.isTransmissionEngineDriveTrainDataSet()) {
			mTransmission = mOssHostInterface.getTransmission();
			mTxvTransmission.setText(mTransmission);
			mEngine = mOssHostInterface.getEngine();
			mTxvEngine.setText(mEngine);
			mDriveTrain = mOssHostInterface.getDriveTrain();
			mTxvDriveTrain.setText(mDriveTrain);
		}

		// The chain starts again every time the view is created, even when stored values were just
		// restored.
		getTransmission();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.txv_ymm_edit) {
			pelvizoFragmentCallback.goBack();
		} else if (id == R.id.txv_trans_add) {
			// Only the transmission and engine links set the flag; tapping the drive train link
			// opens its dialog without setting it.
			mSelectionChanged = true;
			showTransmissionDialog();
		} else if (id == R.id.txv_engine_add) {
			mSelectionChanged = true;
			showEngineDialog();
		} else if (id == R.id.txv_drive_train_add) {
			showDriveTrainDialog();
		} else if (id == R.id.btn_select_vehicle) {
			// The fields are checked in chain order and only the first missing one is reported.
			// For example, with transmission and engine both empty, only the transmission message
			// is shown.
			if (mTransmission == null || TextUtils.isEmpty(mTransmission)) {
				mLlErrorContainer.setVisibility(View.VISIBLE);
				mTxvErrorMessage.setText(getString(R.string.oss_trans_drive_message));
			} else if (mEngine == null || TextUtils.isEmpty(mEngine)) {
				mLlErrorContainer.setVisibility(View.VISIBLE);
				mTxvErrorMessage.setText(getString(R.string.oss_engine_message));
			} else if (mDriveTrain == null || TextUtils.isEmpty(mDriveTrain)) {
				mLlErrorContainer.setVisibility(View.VISIBLE);
				mTxvErrorMessage.setText(getString(R.string.oss_drive_train_message));
			} else {
				// The choices are stored and the edit flag is set to true before the callback
				// opens the contact-info screen.
				mOssHostInterface.setTransmissionEngineDriveTrain(mTransmission, mEngine, mDriveTrain);
				mOssHostInterface.isEditTransmissionEngineDriveTrainData(true);
				mCallback.openVehicleContactInfoFragmentViaYMM();
			}
		}
	}

	@Override
	public void onStop() {
		// Asks the client to cancel requests for this context before the fragment stops.
		mFCAOSSClient.cancelAllRequests(getContext());
		super.onStop();
	}

	private void getTransmission() {
		// Every request in the chain sends the same dealer id, pilot flag, manufacturer id, year
		// and model. The year is parsed with Integer.valueOf, so a year string that is not numeric
		// throws NumberFormatException here.
		mFCAOSSClient.getYMMTransmission(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(),
				mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(),
				mOssHostInterface.getManufacturerId(), Integer.valueOf(mOssHostInterface.getYMMYear()),
				mOssHostInterface.getYMMModel(), new FCAAsyncCallback<TransmissionResponseModel, FCAClientException>() {

					@Override
					public void start() {
						pelvizoFragmentCallback.showFullPageProgress();
					}

					@Override
					public void success(TransmissionResponseModel result) {
						// With several options, the list and add link are shown. The dialog opens
						// only when no stored data exists; otherwise the chain skips ahead to the
						// engines and keeps the restored transmission. An empty response matches
						// neither branch, so nothing is selected and the chain stops.
						if (result.transmissions.size() > 1) {
							if (mTransmissionList == null) {
								mTransmissionList = new ArrayList<>();
							}
							mTransmissionAdd.setVisibility(View.VISIBLE);
							getTransmissionList(result);
							if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet()) {
								showTransmissionDialog();
							} else {
								getEngine();
							}

						} else if (!result.transmissions.isEmpty()) {
							mTransmission = result.transmissions.get(0).name;
							mTxvTransmission.setText(result.transmissions.get(0).name);
							mTransmissionAdd.setVisibility(View.GONE);
							getEngine();
						}
						// Success hides the progress itself, and failure and complete hide it
						// again, so a hide call can arrive after the chain's next request has
						// shown it.
						pelvizoFragmentCallback.hideFullPageProgress();
					}

					@Override
					public void failure(FCAClientException error) {
						pelvizoFragmentCallback.hideFullPageProgress();
					}

					@Override
					public void complete() {
						pelvizoFragmentCallback.hideFullPageProgress();
					}
				});
	}

	/**
	 * A null model leaves an empty list. Clearing and refilling the same list object keeps the
	 * field's reference the same while replacing its contents.
	 */
	private void getTransmissionList(TransmissionResponseModel model) {
		List<String> tempList = new ArrayList<>();
		if (model != null) {
			for (Transmission transmission : model.transmissions) {
				tempList.add(transmission.id.toUpperCase());
			}
		}

		mTransmissionList.clear();
		mTransmissionList.addAll(tempList);
	}

	private DialogInterface.OnClickListener transmissionListViewListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The index which refers to the dialog's array, which was copied from
			// mTransmissionList in the same order, so it indexes this list directly.
			mTxvTransmission.setText(mTransmissionList.get(which));
			alertDialog.dismiss();
			mTransmission = mTransmissionList.get(which);
			// Choosing a transmission always loads the engines again, using the new value.
			getEngine();
		}
	};

	private void showTransmissionDialog() {
		View dialogView = getLayoutInflater().inflate(R.layout.oss_alert_dialog_title, null);
		Button btnDismiss = (Button) dialogView.findViewById(R.id.btn_dismiss);
		btnDismiss.setOnClickListener(dismissDialogListener);
		// toArray returns Object[], so it is copied into a String[] for the dialog helper; the
		// copy is typed as String[], and a non-String element would throw ArrayStoreException.
		Object[] array = mTransmissionList.toArray();
		String[] arr = Arrays.copyOf(array, array.length, String[].class);
		// The assignment replaces the field that the list listener uses to dismiss this dialog.
		alertDialog = AlertDialogUtil.showListDialog(activity, R.string.oss_trans_drive_message, arr, R.string.ok,
				transmissionListViewListener, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * This runs only after mTransmission is set, by restore, auto-pick or the dialog, because the
	 * request filters engines by it.
	 */
	private void getEngine() {
		mFCAOSSClient.getYMMEngine(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(),
				mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(),
				mOssHostInterface.getManufacturerId(), Integer.valueOf(mOssHostInterface.getYMMYear()),
				mOssHostInterface.getYMMModel(), mTransmission, new FCAAsyncCallback<EngineResponseModel, FCAClientException>() {

					@Override
					public void start() {
						pelvizoFragmentCallback.showFullPageProgress();
					}

					@Override
					public void success(EngineResponseModel result) {
						if (result.cylinders.size() > 1) {
							if (mEngineList == null) {
								mEngineList = new ArrayList<>();
							}
							mEngineAdd.setVisibility(View.VISIBLE);
							getEngineList(result);
							// Same rule as for transmissions: skip the dialog when editing stored
							// values that were not changed here, but still load the drive trains.
							if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet() || mSelectionChanged) {
								showEngineDialog();
							} else {
								getDriveTrain();
							}

						} else if (!result.cylinders.isEmpty()) {
							mEngine = result.cylinders.get(0).name;
							mTxvEngine.setText(result.cylinders.get(0).name);
							mEngineAdd.setVisibility(View.GONE);
							getDriveTrain();
						}
						pelvizoFragmentCallback.hideFullPageProgress();
					}

					@Override
					public void failure(FCAClientException error) {
						pelvizoFragmentCallback.hideFullPageProgress();
					}

					@Override
					public void complete() {
						pelvizoFragmentCallback.hideFullPageProgress();
					}
				});
	}

	/**
	 * This works like getTransmissionList, but reads each cylinder's id.
	 */
	private void getEngineList(EngineResponseModel model) {
		List<String> tempList = new ArrayList<>();
		if (model != null) {
			for (Cylinder cylinders : model.cylinders) {
				tempList.add(cylinders.id.toUpperCase());
			}
		}

		mEngineList.clear();
		mEngineList.addAll(tempList);
	}

	private DialogInterface.OnClickListener engineListViewListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// As with transmissions, the index maps straight into mEngineList, and the next step
			// runs with the new engine.
			mTxvEngine.setText(mEngineList.get(which));
			alertDialog.dismiss();
			mEngine = mEngineList.get(which);
			getDriveTrain();
		}
	};

	private void showEngineDialog() {
		View dialogView = getLayoutInflater().inflate(R.layout.oss_alert_dialog_title, null);
		Button btnDismiss = (Button) dialogView.findViewById(R.id.btn_dismiss);
		btnDismiss.setOnClickListener(dismissDialogListener);
		Object[] array = mEngineList.toArray();
		// This copies the list into a String[] the same way showTransmissionDialog does.
		String[] arr = Arrays.copyOf(array, array.length, String[].class);
		alertDialog = AlertDialogUtil.showListDialog(activity, R.string.oss_engine_message, arr, R.string.ok, engineListViewListener,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	private void getDriveTrain() {
		// This is the last request; it filters by both mTransmission and mEngine, so both must be
		// set by the time it runs.
		mFCAOSSClient.getYMMTrain(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(),
				mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(),
				mOssHostInterface.getManufacturerId(), Integer.valueOf(mOssHostInterface.getYMMYear()),
				mOssHostInterface.getYMMModel(), mTransmission, mEngine, new FCAAsyncCallback<TrainResponseModel, FCAClientException>() {

					@Override
					public void start() {
						pelvizoFragmentCallback.showFullPageProgress();
					}

					@Override
					public void success(TrainResponseModel result) {
						// Unlike the earlier steps, nothing follows a drive train choice. The user
						// finishes with the select button.
						if (result.drives.size() > 1) {
							if (mDriveTrainList == null) {
								mDriveTrainList = new ArrayList<>();
							}
							mDriveTrainAdd.setVisibility(View.VISIBLE);
							getDriveTrainList(result);
							// When editing without a change here, no dialog is shown and
							// mDriveTrain keeps the value restored in onViewCreated.
							if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet() || mSelectionChanged) {
								showDriveTrainDialog();
							}
						} else if (!result.drives.isEmpty()) {
							// A single option is applied directly. An empty response leaves
							// mDriveTrain as it was, which can be a restored value or null.
							mDriveTrain = result.drives.get(0).name;
							mTxvDriveTrain.setText(result.drives.get(0).name);
							mDriveTrainAdd.setVisibility(View.GONE);
						}
						pelvizoFragmentCallback.hideFullPageProgress();
					}

					@Override
					public void failure(FCAClientException error) {
						pelvizoFragmentCallback.hideFullPageProgress();
					}

					@Override
					public void complete() {
						pelvizoFragmentCallback.hideFullPageProgress();
					}
				});
	}

	/**
	 * This works like getTransmissionList, reading each drive's id.
	 */
	private void getDriveTrainList(TrainResponseModel model) {
		List<String> tempList = new ArrayList<>();
		if (model != null) {
			for (Drives drives : model.drives) {
				tempList.add(drives.id.toUpperCase());
			}
		}

		mDriveTrainList.clear();
		mDriveTrainList.addAll(tempList);
	}

	private DialogInterface.OnClickListener driveTrainListViewListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Choosing a drive train only records it; nothing is requested next.
			mTxvDriveTrain.setText(mDriveTrainList.get(which));
			alertDialog.dismiss();
			mDriveTrain = mDriveTrainList.get(which);
		}
	};

	private void showDriveTrainDialog() {
		View dialogView = getLayoutInflater().inflate(R.layout.oss_alert_dialog_title, null);
		Button btnDismiss = (Button) dialogView.findViewById(R.id.btn_dismiss);
		btnDismiss.setOnClickListener(dismissDialogListener);
		Object[] array = mDriveTrainList.toArray();
		// This copies the list into a String[] the same way the other two dialogs do.
		String[] arr = Arrays.copyOf(array, array.length, String[].class);
		alertDialog = AlertDialogUtil.showListDialog(activity, R.string.oss_drive_train_message, arr, R.string.ok, driveTrainListViewListener,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Dismisses whichever dialog alertDialog currently points to, so it relies on a dialog having
	 * been shown first.
	 */
	private View.OnClickListener dismissDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			alertDialog.dismiss();
		}
	};
}
