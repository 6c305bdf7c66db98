/*
 * Lets the user type or scan a 17-character VIN and add it to the current user's garage. The
 * field's filters cap input at 17 characters and upper-case it, and the text watcher enables
 * submit only at exactly 17. A scanner result fills the same field. Submitting stores the VIN in
 * vinToAdd and calls addVehicleToGarage. Its callback either shows an error under the field or, on
 * success, finds the VIN in the garage, selects it and opens the matching found-vehicle screen.
 * onStop cancels the callbacks registered under this fragment's logging tag.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.exception.FCAClientException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityVinOwner;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

/**
 * <p/>
 * The purpose of this is to enter a vin. This is the step after the user
 * chooses to enter the vin to their vehicle. From here they can go back to 'find my vin', or enter their vin and submit.
 */
public class AddVehicleFragmentEnterAVin extends PelvizoFragment {
    /**
     * Length of a complete VIN on this screen. It is both the cap of the length filter and the
     * exact length that enables submit.
     */
    public static final int VIN_MAXIMUM_INPUT_LENGTH = 17;

    private View mRoot;
    private FullPageBrandedProgress progressGif;
    private CallToActionButton scanVinButton;
    private CustomFontTextView mainText, errorTV, questionTV;
    private CustomFontEditText enterVinEditText;
    private CallToActionButton submit;
    UserManagerInterface currentUser;
    /**
     * Set on each submit and read in the success callback. The garage lookup therefore uses the
     * VIN that was sent, even if the field is edited while the request runs.
     */
    String vinToAdd; // needed for backend calls

    /**
     * Compared with the API error code of a failed add, to choose the duplicate-VIN message
     * instead of the generic one.
     */
    private static final String VEHICLE_ALREADY_EXISTS_CODE = "165";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; every later call goes through this reference, including the cancel in
        // onStop.
        currentUser = PelvizoApp.getInstance().getCurrentUser();
    }

    /**
     * Listen for scanning activity result and grab the vin value to fill the
     * vin text field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without an Intent leaves the field as it is.
        if (data == null)
            return;
        if (data.hasExtra("vin_results_key")) {
            String vinValue = data.getStringExtra("vin_results_key");
            // setText passes through the length and all-caps filters and fires the text watcher.
            // The next line then enables submit only if the scanned value is exactly 17 characters.
            enterVinEditText.setText(vinValue);
            submit.setEnabled(enterVinEditText.length() == VIN_MAXIMUM_INPUT_LENGTH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.add_vehicle_find_find_vin, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scanVinButton = mRoot.findViewById(R.id.scanVinButton);
        mainText = mRoot.findViewById(R.id.title);

        // getting references to fields
        enterVinEditText = mRoot.findViewById(R.id.vinEditText);
        errorTV = mRoot.findViewById(R.id.errorTV);
        // The error text starts hidden. The failure callback shows it, and any edit hides it
        // again.
        errorTV.setVisibility(View.GONE);
        questionTV = mRoot.findViewById(R.id.questionTV);

        submit = mRoot.findViewById(R.id.submitButton);
        progressGif = mRoot.findViewById(R.id.progress_gif_firstrun);

        // setting brand specifics
        questionTV.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        // listeners
        questionTV.setOnClickListener(findVinListener);
        scanVinButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_white_camera));
        scanVinButton.setButtonText(getString(R.string.add_vehicle_scan_vin_button));
        // SCAN button
        scanVinButton.setOnClickListener(cameraIconListener);
        // Submit stays disabled until the field holds exactly 17 characters, as the text watcher
        // below enforces.
        submit.setEnabled(false);
        submit.setOnClickListener(submitListner);
        submit.setButtonText(getString(R.string.submit_vin_button_text));

        // listening for a change to enable the submit button
        enterVinEditText.addTextChangedListener(editTextListener);
        // The length filter drops characters past 17, and AllCaps upper-cases typed and pasted
        // text. For example, pasting 20 characters keeps the first 17.
        enterVinEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(VIN_MAXIMUM_INPUT_LENGTH), new InputFilter.AllCaps()});

        mainText.setText(R.string.add_vehicle_enter_vin_screen_name);
    }

    private View.OnClickListener cameraIconListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), VinScannerActivity.class);
            intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            // The scanner's result comes back to onActivityResult. The SCAN_MODE extra is passed
            // to the scanner as is.
            startActivityForResult(intent, AddVehicleActivity.VIN_SCANNER_CODE);

        }
    };

    private View.OnClickListener submitListner = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The VIN is upper-cased before sending and kept in vinToAdd for the success callback.
            vinToAdd = enterVinEditText.getText().toString().toUpperCase();
            log("VIN submitted: " + vinToAdd);
            // Passing the fragment's logging tag groups this request, so the cancel in onStop
            // covers its callback.
            currentUser.addVehicleToGarage(getLoggingTag(), vinToAdd, enterVinCallback);
        }
    };

    private View.OnClickListener findVinListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((AddVehicleActivity) getActivity()).goToFindVinFragment();
        }
    };

    private PelvizoAsyncCallback enterVinCallback = new PelvizoAsyncCallback() {

        @Override
        public void start() {
            pelvizoFragmentCallback.showFullPageProgress();
        }

        @Override
        public void success(Object result) {
            // Navigation starts before the analytics event and before the progress is hidden
            // below.
            handleWhichVehicleFoundPage(vinToAdd);

            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("addVehicle", "default");
            data.put("addVehicleBy", "vin");
            // carParc carries the user's vehicles as AnalyticsUtil formats them, read after the
            // add.
            data.put("carParc", AnalyticsUtil.getAllVehicles(PelvizoApp.getInstance().getCurrentUser()));

            AnalyticsUtil.adobeTrackAction("addVehicle", data);

            pelvizoFragmentCallback.hideFullPageProgress(null);
        }

        @Override
        public void failure(Object result) {
            FCAClientException exception = null;

            // A result that is not an FCAClientException throws ClassCastException here. That
            // exception is logged and leaves exception null, so the generic error text is shown.
            try{
                exception = (FCAClientException)result;
            }catch(Exception e){
                stacktrace(e);
            }

            // Only an API code equal to VEHICLE_ALREADY_EXISTS_CODE gives the duplicate message. A
            // null exception or any other code gives the generic one.
            if (exception != null && VEHICLE_ALREADY_EXISTS_CODE.equals(exception.getApiErrorCode())) {
                errorTV.setText(getString(R.string.grg_addVin_dupVin_errError));
            } else {
                errorTV.setText(getString(R.string.grg_addVin_losEnableError));
            }

            errorTV.setVisibility(View.VISIBLE);
            // Submit stays disabled after a failure until the text changes. The watcher then
            // re-enables it only if the new text has 17 characters, e.g. after deleting and
            // retyping one character.
            submit.setEnabled(false);
            progressGif.hide();

            pelvizoFragmentCallback.hideFullPageProgress();
        }

        @Override
        public void complete() {
            pelvizoFragmentCallback.hideFullPageProgress();
        }
    };

    private TextWatcher editTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any edit, including setText from the scanner result, hides a previous error.
            errorTV.setVisibility(View.GONE);
            // The check is exact equality: 16 characters keeps submit disabled and 17 enables it.
            // More than 17 cannot reach here because of the length filter.
            if (editable.length() == VIN_MAXIMUM_INPUT_LENGTH) {
                submit.setEnabled(true);
            } else {
                submit.setEnabled(false);
            }
        }
    };

    @Override
    public void onStop() {
        // Cancels the requests registered with currentUser under this fragment's logging tag,
        // which is the tag that submit passes to addVehicleToGarage.
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        super.onStop();
    }

    /**
     * Launch the return screen based off the flags of isOwnedVehicle, isValidVINVehicle.
     */
    private void handleWhichVehicleFoundPage(String vin) {
        // The VIN is used as the garage key. If no entry matches, nothing below runs and the
        // screen stays open.
        Intent intent = null;

        VehicleManagerInterface vehicleAdded = currentUser.getGarage().get(vin);

        if (vehicleAdded != null) {

            //They were allowed to add this VIN. So change current selected to the vehicle -> I want to go to their info screen and they need to be selected.
            currentUser.switchCurrentlySelectedVehicleTo(vehicleAdded.getVIN());

            // A vehicle that is not a valid-VIN vehicle is handed to handleAppEntry. intent stays
            // null, so the method returns below without finishing this activity.
            if (!vehicleAdded.isValidVINVehicle()) {
                NavigationUtil.handleAppEntry(getActivity());
            } else if (vehicleAdded.isOwnedVehicle()) {
                intent = new Intent(getActivity(), AddVehicleFoundActivityVinOwner.class);
            } else if (vehicleAdded.isValidVINVehicle() && !vehicleAdded.isOwnedVehicle()) {
                intent = new Intent(getActivity(), AddVehicleFoundActivityNoOwner.class);
            }

            if (intent == null) {
                return;
            }

            // The found screen receives the VIN under vin_key. With SINGLE_TOP, that activity is
            // not launched again if it already sits at the top of the stack.
            intent.putExtra("vin_key", vin);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            // Finishing this activity removes the add-vehicle screen from the back stack, so Back
            // from the found screen does not return here.
            getActivity().finish();
        }


    }

}
