/*
 * Lets the user pick a transmission, engine and drive train for a vehicle already chosen by year,
 * manufacturer and model, then hands the three values to the hosting activity. Three remote
 * lookups run as a chain: the transmission result feeds the engine request, and both feed the
 * drive-train request, each started from the previous step's success or from a dialog choice. A
 * step with one option is filled in without asking. A step with several fills a list and may open
 * a non-cancelable pick dialog whose choice starts the next step. Values saved earlier in the host
 * are restored before the chain starts, and the select button checks all three before passing them
 * on.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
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
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Until the select button succeeds, the three values live only in this fragment's fields and
 * labels. The host must be a YourDealerActivity, which serves as both the host interface and the
 * Callback.
 */
public class OssTransDriveEngineFragmentNew extends PelvizoFragment implements View.OnClickListener {
    /**
     * Host that supplies the vehicle, dealer and manufacturer data and stores the final selection.
     * It is set in onAttach to the same activity later used as mCallback.
     */
    protected OSSHostInterface mOssHostInterface;
    /**
     * Assigned in onCreate from the activity cast in onAttach, which runs first, so it is set
     * before any click can reach onClick.
     */
    Callback mCallback;
    private PelvizoApp pelvizoApp;
    private FCAOSSClient mFCAOSSClient;
    private YourDealerActivity activity;
    /**
     * Most recently shown pick dialog. The list listeners and the close listener dismiss whatever
     * this holds, and each show method overwrites it.
     */
    private AlertDialog alertDialog;
    private CustomFontTextView mYMM, mYMMEdit, mTxvTransmission, mTransmissionAdd, mTxvDriveTrain,
            mDriveTrainAdd, mTxvEngine, mEngineAdd,mTxvErrorMessage;
    private LinearLayout mLlErrorContainer;
    private CallToActionButton mBtnSelectVehicle;
    /**
     * Current choices. Each holds one of three things: the option name when a lookup returned
     * exactly one option, a value restored from the host, or an upper-cased id picked from a
     * dialog. Null or empty means not chosen yet.
     */
    private String mTransmission, mDriveTrain, mEngine;
    /**
     * Options behind each dialog. Each list is created only when its lookup returns more than one
     * option, and a dialog's item index maps straight into it.
     */
    private List<String> mTransmissionList, mDriveTrainList, mEngineList;
    /**
     * Set when the user taps the transmission or engine add link, and nothing in this class clears
     * it. Once set, the engine and drive-train steps show their dialogs even when restored values
     * exist.
     */
    private boolean mSelectionChanged;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any failure of the cast is rethrown as ClassCastException with a readable message,
            // so attaching to another host fails at once.
            activity = (YourDealerActivity) context;
            mOssHostInterface = activity;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pelvizoApp = PelvizoApp.getInstance();
        mFCAOSSClient = FCAOSSClient.getInstance();
        // onAttach has already run, so activity is set; the same object serves as the Callback.
        mCallback = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_trans_drive_engine_new, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_schedule_service_toolbar_title), getString(R.string.oss_schedule_service_toolbar_description), true);

        // The close icon clears the host's edit flag before going back, whereas the select button
        // sets it to true.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.oss_toolbar_close_description),
                getContext().getResources().getDrawable(R.drawable.oss_toolbar_close_icon), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOssHostInterface.isEditTransmissionEngineDriveTrainData(false);
                        pelvizoFragmentCallback.goBack();
                    }
                });
        mYMMEdit = (CustomFontTextView) view.findViewById(R.id.txvYMMEdit);
        // The edit link keeps its layout text but gets an underline span over its whole length;
        // the three add links below get the same treatment.
        SpannableString content = new SpannableString(mYMMEdit.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, mYMMEdit.getText().toString().length(), 0);
        mYMMEdit.setText(content);
        mYMM = (CustomFontTextView) view.findViewById(R.id.txvYMM);
        // Shows the chosen vehicle as year, manufacturer and model separated by single spaces.
        mYMM.setText(String.format("%s %s %s", mOssHostInterface.getYMMYear(), mOssHostInterface.getYMMManufacturer(), mOssHostInterface.getYMMModel()));


        mTransmissionAdd = (CustomFontTextView) view.findViewById(R.id.txvTransmissionAdd);
        SpannableString transcontent = new SpannableString(mTransmissionAdd.getText().toString());
        transcontent.setSpan(new UnderlineSpan(), 0, mTransmissionAdd.getText().toString().length(), 0);
        mTransmissionAdd.setText(transcontent);

        mTxvTransmission = (CustomFontTextView) view.findViewById(R.id.txvTransmission);


        mEngineAdd = (CustomFontTextView) view.findViewById(R.id.txvEngineAdd);
        SpannableString engineContent = new SpannableString(mEngineAdd.getText().toString());
        engineContent.setSpan(new UnderlineSpan(), 0, mEngineAdd.getText().toString().length(), 0);
        mEngineAdd.setText(engineContent);

        mTxvEngine = (CustomFontTextView) view.findViewById(R.id.txvEngine);

        mDriveTrainAdd = (CustomFontTextView) view.findViewById(R.id.txvDriveTrainAdd);
        SpannableString driveTrainContent = new SpannableString(mDriveTrainAdd.getText().toString());
        driveTrainContent.setSpan(new UnderlineSpan(), 0, mDriveTrainAdd.getText().toString().length(), 0);
        mDriveTrainAdd.setText(driveTrainContent);

        mTxvDriveTrain = (CustomFontTextView) view.findViewById(R.id.txvDriveTrain);


        mLlErrorContainer = (LinearLayout) view.findViewById(R.id.ll_errorContainer);
        mTxvErrorMessage = (CustomFontTextView) view.findViewById(R.id.txvErrorMessage);


        mBtnSelectVehicle = (CallToActionButton) view.findViewById(R.id.btnSelectVehicle);
        mBtnSelectVehicle.setPageName(getString(R.string.oss_schedule_service_toolbar_title));


        mYMMEdit.setOnClickListener(this);
        mTransmissionAdd.setOnClickListener(this);
        mEngineAdd.setOnClickListener(this);
        mDriveTrainAdd.setOnClickListener(this);
        mBtnSelectVehicle.setOnClickListener(this);


        // Restores earlier choices into both the fields and the labels before the chain starts.
        // The lookups send mTransmission and mEngine, so a restored value is what later requests
        // use when no dialog is shown.
        if (mOssHostInterface.isTransmissionEngineDriveTrainDataSet()) {
            mTransmission = mOssHostInterface.getTransmission();
            mTxvTransmission.setText(mTransmission);
            mEngine = mOssHostInterface.getEngine();
            mTxvEngine.setText(mEngine);
            mDriveTrain = mOssHostInterface.getDriveTrain();
            mTxvDriveTrain.setText(mDriveTrain);
        }

        // Starts the chain; the engine and drive-train lookups follow from its callbacks.
        getTransmission();
    }

    @Override
    public void onClick(View view) {
        // The transmission and engine links mark the selection as changed so that later steps ask
        // again. The drive-train link only reopens its dialog, since no later step depends on that
        // value.
        int id = view.getId();
        if (id == R.id.txvYMMEdit) {
            pelvizoFragmentCallback.goBack();
        } else if (id == R.id.txvTransmissionAdd) {
            mSelectionChanged = true;
            showTransmissionDialog();
        } else if (id == R.id.txvEngineAdd) {
            mSelectionChanged = true;
            showEngineDialog();
        } else if (id == R.id.txvDriveTrainAdd) {
            showDriveTrainDialog();
        } else if (id == R.id.btnSelectVehicle) {
            // Checks run in a fixed order and report only the first missing value. The error
            // container is made visible here, and nothing in this class hides it again.
            if (mTransmission == null || TextUtils.isEmpty(mTransmission)) {
                mLlErrorContainer.setVisibility(View.VISIBLE);
                mTxvErrorMessage.setText(getString(R.string.oss_select_transmission_title));
            } else if (mEngine == null || TextUtils.isEmpty(mEngine)) {
                mLlErrorContainer.setVisibility(View.VISIBLE);
                mTxvErrorMessage.setText(getString(R.string.oss_select_engine_title));
            } else if (mDriveTrain == null || TextUtils.isEmpty(mDriveTrain)) {
                mLlErrorContainer.setVisibility(View.VISIBLE);
                mTxvErrorMessage.setText(getString(R.string.oss_select_drive_train_title));
            } else {
                // All three are present: store them in the host, mark the data as edited, and let
                // the host open the contact-info step.
                mOssHostInterface.setTransmissionEngineDriveTrain(mTransmission, mEngine, mDriveTrain);
                mOssHostInterface.isEditTransmissionEngineDriveTrainData(true);
                mCallback.openVehicleContactInfoFragmentViaYMM();
            }
        }
    }


    @Override
    public void onStop() {
        // Cancels the client's pending requests for this context when the fragment stops, before
        // the base class handles onStop.
        mFCAOSSClient.cancelAllRequests(getContext());
        super.onStop();
    }

    /**
     * Requests the transmissions for the host's dealer, pilot flag, manufacturer, year and model.
     * start shows the full-page progress, and success, failure and complete each hide it.
     */
    private void getTransmission() {
        mFCAOSSClient.getYMMTransmission(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(), mOssHostInterface.getManufacturerId(), Integer.valueOf(mOssHostInterface.getYMMYear()),
                mOssHostInterface.getYMMModel(), new FCAAsyncCallback<TransmissionResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(TransmissionResponseModel responseModel) {
                        // With more than one option, fill the list, show the add link, and ask the
                        // user unless earlier values were restored. If they were, the restored
                        // transmission is kept and the engine lookup runs. Example: two
                        // transmissions and no saved data open the dialog, and the engine lookup
                        // then starts only from a choice.
                        if (responseModel.transmissions.size() > 1) {
                            if (mTransmissionList == null) {
                                mTransmissionList = new ArrayList<>();
                            }
                            mTransmissionAdd.setVisibility(View.VISIBLE);
                            getTransmissionList(responseModel);
                            if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet()) {
                                showTransmissionDialog();
                            } else {
                                getEngine();
                            }
                        } else if (responseModel.transmissions.size() == 1) {
                            mTransmission = responseModel.transmissions.get(0).name;
                            mTxvTransmission.setText(responseModel.transmissions.get(0).name);
                            mTransmissionAdd.setVisibility(View.GONE);
                            getEngine();
                        }
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void failure(FCAClientException fcaClientException) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Rebuilds mTransmissionList from the response's ids, upper-cased and in response order, so
     * that dialog indexes match. A null response leaves the list empty. The caller must have
     * created mTransmissionList first, because it is cleared without a null check.
     */
    private void getTransmissionList(TransmissionResponseModel responseModel) {
        List<String> transmissionList = new ArrayList<>();
        List<Transmission> transmissions;
        if (responseModel != null) {
            transmissions = responseModel.transmissions;
            for (Transmission transmission : transmissions) {
                transmissionList.add(transmission.id.toUpperCase());
            }
        }

        mTransmissionList.clear();
        mTransmissionList.addAll(transmissionList);
    }

    /**
     * Copies the options into a String array for the list dialog. Tapping an item goes to
     * transmissionListViewListener.
     */
    private void showTransmissionDialog() {
        View headerView = getLayoutInflater().inflate(R.layout.dialog_vehicle_dismiss_button, null);
        Button closeButton = (Button) headerView.findViewById(R.id.ib_close);
        closeButton.setOnClickListener(dismissDialogListener);
        Object[] objectArray = mTransmissionList.toArray();
        String[] strings = Arrays.copyOf(objectArray, objectArray.length, String[].class);
        // The second listener given to the utility picks the first option, so that path also
        // leaves a transmission set and continues the chain with the engine lookup.
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.oss_select_transmission_title, strings, R.string.maint_dialog_cancel, transmissionListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTxvTransmission.setText(mTransmissionList.get(0));
                dialog.dismiss();
                mTransmission = mTransmissionList.get(0);
                getEngine();
            }
        });
        // Back presses and outside touches do not dismiss the dialog, so it closes only through
        // its own listeners.
        alertDialog.setCancelable(false);
    }

    /**
     * Uses the same request fields as the transmission lookup plus the current mTransmission, so
     * it should run only after a transmission is set.
     */
    private void getEngine() {
        mFCAOSSClient.getYMMEngine(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(), mOssHostInterface.getManufacturerId(), Integer.valueOf(mOssHostInterface.getYMMYear()),
                mOssHostInterface.getYMMModel(), mTransmission, new FCAAsyncCallback<EngineResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(EngineResponseModel responseModel) {
                        // Besides the no-saved-data case, mSelectionChanged also forces the
                        // dialog. Example: saved values exist and the user has just picked a new
                        // transmission through its add link, so the flag is true and the engine
                        // dialog opens instead of keeping the old engine.
                        if (responseModel.cylinders.size() > 1) {
                            if (mEngineList == null) {
                                mEngineList = new ArrayList<>();
                            }
                            mEngineAdd.setVisibility(View.VISIBLE);
                            getEngineList(responseModel);
                            // When earlier selections exist and none was changed here, no dialog
                            // is shown and the chain moves on with the restored engine.
                            if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet() || mSelectionChanged) {
                                showEngineDialog();
                            } else {
                                getDriveTrain();
                            }
                        } else if (responseModel.cylinders.size() == 1) {
                            // A single option is taken as in the transmission step. getDriveTrain
                            // then sends this new mEngine.
                            mEngine = responseModel.cylinders.get(0).name;
                            mTxvEngine.setText(responseModel.cylinders.get(0).name);
                            mEngineAdd.setVisibility(View.GONE);
                            getDriveTrain();
                        }
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void failure(FCAClientException fcaClientException) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Same rebuild as getTransmissionList, using cylinder ids; mEngineList must already exist.
     */
    private void getEngineList(EngineResponseModel responseModel) {
        List<String> engineList = new ArrayList<>();
        List<Cylinder> cylinders;
        if (responseModel != null) {
            cylinders = responseModel.cylinders;
            for (Cylinder cylinder : cylinders) {
                engineList.add(cylinder.id.toUpperCase());
            }
        }

        mEngineList.clear();
        mEngineList.addAll(engineList);
    }

    /**
     * Engine counterpart of showTransmissionDialog. Both the item path and the second-listener
     * path set mEngine and start the drive-train lookup.
     */
    private void showEngineDialog() {
        View headerView = getLayoutInflater().inflate(R.layout.dialog_vehicle_dismiss_button, null);
        Button closeButton = (Button) headerView.findViewById(R.id.ib_close);
        closeButton.setOnClickListener(dismissDialogListener);
        Object[] objectArray = mEngineList.toArray();
        String[] strings = Arrays.copyOf(objectArray, objectArray.length, String[].class);
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.oss_select_engine_title, strings, R.string.maint_dialog_cancel, engineListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTxvEngine.setText(mEngineList.get(0));
                dialog.dismiss();
                mEngine = mEngineList.get(0);
                getDriveTrain();
            }
        });
        alertDialog.setCancelable(false);
    }


    /**
     * Last lookup, sent with both current choices. Its results end the chain, since no branch
     * starts another request.
     */
    private void getDriveTrain() {
        mFCAOSSClient.getYMMTrain(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(), mOssHostInterface.getManufacturerId(), Integer.valueOf(mOssHostInterface.getYMMYear()),
                mOssHostInterface.getYMMModel(), mTransmission, mEngine, new FCAAsyncCallback<TrainResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(TrainResponseModel responseModel) {
                        // Several drive trains fill the list and show the add link. The dialog
                        // then follows the same rule as the engine step.
                        if (responseModel.drives.size() > 1) {
                            if (mDriveTrainList == null) {
                                mDriveTrainList = new ArrayList<>();
                            }
                            mDriveTrainAdd.setVisibility(View.VISIBLE);
                            getDriveTrainList(responseModel);
                            // Being the last step, nothing follows when earlier selections exist
                            // and none was changed here; the restored drive train stays.
                            if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet() || mSelectionChanged) {
                                showDriveTrainDialog();
                            }
                        } else if (responseModel.drives.size() == 1) {
                            // A single drive train is taken by name. With zero options mDriveTrain
                            // stays as it was, either a restored value or null, and the select
                            // button then reports it missing.
                            mDriveTrain = responseModel.drives.get(0).name;
                            mTxvDriveTrain.setText(responseModel.drives.get(0).name);
                            mDriveTrainAdd.setVisibility(View.GONE);
                        }
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void failure(FCAClientException fcaClientException) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Same rebuild using drive ids; mDriveTrainList must already exist.
     */
    private void getDriveTrainList(TrainResponseModel responseModel) {
        List<String> trainList = new ArrayList<>();
        List<Drives> drivesList;
        if (responseModel != null) {
            drivesList = responseModel.drives;
            for (Drives drives : drivesList) {
                trainList.add(drives.id.toUpperCase());
            }
        }

        mDriveTrainList.clear();
        mDriveTrainList.addAll(trainList);
    }

    /**
     * Drive-train dialog. A choice only sets the value and label, and the select button submits it
     * later.
     */
    private void showDriveTrainDialog() {
        View headerView = getLayoutInflater().inflate(R.layout.dialog_vehicle_dismiss_button, null);
        Button closeButton = (Button) headerView.findViewById(R.id.ib_close);
        closeButton.setOnClickListener(dismissDialogListener);
        Object[] objectArray = mDriveTrainList.toArray();
        String[] strings = Arrays.copyOf(objectArray, objectArray.length, String[].class);
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.oss_select_drive_train_title, strings, R.string.maint_dialog_cancel, driveTrainListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTxvDriveTrain.setText(mDriveTrainList.get(0));
                dialog.dismiss();
                mDriveTrain = mDriveTrainList.get(0);
            }
        });
        alertDialog.setCancelable(false);
    }

    /**
     * The item index maps into mTransmissionList, whose order matches the dialog items. The
     * listener dismisses through alertDialog, stores the choice and starts the engine lookup with
     * it.
     */
    private DialogInterface.OnClickListener transmissionListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mTxvTransmission.setText(mTransmissionList.get(which));
            alertDialog.dismiss();
            mTransmission = mTransmissionList.get(which);
            getEngine();
        }
    };
    /**
     * Engine item choice: stores the upper-cased id and starts the drive-train lookup with it.
     */
    private DialogInterface.OnClickListener engineListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mTxvEngine.setText(mEngineList.get(which));
            alertDialog.dismiss();
            mEngine = mEngineList.get(which);
            getDriveTrain();
        }
    };
    /**
     * Drive-train item choice: stores the value and starts no request, ending the chain.
     */
    private DialogInterface.OnClickListener driveTrainListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mTxvDriveTrain.setText(mDriveTrainList.get(which));
            alertDialog.dismiss();
            mDriveTrain = mDriveTrainList.get(which);
        }
    };
    /**
     * Dismisses whichever dialog alertDialog currently holds. Each show method attaches it to the
     * close button of the header it inflates.
     */
    private View.OnClickListener dismissDialogListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            alertDialog.dismiss();
        }
    };

    /**
     * Implemented by the hosting activity, and called only after all three values pass the checks
     * and are stored in the host.
     */
    public interface Callback {
        void openVehicleContactInfoFragmentViaYMM();
    }
}
