package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.nextgenclient.NextGenAsyncCallback;
import com.obdaren.nextgenclient.NextGenClient;
import com.obdaren.nextgenclient.data.NextGenVehicleBrand;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.TweddleModel;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoVehicleManager;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

/**
 * The screen for selecting the vehicle to pair over Bluetooth.
 * It also follows changes of the current garage vehicle.
 */
public class BluetoothPairingFragmentVehicle extends MainActivityFragment
{
    /**
     * Request code for selecting a different vehicle.
     */
    public static final int SELECT_DIFFERENT_VEHICLE_REQUEST = 1;

    /**
     * Request code for adding a new vehicle.
     */
    private static final int SELECT_NEW_VEHICLE_REQUEST = 2;

    /**
     * The current user's garage vehicle.
     */
    private PelvizoVehicleManager garageVehicle;

    /**
     * List of Vehicles from the NextGen service.
     */
    private NextGenVehicleBrand[] vehicleData;

    /**
     * The currently selected brand.
     */
    private int filteredBrand;

    /**
     * The {@link PelvizoApp} for this application instance.
     */
    private PelvizoApp pelvizoApp;

    /**
     * The current user from {@link PelvizoApp}.
     */
    private UserManagerInterface currentUser;

    /**
     * The variable used to verify if the vehicle list request call is complete or not.
     */
    private boolean nextGenCallInProgress;

    /**
     * The {@link NextGenVehicleBrand} object matched, if any, with the garage vehicle.
     */
    private NextGenVehicleBrand matchedBrand;

    /**
     * The {@link NextGenVehicleBrand.NextGenBrandYear} object matched, if any, with the garage vehicle.
     */
    private NextGenVehicleBrand.NextGenBrandYear matchedYear;

    /**
     * The {@link NextGenVehicleBrand.NextGenBrandVehicle} object matched, if any, with the garage vehicle.
     */
    private NextGenVehicleBrand.NextGenBrandVehicle matchedVehicle;

    /**
     * The image view for the selected vehicle.
     */
    private ImageView selectedVehicleImage;

    /**
     * The full page view for background progress.
     */
    private FullPageBrandedProgress progress;

    /**
     * This flag is set when the Add New Vehicle Activity is closed without having any vehicle is selected.
     */
    private boolean mIsNewVehicleActivityClosed = false;

    /**
     * Interface for communicating the selected vehicle.
     */
    public interface Callback
    {
        /**
         * Called when the user clicks the vehicle selection button.
         *
         * @param brand The brand selected by the user
         * @param year The year selected by the user
         * @param model The model selected by the user
         */
        void onSelectSystemClicked(String brand, int year, String model);
    }

    /**
     * The reference to {@link Callback} object.
     */
    private Callback callback;

    private AlertDialog networkErrorDialog;

    /**
     * The callback for the vehicle list request, kept so the request can be issued again.
     */
    private NextGenAsyncCallback<NextGenVehicleBrand[], Exception> vehiclesCallback;

    /**
     * Set when a vehicle list request still in progress was cancelled on stop.
     */
    private boolean vehiclesRequestCancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();
        currentUser = pelvizoApp.getCurrentUser();
        garageVehicle = (PelvizoVehicleManager) currentUser.getCurrentVehicle();

        vehiclesCallback = new NextGenAsyncCallback<NextGenVehicleBrand[], Exception>() {
            @Override
            public void start() {
                nextGenCallInProgress = true;
            }

            @Override
            public void success(NextGenVehicleBrand[] nextGenVehicleBrands) {
                // A null result keeps whatever vehicleData already held. Before any data arrives
                // that is null, and setup then shows the network error dialog.
                if (nextGenVehicleBrands != null) {
                    vehicleData = nextGenVehicleBrands;
                }
            }

            @Override
            public void failure(Exception e) {
                // Clearing the data makes setup, called from complete(), show the network error
                // dialog instead of matching.
                vehicleData = null;
            }

            @Override
            public void complete() {
                // complete() follows both success and failure, so setup runs exactly once per
                // request with whatever vehicleData holds.
                nextGenCallInProgress = false;

                //use the garage vehicle's brand, model and year
                String brand = garageVehicle.getBrandDisplay();
                String model = garageVehicle.getModelDisplay();
                // -1 stands for a year that could not be parsed. Matching then compares catalogue
                // years against -1.
                int year = -1;
                try {
                    year = Integer.parseInt(garageVehicle.getYear());
                } catch (NumberFormatException ignored) {
                }

                setup(brand, year, model);
            }
        };
        NextGenClient.getVehicles(pelvizoApp.getNextGenEnvironment(), getActivity(), getLoggingTag(), vehiclesCallback);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //inflate the view
        return inflater.inflate(R.layout.fragment_bluetooth_pairing_vehicle_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //set the callback
        callback = (Callback) activity.getTabs().get(1);

        //set the toolbar title and back button
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.toolbar_button_knowledgecenter_bluetooth), getString(R.string.toolbar_button_knowledgecenter_bluetooth_subtitle), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goBack();
            }
        });

        //analytics
        AnalyticsUtil.adobeTrackAction("btStep", "btStep", "default", null);

        PropsAndEvars propsAndEvars = new PropsAndEvars();
        propsAndEvars.addBothEvarAndProp("btPairStep", "Step 1");
        AnalyticsUtil.adobeTrackAction("btPairStep", propsAndEvars);

        //select and save the reference to the selected vehicle image view
        selectedVehicleImage = (ImageView) getActivity().findViewById(R.id.selected_bluetooth_pairing_vehicle_image);
        // A default brand image is set for an already matched vehicle so the view is not empty
        // while a vehicle image loads.
        if (matchedVehicle != null)
        {
            selectedVehicleImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getDefaultBrandImage(filteredBrand)));
        }

        //select and save the reference to the progress
        progress = (FullPageBrandedProgress) getActivity().findViewById(R.id.bluetooth_fullpage_progress);

        //show the header image
        ImageView image = (ImageView) view.findViewById(R.id.header_image);
        image.setVisibility(View.VISIBLE);

        //add the click listener to the "Select a different vehicle" link
        LinearLayout selectDifferentVehicle = (LinearLayout) getActivity().findViewById(R.id.button_select_different_bluetooth_pairing_vehicle);
        if (selectDifferentVehicle != null)
        {
            selectDifferentVehicle.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v) {
                                                              //build the vehicle selection intent and add the vehicle data object to it
                                                              Intent vehicleSelectionIntent = new Intent(activity, BluetoothPairingSelectDifferentVehicleActivity.class);
                                                              vehicleSelectionIntent.putExtra("bt_pairing_item_vehicle_data", vehicleData);

                                                              //launch the vehicle selection screen
                                                              startActivityForResult(vehicleSelectionIntent, SELECT_DIFFERENT_VEHICLE_REQUEST);
                                                          }
                                                      }
            );
        }

        CallToActionButton selectVehicle = (CallToActionButton) getActivity().findViewById(R.id.button_select_this_vehicle);
        if (selectVehicle != null)
        {
            selectVehicle.setOnClickListener(new View.OnClickListener() {
                                                 @SuppressWarnings("ConstantConditions")
                                                 @Override
                                                 public void onClick(View v) {
                                                     //pass the selected vehicle to the callback
                                                     if (matchedBrand != null && matchedYear != null && matchedVehicle != null)
                                                     {
                                                         callback.onSelectSystemClicked(matchedBrand.getName(), matchedYear.getYear(), matchedVehicle.getName());
                                                     }
                                                 }
                                             }
            );
        }

        //add the click listener to the "How to find your vehicle information" link
        CustomFontTextView findYourVehicleLink = (CustomFontTextView) getActivity().findViewById(R.id.find_your_vehicle_text_view);
        if (findYourVehicleLink != null)
        {
            findYourVehicleLink.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           //launch the help screen
                                                           Intent helpIntent = new Intent(activity, BluetoothPairingHelpActivity.class);
                                                           startActivity(helpIntent);
                                                       }
                                                   }
            );
        }

        //set the text colors
        setBrandColors();

        //show the progress if we're still waiting for the vehicle data
        if (nextGenCallInProgress)
        {
            progress.show();
        }
        else if (matchedBrand == null && matchedYear == null && matchedVehicle == null)
        {
            //retrieve the current user's vehicle and its title bar info
            String brand = garageVehicle.getBrandDisplay();
            String model = garageVehicle.getModelDisplay();
            int year = -1;
            try {
                year = Integer.parseInt(garageVehicle.getYear());
            } catch (NumberFormatException ignored) {
            }

            setup(brand, year, model);
        }
        else if (matchedBrand != null && matchedYear != null && matchedVehicle != null)
        {
            //show the previously matched vehicle again
            setup(matchedBrand.getName(), matchedYear.getYear(), matchedVehicle.getName());
        }
    }

    @Override
    protected void onFragmentTransactionStart(Animation anim, boolean enter) {
        // The view is hidden for the duration of the fragment transition and restored in
        // onFragmentTransactionEnd.
        View view = getView();
        if (view != null) {
            view.setAlpha(0);
        }
    }

    @Override
    protected void onFragmentTransactionEnd(Animation anim, boolean enter) {
        View view = getView();
        if (view != null) {
            view.setAlpha(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving while the activity finishes are dropped, so no setup, dialog or new
        // screen is started.
        if (activity.isFinishing()) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case SELECT_DIFFERENT_VEHICLE_REQUEST:
                //ensure that the result was correct and that the response intent isn't null
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    //extract the brand, year, and model from the response
                    String brand = data.getStringExtra("bt_pairing_item_brand");
                    String yearString = data.getStringExtra("bt_pairing_item_year");
                    String model = data.getStringExtra("bt_pairing_item_model");
                    int year;
                    try
                    {
                        // The year is parsed before the progress is shown. A missing or invalid
                        // year (parseInt also throws on null) leaves the progress hidden and the
                        // screen unchanged.
                        year = Integer.parseInt(yearString);

                        if (progress != null)
                        {
                            progress.show();
                        }

                        setup(brand, year, model);
                    }
                    catch (NumberFormatException e)
                    {
                        //ignore an invalid year
                    }
                }
                else
                {
                    //the user went back without selecting a vehicle - do nothing if the vehicle was already selected, otherwise go back
                    if (matchedBrand == null && matchedYear == null && matchedVehicle == null)
                    {
                        activity.goBack();
                    }
                }
                break;
            case SELECT_NEW_VEHICLE_REQUEST:
                //ensure that the result was correct and that the response intent isn't null
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    //extract the brand, year, and model from the response
                    String brand = data.getStringExtra("bt_pairing_item_brand");
                    String yearString = data.getStringExtra("bt_pairing_item_year");
                    String model = data.getStringExtra("bt_pairing_item_model");
                    int year;
                    try
                    {
                        year = Integer.parseInt(yearString);

                        if (progress != null)
                        {
                            progress.show();
                        }

                        setup(brand, year, model);
                    }
                    catch (NumberFormatException e)
                    {
                        //ignore an invalid year
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    // onActivityResult runs before onResume, so the flag set here is seen by
                    // onResume, which leaves the screen. Only an explicit cancel sets it;
                    // RESULT_OK with null data does nothing.
                    mIsNewVehicleActivityClosed = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A vehicle list request cancelled on stop is issued again.
        if (vehiclesRequestCancelled) {
            vehiclesRequestCancelled = false;
            NextGenClient.getVehicles(pelvizoApp.getNextGenEnvironment(), getActivity(), getLoggingTag(), vehiclesCallback);
        }
    }

    @Override
    public void onStop() {
        // Pending NextGen requests tagged with this fragment's logging tag are cancelled so their
        // callbacks don't run after the fragment stops.
        if (nextGenCallInProgress) {
            vehiclesRequestCancelled = true;
        }
        NextGenClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only when the new-vehicle selection screen was cancelled. In that case no vehicle is
        // shown and the screen is left.
        if (mIsNewVehicleActivityClosed) {
            activity.goBack();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onReceiveCurrentVehicleChangeEvent()
    {
        // The previous vehicle is kept so the displayed selection can be compared against it. The
        // comparison decides whether that selection simply followed the garage or was picked by
        // the user.
        VehicleManagerInterface previousVehicle = garageVehicle;
        garageVehicle = (PelvizoVehicleManager)currentUser.getCurrentVehicle();

        //update the brand colors
        setBrandColors();

        //convert the vehicle year to an int for comparison
        int previousYear;
        int newYear;
        try
        {
            previousYear = Integer.parseInt(previousVehicle.getYear());
            newYear = Integer.parseInt(garageVehicle.getYear());
        }
        catch (NumberFormatException e)
        {
            // An unparseable year on either vehicle stops here. The field already points at the
            // new garage vehicle, and the displayed vehicle is left as it was.
            return;
        }

        //check whether the displayed vehicle is the previous garage vehicle
        if (matchedBrand != null && matchedYear != null && matchedVehicle != null
                && matchedBrand.getName().equalsIgnoreCase(previousVehicle.getBrandDisplay())
                && matchedYear.getYear() == previousYear
                && matchedVehicle.getName().equalsIgnoreCase(previousVehicle.getModelDisplay()))
        {
            //if so, update the displayed vehicle
            if (progress != null)
            {
                progress.show();
            }

            setup(garageVehicle.getBrandDisplay(), newYear, garageVehicle.getModelDisplay());
        }

        //update the garage vehicle reference
        garageVehicle = (PelvizoVehicleManager)currentUser.getCurrentVehicle();
    }

    /**
     * Matches and shows the given vehicle, or shows a network error if there is no vehicle data.
     *
     * @param brand The brand to find the current vehicle for
     * @param year The year to find the current vehicle for
     * @param model The model to find the current vehicle for
     */
    private void setup(String brand, int year, String model)
    {
        //if we have vehicle data, match and show the vehicle
        if (vehicleData != null)
        {
            matchVehicle(brand, year, model);
            updateSelectedVehicle();

            PropsAndEvars propsAndEvars = new PropsAndEvars();
            // The value is year, brand and model joined by "|". For example 2019, "Brand" and
            // "Model" give "2019|Brand|Model", and an unparseable year gives "-1|Brand|Model".
            propsAndEvars.addBothEvarAndProp("btPairVehicle", year + "|" + brand + "|" + model);
            AnalyticsUtil.adobeTrackAction("btPairVehicle", propsAndEvars);
        }
        else
        {
            // The dialog is created at most once per fragment instance, so repeated setup calls
            // without data don't stack dialogs. Its OK button leaves the screen.
            if (networkErrorDialog == null)
            {
                networkErrorDialog = AlertDialogUtil.showDefaultDialog(activity, R.string.network_error_title, R.string.network_error_message, R.string.dialog_ok, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.goBack();
                            }
                        }
                        , null
                );
            }
        }
    }

    private void setBrandColors() {
        // The brand is read again on every call because a change of garage vehicle can change the
        // current brand.
        filteredBrand = pelvizoApp.getCurrentBrand();

        progress.setBrand(filteredBrand);

        ImageView headerImage = (ImageView)getActivity().findViewById(R.id.header_image);
        if (headerImage != null)
        {
            headerImage.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        }

        CustomFontTextView prominentText = (CustomFontTextView)getActivity().findViewById(R.id.bluetooth_pairing_screen_heading_text_view);
        if (prominentText != null)
        {
            prominentText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(filteredBrand)));
        }

        CustomFontTextView description = (CustomFontTextView)getActivity().findViewById(R.id.bluetooth_pairing_screen_description_text_view);
        if (description != null)
        {
            description.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        }

        CustomFontTextView selectedVehicleDescription = (CustomFontTextView)getActivity().findViewById(R.id.bluetooth_pairing_selected_vehicle_description);
        if (selectedVehicleDescription != null)
        {
            selectedVehicleDescription.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }

        CustomFontTextView findYourVehicleLink = (CustomFontTextView) getActivity().findViewById(R.id.find_your_vehicle_text_view);
        if (findYourVehicleLink != null)
        {
            findYourVehicleLink.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }

        ImageView rightArrow = (ImageView)getActivity().findViewById(R.id.chevron);
        if (rightArrow != null)
        {
            rightArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandRightArrowDrawable(filteredBrand)));
        }
    }

    /**
     * Attempts to find a {@link NextGenVehicleBrand} that contains a {@link NextGenVehicleBrand.NextGenBrandYear}
     * that contains a {@link NextGenVehicleBrand.NextGenBrandVehicle} that matches the brand, year, and model of the
     * current vehicle.
     *
     * @param brand The vehicle brand to match
     * @param year The vehicle year to match
     * @param model The vehicle name to match
     */
    private void matchVehicle(String brand, int year, String model)
    {
        //iterate through the NextGenVehicleBrand array to find the first matching brand
        for (NextGenVehicleBrand currentVehicleBrand : vehicleData)
        {
            //check if the name matches
            if (currentVehicleBrand.getName().equalsIgnoreCase(brand))
            {
                //if so, iterate through the Collection<NextGenBrandYear> to find the first matching year
                for (NextGenVehicleBrand.NextGenBrandYear currentVehicleYear : currentVehicleBrand.getYears())
                {
                    //check if the year matches
                    if (currentVehicleYear.getYear() == year)
                    {
                        //if so, iterate through the Collection<NextGenBrandVehicle> to find the matching model
                        for (NextGenVehicleBrand.NextGenBrandVehicle currentVehicle : currentVehicleYear.getVehicles())
                        {
                            if (currentVehicle.getName().equalsIgnoreCase(model))
                            {
                                //if we have found a match, update the matched objects and return
                                matchedBrand = currentVehicleBrand;
                                matchedYear = currentVehicleYear;
                                matchedVehicle = currentVehicle;
                                return;
                            }
                        }
                        // Only the first year entry equal to the requested year is searched. If
                        // that entry lacks the model, matching stops here even when a later entry
                        // with the same year would contain it.
                        break;
                    }
                }
                // Only the first brand whose name matches ignoring case is searched. A later brand
                // entry with the same name is never examined, and falling out of this loop clears
                // the matched fields below.
                break;
            }
        }

        //we didn't find a match in the above loops, so set the matched objects to null and return
        matchedBrand = null;
        matchedYear = null;
        matchedVehicle = null;
    }

    /**
     * Updates the vehicle name and image views for the currently selected vehicle.
     * Also hides the progress following vehicle selection operations.
     */
    private void updateSelectedVehicle()
    {
        CustomFontTextView selectedVehicleName = (CustomFontTextView)getActivity().findViewById(R.id.selected_bluetooth_pairing_vehicle_text);
        LinearLayout selectDifferentVehicleLayout = (LinearLayout)getActivity().findViewById(R.id.bluetooth_select_different_vehicle_layout);

        if(matchedBrand != null && matchedYear != null && matchedVehicle != null)
        {
            if (selectedVehicleName != null)
            {
                //change the string argument passed to toCamelCase to change the vehicle name
                selectedVehicleName.setText(Util.toCamelCase(String.format(Locale.US, "%d %s %s", matchedYear.getYear(), matchedBrand.getName(), matchedVehicle.getName())));
                selectedVehicleName.setVisibility(View.VISIBLE);
            }

            if (selectedVehicleImage != null)
            {
                //check whether the matched vehicle is the garage vehicle
                int year = -1;
                try {
                    year = Integer.parseInt(garageVehicle.getYear());
                } catch (NumberFormatException ignored) {
                }

                // When the match is the garage vehicle and that vehicle has a Tweddle image URL,
                // the garage's own Tweddle model is used as the finish and no Tweddle request is
                // made.
                if (matchedBrand.getName().equalsIgnoreCase(garageVehicle.getBrandDisplay())
                        && matchedYear.getYear() == year
                        && matchedVehicle.getName().equalsIgnoreCase(garageVehicle.getModelDisplay())
                        && !TextUtils.isEmpty(garageVehicle.getTweddleVehicleImageUrl()))
                {
                    //if so, update the finish
                    updateSelectedVehicleFinish(year, garageVehicle.getModelTweddle());
                }
                else
                {
                    // The year is copied to a final local so the anonymous callback can capture
                    // it. On failure it is the garage year, or -1 when that did not parse.
                    final int garageYear = year;

                    //if not, get the tweddle finish name using the Tweddle API
                    TweddleClient.getInstance().getMSMModelFinish(pelvizoApp.getTweddleEnvironment(), pelvizoApp, getLoggingTag(), String.format(Locale.US, "%d", matchedYear.getYear()), matchedBrand.getName(), matchedVehicle.getName(), new TweddleAsyncCallback<TweddleModel, Exception>() {
                        @Override
                        public void start()
                        {

                        }

                        @Override
                        public void success(TweddleModel tweddleModel)
                        {
                            // On success the Tweddle year and model name are used. The year
                            // becomes tweddleYear, which is compared against the matched year to
                            // decide whether the garage image applies.
                            updateSelectedVehicleFinish(Integer.parseInt(tweddleModel.getYear()), tweddleModel.getModelName());
                        }

                        @Override
                        public void failure(Exception exception)
                        {
                            updateSelectedVehicleFinish(garageYear, null);
                        }

                        @Override
                        public void complete()
                        {

                        }
                    });
                }
            }
            else
            {
                // With no image view there is nothing to load, so the progress is hidden here
                // instead of in a Glide callback.
                if (progress != null)
                {
                    progress.hide();
                }

                if (selectDifferentVehicleLayout != null)
                {
                    selectDifferentVehicleLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            // On no match the name and the "select a different vehicle" area are hidden, the
            // progress is cleared, and the selection screen opens. Its result arrives under
            // SELECT_NEW_VEHICLE_REQUEST, where a cancel leaves this screen.
            if (selectDifferentVehicleLayout != null)
            {
                selectDifferentVehicleLayout.setVisibility(View.GONE);
            }

            if (selectedVehicleName != null)
            {
                selectedVehicleName.setVisibility(View.GONE);
            }

            if (progress != null)
            {
                progress.hide();
            }

            //build the vehicle selection intent and add the vehicle data object to it
            Intent vehicleSelectionIntent = new Intent(activity, BluetoothPairingSelectDifferentVehicleActivity.class);
            vehicleSelectionIntent.putExtra("bt_pairing_item_vehicle_data", vehicleData);

            //launch the vehicle selection screen
            startActivityForResult(vehicleSelectionIntent, SELECT_NEW_VEHICLE_REQUEST);
        }
    }

    /**
     * Continues the vehicle update operations called from
     * {@link BluetoothPairingFragmentVehicle#updateSelectedVehicle()}.
     * Updates the vehicle image view.
     *
     * @param tweddleYear The vehicle year to compare against the garage vehicle
     * @param tweddleFinish The finish name to use when requesting the image
     */
    private void updateSelectedVehicleFinish(int tweddleYear, String tweddleFinish)
    {
        // This can run from the Tweddle callback after the fragment has detached, when
        // getActivity() returns null; the update is skipped then.
        if (getActivity() != null) {
            LinearLayout selectDifferentVehicleLayout = (LinearLayout) getActivity().findViewById(R.id.bluetooth_select_different_vehicle_layout);
            if (selectDifferentVehicleLayout != null) {
                selectDifferentVehicleLayout.setVisibility(View.VISIBLE);
            }

            // An empty or null finish falls back to the matched vehicle's name when the hero shot
            // URL is built.
            String modelFinish = TextUtils.isEmpty(tweddleFinish) ? matchedVehicle.getName() :
                    tweddleFinish;
            String year = String.format(Locale.US, "%d", matchedYear.getYear());
            // The NextGen brand name is converted to the FCA brand and then to the Tweddle brand
            // name that the hero shot URL expects.
            int fcaBrand = FCABrandTools.getFCABrandFromSimpleName(pelvizoApp, matchedBrand.getName());
            String brand = FCABrandTools.getBrandTweddleName(pelvizoApp, fcaBrand);

            String tweddleHeroShotUrl = TweddleClient.getTweddleYMMHeroShotUrl(
                    pelvizoApp.getTweddleEnvironment(), pelvizoApp, year, brand, modelFinish);

            // A user vehicle image takes priority over all others, whatever vehicle is matched.
            // Its failure chain then falls through to the garage and hero shot images.
            if (!TextUtils.isEmpty(garageVehicle.getUserVehicleImageUrl())) {
                loadMackevisionVehicleImage(garageVehicle.getUserVehicleImageUrl(),
                        garageVehicle.getTweddleVehicleImageUrl(), tweddleHeroShotUrl);
            } else if (matchedBrand.getName().equalsIgnoreCase(garageVehicle.getBrandDisplay())
                    && matchedYear.getYear() == tweddleYear
                    && matchedVehicle.getName().equalsIgnoreCase(garageVehicle.getModelDisplay())
                    && !TextUtils.isEmpty(garageVehicle.getTweddleVehicleImageUrl())) {
                loadGarageVehicleImage(garageVehicle.getTweddleVehicleImageUrl(), tweddleHeroShotUrl);
            } else if (!TextUtils.isEmpty(tweddleHeroShotUrl)) {
                loadTweddleVehicleImage(tweddleHeroShotUrl);
            } else if (matchedVehicle.getImage() != null) {
                loadNextGenVehicleImage();
            }
        }
    }

    private void loadMackevisionVehicleImage(final String userVehicleImageUrl,
            final String garageVehicleImageUrl, final String tweddleVehicleImageUrl)
    {
        //load the image using the URL
        RequestBuilder<Drawable> upstreamGlideRequest = Glide.with(activity).load(Uri.parse(userVehicleImageUrl +
                "&width=500&height=500&resp=png&bkgrnd=transparent")).fitCenter();

        upstreamGlideRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                    boolean isFirstResource) {
                // Posting defers the next fallback to a later main-loop pass instead of starting a
                // new Glide load from inside this request's failure callback. The image order is
                // user image, then garage Tweddle image, then the Tweddle hero shot, then the
                // NextGen image.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadGarageVehicleImage(garageVehicleImageUrl, tweddleVehicleImageUrl);
                    }
                });
                // Returning false lets Glide go on with its own failure handling for the target
                // while the posted fallback is queued.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                    DataSource dataSource, boolean isFirstResource) {
                // The progress is hidden only after an image is actually ready. A failure leaves
                // it showing for the next fallback.
                if (progress != null) {
                    progress.hide();
                }
                return false;
            }
        }).into(selectedVehicleImage);
    }

    private void loadGarageVehicleImage(final String garageVehicleImageUrl,
            final String tweddleVehicleImageUrl) {
        //load the image using the URL
        RequestBuilder<Drawable> upstreamGlideRequest = Glide.with(this).load(Uri.parse(
                garageVehicleImageUrl)).fitCenter();

        upstreamGlideRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                    boolean isFirstResource) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadTweddleVehicleImage(tweddleVehicleImageUrl);
                    }
                });
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                    DataSource dataSource, boolean isFirstResource) {
                if (progress != null) {
                    progress.hide();
                }
                return false;
            }
        }).into(selectedVehicleImage);
    }

    private void loadTweddleVehicleImage(final String tweddleVehicleImageUrl) {
        //load the image using the URL
        RequestBuilder<Drawable> upstreamGlideRequest = Glide.with(this).load(Uri.parse(
                tweddleVehicleImageUrl)).fitCenter();

        upstreamGlideRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                    boolean isFirstResource) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadNextGenVehicleImage();
                    }
                });
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                    DataSource dataSource, boolean isFirstResource) {
                if (progress != null) {
                    progress.hide();
                }
                return false;
            }
        }).into(selectedVehicleImage);
    }

    private void loadNextGenVehicleImage() {
        //load the image using the URL
        RequestBuilder<Drawable> upstreamGlideRequest = Glide.with(this).load(Uri.parse
                (matchedVehicle.getImage())).fitCenter();

        upstreamGlideRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                    boolean isFirstResource) {
                // This is the end of the fallback chain, so the progress is hidden on failure as
                // well as on success.
                if (progress != null)
                {
                    progress.hide();
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                    DataSource dataSource, boolean isFirstResource) {
                if (progress != null)
                {
                    progress.hide();
                }
                return false;
            }
        }).into(selectedVehicleImage);
    }
}
