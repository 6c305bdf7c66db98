/*
 * Shows one vehicle from the current user's garage, looked up by the VIN passed in the fragment
 * arguments, and lets the user rename it, replace or delete its custom photo, or start removing
 * it. The nickname is tracked in two fields: the last saved value and the text as typed. A save
 * request is sent when Done is tapped or when the text field is deactivated, but only if the text
 * differs from the saved value. Each server request shows the full-page progress in start(). Its
 * success and failure handlers return early once the fragment is detached and update the UI only
 * after the progress has been hidden. The photo picker and the removal screen report back through
 * onActivityResult.
 */
package com.pelvizo.companion.features.more.garage.vehicle.edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.data.RatePrompter;
import com.pelvizo.companion.features.more.garage.vehicle.remove.MoreActivityRemoveVehicle;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

public class MoreFragmentEditVehicle extends MainActivityFragment {

    /**
     * Source of the garage and of every server call made here; set in onCreate.
     */
    UserManagerInterface currentUser;
    PelvizoApp pelvizoApp;
    /**
     * The screen navigation is left to; resolved in onViewCreated from the host activity's tabs.
     */
    Callback callback;
    /**
     * May be null if the garage has no entry for the VIN; it is re-read from the garage after
     * image changes so that it reflects the new image state.
     */
    protected VehicleManagerInterface vehicle;

    protected ImageView vehicleImage;

    private CustomFontEditText editTextSelector;
    private CallToActionButton changePhotoButton;
    private LinearLayout removeVehicleWrapper;
    private FrameLayout trashCanWrapper;
    private CustomFontTextView vehicleNicknameTv;
    private CustomFontTextView makeAndModelTv;
    private CustomFontTextView pillTV;
    private CustomFontTextView removeVehicleTV;
    private CustomFontTextView vinTv;
    private View mRoot;
    private ImageView removeVehicleTrashIcon;
    private ImageView removeImageTrashIcon;
    private ImageView circleBG;

    /**
     * Last nickname known to be saved. It starts as the vehicle's nickname and is replaced only
     * when a rename succeeds.
     */
    String currentNickname;
    /**
     * Text currently in the nickname field, kept up to date by the TextWatcher. It stays null
     * until the user edits, and it survives view recreation while the fragment instance lives.
     */
    String newNickname;
    /**
     * VIN from the arguments, used to look the vehicle up again after a photo upload.
     */
    protected String vin;
    protected String newPhotoFile;

    /**
     * Request codes that onActivityResult uses to tell the photo picker result from the removal
     * result.
     */
    final public static int PHOTO_REQUEST = 1;
    final public static int REQUEST_REMOVE_VEHICLE = 9;
    /**
     * Applied as a LengthFilter, so typing or pasting stops at 50 characters.
     */
    public static final int NAME_MAXIMUM_INPUT_LENGTH = 50;
    /**
     * Key for the VIN, both in this fragment's arguments and in the extra sent to the removal
     * screen.
     */
    public static final String VIN_KEY = "vin_key";

    private View.OnClickListener changePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handlePhotoPicker();
        }
    };

    /**
     * Passes the VIN and display name to the removal screen. If it returns RESULT_OK,
     * onActivityResult leaves this screen with onEditVehicleGoBack(false).
     */
    private View.OnClickListener removeVehicleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MoreActivityRemoveVehicle.class);
            intent.putExtra(VIN_KEY, vehicle.getVIN());
            intent.putExtra("ymm_key", vehicle.getYMMDisplayName());
            startActivityForResult(intent, REQUEST_REMOVE_VEHICLE);
        }
    };

    private View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onEditVehicleGoBack(true);
        }
    };

    /**
     * Leaves at once when nothing new was typed. For example, with a saved name "Daily" and the
     * field still reading "Daily", no request is sent. Otherwise the name is saved with
     * dismiss=true, so the screen closes only after the save succeeds.
     */
    private View.OnClickListener onDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(newNickname) || newNickname.equals(currentNickname)) {
                callback.onEditVehicleGoBack(true);
            } else {
                makeNicknameRequest(newNickname, true);
            }
        }
    };

    /**
     * Saves without leaving the screen when the field loses its active state with a changed name;
     * clearing focus afterwards keeps the field from staying active while the request runs.
     */
    private CustomFontEditText.DeactivationListener nicknameDeactivationListener =
            new CustomFontEditText.DeactivationListener() {
                @Override
                public void onDeactivate(int id) {
                    if (!TextUtils.isEmpty(newNickname) && !newNickname.equals(currentNickname)) {
                        makeNicknameRequest(newNickname, false);
                        editTextSelector.clearFocus();
                    }
                }
            };

    private View.OnClickListener removeImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The VIN is captured before the call so that the success handler can fetch the fresh
            // vehicle entry from the garage by the same key.
            final String currentVin = vehicle.getVIN();
            currentUser.deleteCustomVehicleImage(getLoggingTag(),
                    vehicle.getVIN(),
                    new PelvizoAsyncCallback<Void, Exception>() {

                        @Override
                        public void start() {
                            if (!isAdded()) {
                                return;
                            }
                            pelvizoFragmentCallback.showFullPageProgress();
                        }

                        @Override
                        public void success(Void response) {
                            if (!isAdded()) {
                                return;
                            }
                            Log.d("Delete vehicle :", "SUCCESS response reached");

                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    // After the custom image is deleted, the vehicle is re-read so
                                    // that showVehicleImage draws its non-custom image, and the
                                    // trash control is hidden because there is no custom photo
                                    // left to remove.
                                    if (vehicle != null) {
                                        vehicle = currentUser.getGarage().get(currentVin);

                                        Log.d("Show vehicle :", "Image Now");
                                        vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);

                                        trashCanWrapper.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure(Exception e) {
                            if (!isAdded()) {
                                return;
                            }
                            Log.d("Delete vehicle :", "FAILURE response reached");

                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {

                                    Log.d("Show vehicle :", "FAILURE DIALOG");

                                    AlertDialogUtil.showDefaultDialog(getActivity(),
                                            (getString(R.string.garage_remove_photo_dialog_title).toUpperCase()),
                                            getString(R.string.photo_upload_dialog_message_error),
                                            getString(R.string.ok),
                                            null,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            },
                                            null);

                                }
                            });
                        }

                        @Override
                        public void complete() {

                        }
                    }
            );
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        // Keeps the display awake while this screen is visible; onStop clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        // The arguments must hold a VIN under VIN_KEY; a VIN missing from the garage leaves
        // vehicle null, and onViewCreated then skips filling the vehicle details.
        vin = getArguments().getString(VIN_KEY);
        vehicle = currentUser.getGarage().get(vin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.more_fragment_edit_vehicle, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The object at index 6 of the activity's tabs must implement Callback, otherwise this
        // cast throws ClassCastException.
        callback = (Callback) activity.getTabs().get(6);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.garage_edit), getString(R.string.garage_edit_subtitle), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), backButtonListener);
        pelvizoFragmentCallback.showToolbarRightButtonText(true, "DONE", onDoneListener);

        vehicleImage = mRoot.findViewById(R.id.moreEditVehicleImage);
        editTextSelector = mRoot.findViewById(R.id.moreEditVehicleEditTextView);
        changePhotoButton = mRoot.findViewById(R.id.moreEditVehicleChangePhotoBtn);
        removeVehicleWrapper = mRoot.findViewById(R.id.moreEditVehicleWrapper);
        vehicleNicknameTv = mRoot.findViewById(R.id.moreEditVehicleNameTextView);
        makeAndModelTv = mRoot.findViewById(R.id.moreEditVehicleModelTextView);
        pillTV = mRoot.findViewById(R.id.moreVehicleCellPillTextView);
        removeVehicleTV = mRoot.findViewById(R.id.garageRemoveVehicleCellTextView);
        removeVehicleTrashIcon = mRoot.findViewById(R.id.garageRemoveVehicleCellTrashIcon);
        vinTv = mRoot.findViewById(R.id.moreEditVehicleVinTextView);
        removeImageTrashIcon = mRoot.findViewById(R.id.moreEditVehicleRemovePhotoTrash);
        editTextSelector.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NAME_MAXIMUM_INPUT_LENGTH)});
        editTextSelector.setOnDeactivatedListener(nicknameDeactivationListener);

        currentNickname = vehicle != null ? vehicle.getNickname() : null;

        // An unsaved edit in newNickname takes priority over the saved name, so text the user
        // typed is kept when the view is rebuilt.
        if (!TextUtils.isEmpty(newNickname)) {
            editTextSelector.setText(newNickname, TextView.BufferType.EDITABLE);
        } else if (!TextUtils.isEmpty(currentNickname)) {
            editTextSelector.setText(currentNickname, TextView.BufferType.EDITABLE);
        }

        // Attached after the initial setText, so filling in the field does not itself set
        // newNickname; only user edits do.
        editTextSelector.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newNickname = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });

        // The keyboard is not opened just because the nickname field is on screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        trashCanWrapper = mRoot.findViewById(R.id.moreEditVehicleTrashWrapper);
        circleBG = mRoot.findViewById(R.id.moreEditVehicleCircleImage);

        if (vehicle != null) {
            circleBG.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(vehicle.getBrand())));
            removeImageTrashIcon.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(vehicle.getBrand())));
            removeImageTrashIcon.setOnClickListener(removeImageListener);
            removeVehicleTV.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(vehicle.getBrand())));
            removeVehicleTrashIcon.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(vehicle.getBrand())));
            changePhotoButton.setButtonText(getString(R.string.garage_btn_change_photo));
            changePhotoButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.btn_change_photo));
            changePhotoButton.setOnClickListener(changePhotoListener);

            changePhotoButton.setBrand(PelvizoApp.getInstance().getCurrentBrand());
            removeVehicleWrapper.setOnClickListener(removeVehicleListener);
            makeAndModelTv.setText(vehicle.getYMMDisplayName());
            vehicleNicknameTv.setText(vehicle.getNickname());
            String vin = vehicle.getVIN();
            // The VIN line is filled only for a vehicle with a valid VIN; the visibility below
            // uses the same check, so the row never shows the unformatted template.
            if (vin != null && vehicle.isValidVINVehicle()) {
                vinTv.setText(String.format(Locale.US, getString(R.string.garage_vin_text), vin));
            }

            vinTv.setVisibility(vehicle.isValidVINVehicle() ? View.VISIBLE : View.GONE);

            // The pill shows for company or owned vehicles. Its text says company car when
            // isCompanyCar is true, and custom vehicle otherwise.
            pillTV.setVisibility((vehicle.isCompanyCar() || vehicle.isOwnedVehicle()) ? View.VISIBLE : View.GONE);
            pillTV.setText(getString(vehicle.isCompanyCar() ? R.string.company_car : R.string.custom_vehicle));

            // For a vehicle without a valid VIN or one that is not owned, the remove row and the
            // nickname field are hidden, and the change-photo button is turned into the
            // remove-vehicle action instead.
            if (!vehicle.isValidVINVehicle() || !vehicle.isOwnedVehicle()) {
                removeVehicleWrapper.setVisibility(View.GONE);
                editTextSelector.setVisibility(View.GONE);
                changePhotoButton.setButtonText("REMOVE THIS VEHICLE");
                changePhotoButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.vehicles_selected_trash));
                changePhotoButton.setOnClickListener(removeVehicleListener);
            }

            vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);

            // The delete-photo control is offered only when the current image is a custom one.
            if (!vehicle.isVehicleImageCustom()) {
                trashCanWrapper.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        // Every request in this fragment is issued under getLoggingTag(), the tag passed here; the
        // keyboard is also hidden and the keep-screen-on flag from onStart is cleared.
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    /**
     * Saves the name on the server. dismiss chooses what happens on success: true leaves the
     * screen through the callback, and false stays and shows the new name in the title text.
     */
    private void makeNicknameRequest(final String name, final boolean dismiss) {
        currentUser.setVehicleNickname(getLoggingTag(), vehicle.getVIN(), name, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                if (!isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Void response) {
                if (!isAdded()) {
                    return;
                }
                // Recording the saved name makes later Done taps or deactivations with the same
                // text skip the request.
                currentNickname = name;

                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            // A rate prompt may be shown after a successful rename, but only while
                            // an activity is still attached.
                            RatePrompter.getInstance().showPromptIfNecessary(activity);
                        }

                        if (dismiss) {
                            callback.onEditVehicleGoBack(true);
                        } else {
                            vehicleNicknameTv.setText(name);
                        }
                    }
                });
            }

            @Override
            public void failure(Exception e) {
                if (!isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(getActivity(),
                                getString(R.string.garage_edit_nickname_dialog_error_title).toUpperCase(),
                                getString(R.string.nickname_error_message),
                                getString(R.string.ok),
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                null);
                    }
                });
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Hides the delete-photo control when show is true; false leaves it as it is.
     */
    public void handlePhotoError(boolean show) {
        if (show) {
            trashCanWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_REMOVE_VEHICLE) {
                callback.onEditVehicleGoBack(false);
            } else if (requestCode == PHOTO_REQUEST && data.hasExtra("key_internal_photo_path")) {
                log("coming back from add photo request");
                String photoPath = data.getExtras().getString("key_internal_photo_path");
                if (photoPath != null) {
                    newPhotoFile = photoPath;
                    makeAddImageRequest(newPhotoFile);
                }
            } else if (vehicle != null) {
                vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
            }
        }
    }

    /**
     * Uploads the photo as the vehicle's custom image and shows it once done.
     *
     * @param photoFile path of the chosen photo
     */
    private void makeAddImageRequest(String photoFile) {
        Log.d("Add Vehicle", "Request hit");
        currentUser.addCustomVehicleImage(getLoggingTag(),
                vehicle.getVIN(),
                photoFile,
                new PelvizoAsyncCallback<Void, Exception>() {

                    @Override
                    public void start() {
                        if (!isAdded()) {
                            return;
                        }
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(Void response) {
                        if (!isAdded()) {
                            return;
                        }
                        Log.d("Add Vehicle", "Success Received");
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                FragmentActivity activity = getActivity();
                                // The vehicle is re-read by the VIN from the arguments so that the
                                // drawn image is the uploaded one. The trash control is then shown
                                // because the vehicle now has a custom photo.
                                vehicle = currentUser.getGarage().get(vin);

                                if (activity != null && vehicle != null) {
                                    RatePrompter.getInstance().showPromptIfNecessary(activity);

                                    if (vehicle != null) {
                                        vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
                                        trashCanWrapper.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void failure(Exception e) {
                        if (!isAdded()) {
                            return;
                        }
                        Log.d("Add Vehicle", "Failure Received");
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                AlertDialogUtil.showDefaultDialog(getActivity(),
                                        R.string.garage_btn_change_photo,
                                        R.string.take_or_add_photo_error_message,
                                        R.string.ok,
                                        0,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        },
                                        null);
                            }
                        });
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    public void handlePhotoPicker() {

        // The picker is asked for JPEGs at quality 90 and returns its result under PHOTO_REQUEST,
        // with the saved file path in "key_internal_photo_path".
        Intent intent = new Intent(getActivity(), ActionSheetAddPhotoActivity.class);
        intent.putExtra("actionsheetaddphotoactivity_arg_jpeg_quality", 90);
        startActivityForResult(intent, PHOTO_REQUEST);
    }

    /**
     * The screen passes true after the back button, after a Done tap and after a rename with
     * dismiss; it passes false only when the removal screen returns RESULT_OK.
     */
    public interface Callback {
        void onEditVehicleGoBack(boolean nicknameChanged);
    }
}
