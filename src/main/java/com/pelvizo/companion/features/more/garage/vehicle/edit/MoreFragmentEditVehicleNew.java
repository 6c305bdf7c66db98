/*
 * Fragment hosted by YourGarageActivity that shows one garage vehicle and lets the user rename it,
 * change or delete its custom photo, or start its removal. onCreate finds the vehicle in the
 * current user's garage by the VIN argument, and onViewCreated binds the views and chooses which
 * controls to show from the vehicle's flags. Nickname edits are held in newNickname and saved by
 * the DONE button, which then leaves, or when the field is deactivated, which stays on the screen.
 * Each server call shows full-page progress in start and hides it before updating views or showing
 * an error dialog. Callbacks that arrive after the fragment is detached return early.
 */
package com.pelvizo.companion.features.more.garage.vehicle.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.data.RatePrompter;
import com.pelvizo.companion.features.more.garage.vehicle.remove.MoreActivityRemoveVehicle;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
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

/**
 * Toolbar, progress and logging go through pelvizoFragmentCallback and getLoggingTag from
 * PelvizoFragment, so the host must supply that callback before onViewCreated runs.
 */
public class MoreFragmentEditVehicleNew extends PelvizoFragment {
    /**
     * Bound to the change-photo button only for owned vehicles with a valid VIN. For other
     * vehicles onViewCreated rebinds that button to removal instead.
     */
    private View.OnClickListener changePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handlePhotoPicker();
        }
    };
    /**
     * Assigned from the host activity in onViewCreated, so the back, DONE, nickname and
     * activity-result paths all depend on the view having been created.
     */
    Callback callback;
    String currentNickname;
    /**
     * goingBack is true when leaving by back, DONE or a saved nickname, and false only after a
     * confirmed vehicle removal.
     */
    public interface Callback {
        void onEditVehicleGoBack(boolean goingBack);

    }

    UserManagerInterface currentUser;

    /**
     * Sends the VIN under VIN_KEY and the year/make/model display name to the removal screen. The
     * outcome comes back through onActivityResult under REQUEST_REMOVE_VEHICLE. It is bound only
     * when vehicle is non-null, so reading vehicle here has no null check.
     */
    private View.OnClickListener removeVehicleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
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
    /* Callback reference */
    private YourGarageActivity activity;
    /**
     * An empty field counts as no change, so clearing the nickname never sends an empty name.
     * Example: stored "Blue" with the field retyped as "Blue" just goes back, while "Red" sends a
     * request with dismiss true, and the host is told to go back only after that request succeeds.
     */
    private View.OnClickListener onDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If there was a text change
            if (!TextUtils.isEmpty(newNickname) && !newNickname.equals(currentNickname)) {
                makeNicknameRequest(newNickname, true);
            } else {
                // no name change, go back
                callback.onEditVehicleGoBack(true);
            }
        }
    };
    protected VehicleManagerInterface vehicle;
    PelvizoApp pelvizoApp;
    private CallToActionButton changePhotoButton;
    private FrameLayout trashCanWrapper;
    private ImageView removeImageTrashIcon;
    private ImageView removeVehicleTrashIcon;
    private CustomFontTextView removeVehicleTV;
    /**
     * VIN from the fragment arguments. The photo callbacks use it to look the vehicle up again in
     * the garage after the server changes it.
     */
    protected String vin;/** Path of the photo chosen for the vehicle. */
    protected String newPhotoFile;
    private CustomFontTextView vehicleNicknameTv;
    private CustomFontTextView makeAndModelTv;
    private CustomFontTextView pillTV;
    private CustomFontTextView vinTv;
    private CustomFontEditText editTextSelector;
    /**
     * Latest text of the nickname field, set on every keystroke by the TextWatcher. It stays null
     * until the user types. Because it outlives the view, onViewCreated restores it in preference
     * to the stored nickname.
     */
    String newNickname;
    private LinearLayout removeVehicleWrapper;
    private  View mRoot;
    protected ImageView vehicleImage;
    private ImageView circleBG;



    /**
     * Key used both for the fragment's VIN argument and for the VIN extra sent to the removal
     * screen.
     */
    public static final String VIN_KEY = "vin_key";
    /**
     * Cap on nickname length, enforced by the InputFilter so typing and pasting past 50 characters
     * are both cut off.
     */
    public static final int NAME_MAXIMUM_INPUT_LENGTH = 50;
    /**
     * Request code for the photo picker. It must differ from REQUEST_REMOVE_VEHICLE (9) so
     * onActivityResult can tell the two results apart.
     */
    public static final int PHOTO_REQUEST = 1;




    /**
     * Casting here makes a host other than YourGarageActivity fail as soon as the fragment
     * attaches, instead of later when callback is first used.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (YourGarageActivity)context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourGarageActivity");
        }

    }

    /**
     * The flag added here is cleared again in onStop, so the screen stays on only while this
     * fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Don't let the screen turn off while on this flow.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * getArguments must carry VIN_KEY. If the garage has no vehicle for that VIN, vehicle stays
     * null and onViewCreated skips all vehicle-specific binding and listeners.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        vin = getArguments().getString(VIN_KEY);
        vehicle = currentUser.getGarage().get(vin);

    }

    /**
     * The root is kept in mRoot so that onViewCreated can look up every child view from it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_edit_vehicle_new,container,false);
        return mRoot;
    }

    /**
     * Runs in this order: host callback, toolbar, view lookups, length filter, nickname restore,
     * then text watcher. The field is filled before the watcher is added, so restoring "Blue" does
     * not set newNickname, and DONE with no edits goes straight back without a request.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callback = activity;

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.vehicle_details_toolbar_title), getString(R.string.vehicle_details_toolbar_header_subtitle), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back_button), backButtonListener);
        pelvizoFragmentCallback.showToolbarRightButtonText(true,"DONE", onDoneListener);
        vehicleImage = (ImageView)mRoot.findViewById(R.id.fragment_edit_vehicle_vehicle_image);
        editTextSelector = (CustomFontEditText) mRoot.findViewById(R.id.edit_vehicle_new_editText_nickname);
        changePhotoButton = (CallToActionButton) mRoot.findViewById(R.id.fragment_edit_vehicle_button_change_photo);
        removeVehicleWrapper = (LinearLayout)mRoot.findViewById(R.id.fragment_edit_vehicle_remove_vehicle_wrapper);
        vehicleNicknameTv = (CustomFontTextView) mRoot.findViewById(R.id.fragment_edit_vehicle_nickname);
        makeAndModelTv = (CustomFontTextView)mRoot.findViewById(R.id.fragment_edit_vehicle_make_and_model);
        pillTV = (CustomFontTextView)mRoot.findViewById(R.id.pill_case_tv);
        removeVehicleTV = (CustomFontTextView)mRoot.findViewById(R.id.fragment_edit_vehicle_remove_vehicle_tv);
        removeVehicleTrashIcon = (ImageView)mRoot.findViewById(R.id.fragment_edit_vehicle_trash_icon);
        vinTv = (CustomFontTextView)mRoot.findViewById(R.id.fragment_unknown_vehicle_details_vin_tv);
        removeImageTrashIcon = mRoot.findViewById(R.id.fragment_edit_vehicle_remove_image);
        // Give a limit to the allowed input.
        editTextSelector.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NAME_MAXIMUM_INPUT_LENGTH)});

        editTextSelector.setOnDeactivatedListener(nicknameDeactivationListener);
        currentNickname = vehicle != null ? vehicle.getNickname() : null;



        // An unsaved edit from an earlier view instance takes precedence over the nickname stored
        // on the vehicle.
        if (!TextUtils.isEmpty(newNickname)) {
            editTextSelector.setText(newNickname, TextView.BufferType.EDITABLE);
        } else if (!TextUtils.isEmpty(currentNickname)) {
            editTextSelector.setText(currentNickname, TextView.BufferType.EDITABLE);
        }

        editTextSelector.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newNickname = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        trashCanWrapper = (FrameLayout)mRoot.findViewById(R.id.fragment_edit_vehicle_trash_bin_wrapper);
        circleBG = (ImageView)mRoot.findViewById(R.id.layout_road_trip_summary_list_row_vehicle_circle_background);

        // With no vehicle, these views keep their layout defaults and none of the photo, trash or
        // removal listeners are attached.
        if (vehicle != null) {
            circleBG.setColorFilter(ContextCompat.getColor(getActivity(),BrandUtil.getBrandColorMain(vehicle.getBrand())));
            removeImageTrashIcon.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(vehicle.getBrand())));
            removeImageTrashIcon.setOnClickListener(removeImageListener);
            removeVehicleTV.setTextColor(ContextCompat.getColor(getActivity(),BrandUtil.getBrandTextColor(vehicle.getBrand())));
            removeVehicleTrashIcon.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(vehicle.getBrand())));
            changePhotoButton.setButtonText(getString(R.string.edit_vehicle_change_photo_cta));
            changePhotoButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.vd_icon_camera));
            changePhotoButton.setOnClickListener(changePhotoListener);
            changePhotoButton.setBrand(PelvizoApp.getInstance().getCurrentBrand());
            removeVehicleWrapper.setOnClickListener(removeVehicleListener);
            makeAndModelTv.setText(vehicle.getYMMDisplayName());
            vehicleNicknameTv.setText(vehicle.getNickname());
            String vin = vehicle.getVIN();
            // The VIN line is filled only for a non-null, valid VIN, and the next line hides it in
            // every other case.
            if (vin != null && vehicle.isValidVINVehicle()) {
                vinTv.setText(String.format(Locale.US,getString(R.string.edit_vehicle_vin_field),vin));
            }
            vinTv.setVisibility(vehicle.isValidVINVehicle() ? View.VISIBLE : View.GONE);
            // The pill appears for company cars or owned vehicles. Its text is the company-car
            // label when isCompanyCar is true, even if the vehicle is also owned.
            pillTV.setVisibility(vehicle.isCompanyCar() || vehicle.isOwnedVehicle() ? View.VISIBLE : View.GONE);
            pillTV.setText(getString(vehicle.isCompanyCar() ? R.string.pill_company_car : R.string.pill_your_vehicle));
            // Example: a vehicle with a valid VIN that is not owned loses the nickname field and
            // the removal row, and the photo button becomes the removal button. Only owned
            // vehicles with a valid VIN keep nickname editing and photo changes.
            if (!vehicle.isValidVINVehicle() || !vehicle.isOwnedVehicle()) {
                removeVehicleWrapper.setVisibility(View.GONE);
                editTextSelector.setVisibility(View.GONE);
                changePhotoButton.setButtonText("REMOVE THIS VEHICLE");
                changePhotoButton.setButtonIcon(ContextCompat.getDrawable(getActivity(),R.drawable.vd_remove_trash_can));
                changePhotoButton.setOnClickListener(removeVehicleListener);
            }
            vehicle.showVehicleImage(getActivity(),vehicleImage,null,null);
            // The trash can that deletes the photo is shown only when the vehicle currently has a
            // custom image. The add and delete callbacks toggle it later.
            if (!vehicle.isVehicleImageCustom()) {
                trashCanWrapper.setVisibility(View.GONE);
            }
        }

    }
    /**
     * The deactivation reason is ignored. A changed nickname is saved with dismiss false, so the
     * user stays here and the header label is updated once the save succeeds.
     */
    private CustomFontEditText.DeactivationListener nicknameDeactivationListener = new CustomFontEditText.DeactivationListener() {

        // Saves a changed nickname when the nickname field is deactivated.
        @Override
        public void onDeactivate(int reason) {
            if (!TextUtils.isEmpty(newNickname) && !newNickname.equals(currentNickname)) {
                makeNicknameRequest(newNickname, false);
                editTextSelector.clearFocus();
            }
        }
    };

    /**
     * Pending callbacks for this fragment's tag are cancelled and the keyboard is hidden before
     * super.onStop. The screen-on flag from onStart is also cleared here.
     */
    @Override
    public void onStop() {
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }
    /**
     * Calls the user's setVehicleNickname with this VIN. On success currentNickname is updated at
     * once, so later DONE or deactivation checks treat the name as saved. After the progress
     * hides, a rating prompt may appear, and then the host is told to go back or the header shows
     * the new name. On failure currentNickname is unchanged, so pressing DONE sends the same name
     * again.
     */
    private void makeNicknameRequest(final String newName, final boolean dismiss) {
        currentUser.setVehicleNickname(getLoggingTag(), vehicle.getVIN(), newName, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                if (!isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Void data) {
                if (!isAdded()) {
                    return;
                }
                // Updating currentNickname before the progress hides keeps an immediate second
                // DONE from sending a duplicate request.
                currentNickname = newName;
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            RatePrompter.getInstance().showPromptIfNecessary(activity);
                        }
                        if (dismiss) {
                            callback.onEditVehicleGoBack(true);
                        } else {
                            vehicleNicknameTv.setText(newName);
                        }
                    }
                });
            }

            @Override
            public void failure(Exception error) {
                if (!isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(getActivity(),
                                getString(R.string.error_alert_modal_title).toUpperCase(),
                                getString(R.string.api_fail_error_message),
                                getString(R.string.ok_button_text),
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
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
     * Request code for the removal screen, distinct from PHOTO_REQUEST.
     */
    public static final int REQUEST_REMOVE_VEHICLE = 9;
    /**
     * Deletes the vehicle's custom image on the server. It is bound to the trash icon only when
     * vehicle is non-null.
     */
    private View.OnClickListener removeImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The VIN is captured before the request so the success path can look the vehicle up
            // again in the garage.
            final String vin = vehicle.getVIN();
            currentUser.deleteCustomVehicleImage(getLoggingTag(), vehicle.getVIN(), new PelvizoAsyncCallback<Void, Exception>() {
                @Override
                public void start() {
                    if (!isAdded()) {
                        return;
                    }
                    pelvizoFragmentCallback.showFullPageProgress();
                }

                @Override
                public void success(Void data) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.d("Delete vehicle :","SUCCESS response reached");
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // The vehicle is read again from the garage so that the redraw uses
                            // the state after the deletion. Then the trash can is hidden because
                            // no custom image is left.
                            if (vehicle != null) {
                                vehicle = currentUser.getGarage().get(vin);
                                Log.d("Show vehicle :","Image Now");
                                vehicle.showVehicleImage(getActivity(),vehicleImage,null,null);
                                trashCanWrapper.setVisibility(View.GONE);

                            }
                        }
                    });
                }

                @Override
                public void failure(Exception error) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.d("Delete vehicle :","FAILURE response reached");
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            Log.d("Show vehicle :","FAILURE DIALOG");
                            AlertDialogUtil.showDefaultDialog(getActivity(),
                                    getString(R.string.edit_vehicle_remove_photo_error_title).toUpperCase(),
                                    getString(R.string.api_fail_error_message),
                                    getString(R.string.ok_button_text),
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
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
    };


    /**
     * Hides the trash-can wrapper only when noTrashCan is true. A false value leaves the wrapper
     * as it is.
     */
    public void handlePhotoError(boolean noTrashCan) {
        if (noTrashCan) {
            trashCanWrapper.setVisibility(View.GONE);
        }
    }


    /**
     * Results other than RESULT_OK are ignored for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_REMOVE_VEHICLE) {
                // The no-argument Handler posts to the current thread's looper, so
                // onEditVehicleGoBack(false) runs about 5 ms later, after onActivityResult has
                // returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onEditVehicleGoBack(false);
                    }
                }, 5);

            } else if (requestCode == PHOTO_REQUEST && data.hasExtra("key_internal_photo_path")) {
                log("coming back from add photo request");
                String pathString = data.getExtras().getString("key_internal_photo_path");
                if (pathString != null) {
                    newPhotoFile = pathString;
                    makeAddImageRequest(newPhotoFile);

                }
            } else {
                // Any other OK result just redraws the current vehicle image.
                if (vehicle != null) {
                    vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
                }
            }
        }
    }

    /**
     * Uploads the image at imagePath as the vehicle's custom image through the user's
     * addCustomVehicleImage, with the same start, success and failure progress pattern as the
     * other requests. On failure a dialog is built from resource ids, with 0 for the second
     * button.
     */
    private void makeAddImageRequest(String imagePath) {
        Log.d("Add Vehicle", "Request hit");
        currentUser.addCustomVehicleImage(getLoggingTag(), vehicle.getVIN(), imagePath, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                if (!isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Void data) {
                if (!isAdded()) {
                    return;
                }
                Log.d("Add Vehicle", "Success Received");
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        FragmentActivity activity = getActivity();
                        // The vehicle is re-read from the garage with the argument VIN to pick up
                        // the new image. If the lookup returns null, the image and trash can are
                        // left unchanged.
                        vehicle = currentUser.getGarage().get(vin);
                        if (activity != null && vehicle != null) {
                            RatePrompter.getInstance().showPromptIfNecessary(activity);
                            if (vehicle != null) {
                                vehicle.showVehicleImage(getActivity(),vehicleImage,null,null);
                                trashCanWrapper.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }

            @Override
            public void failure(Exception error) {
                if (!isAdded()) {
                    return;
                }
                Log.d("Add Vehicle", "Failure Received");
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(getActivity(),
                                R.string.edit_vehicle_change_photo_cta,
                                R.string.add_vehicle_image_error_message,
                                R.string.ok_button_text,
                                0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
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
     * Opens the add-photo action sheet with a JPEG quality extra of 90. The chosen file's path
     * comes back in onActivityResult under PHOTO_REQUEST.
     */
    public void handlePhotoPicker() {
        Intent addPhotoIntent = new Intent(getActivity(), ActionSheetAddPhotoActivity.class);
        addPhotoIntent.putExtra("actionsheetaddphotoactivity_arg_jpeg_quality", 90);
        startActivityForResult(addPhotoIntent, PHOTO_REQUEST);
    }
}
