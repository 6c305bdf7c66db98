/*
 * Lets the user pick a phone's carrier network, phone brand, device model and OS version from data
 * fetched for the vehicle given in the arguments, then passes the chosen IDs to a callback.
 * onCreateView starts the fetch only when no data is held yet, and its complete() runs
 * initialSetup. initialSetup matches this phone's carrier name and Build fields against the data,
 * builds the choice lists, and refreshes all four selectors. The four selections form a chain:
 * each dialog pick clears every level below it and rebuilds the next list, and each setup*Selector
 * enables its selector only when the level above is set, picking a level on its own when it offers
 * a single choice. The Done listener marks empty selectors and shows an error until both device
 * and OS are chosen, then records analytics and calls the callback.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obdaren.nextgenclient.NextGenAsyncCallback;
import com.obdaren.nextgenclient.NextGenClient;
import com.obdaren.nextgenclient.data.NextGenNetwork;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This fragment displays all the options available for a phone,
 * including Device Brand, Carrier, and other logistics.
 */

public class BluetoothPairingFragmentPhone extends MainActivityFragment {
    /**
     * Used as both the action name and the key of the successful-pair analytics event sent by
     * doneListener.
     */
    private static final String BLUETOOTH_ANALYTICS_KEY = "bluetoothPair";

    /**
     * Receives every value as a string; here it is taken from the activity's second tab in
     * onViewCreated and called only from doneListener, with the OS test instance id, the device
     * id, the rseSystemId from the arguments and the OS instance's system id.
     */
    public interface Callback {
        void onShowInstructionsClicked(String instanceId, String deviceId,
                                       String rseSystemId, String instanceSystemId);
    }

    private PelvizoApp pelvizoApp;

    private View rootview;
    private AlertDialog alertDialog;

    private Callback callback;
    private FullPageBrandedProgress progress;
    private UnbrandedEditTextSelector networkSelector, brandSelector, deviceSelector, osSelector;

    //Vehicle Info
    private String selectedVehicleBrand, selectedVehicleYear, selectedVehicleModel,
            selectedSalesCode, selectedSystemName;
    /**
     * Re-read from the app in setBrandColors, so it follows vehicle changes and picks the brand
     * colors.
     */
    private int filteredBrand; //indicates the brand specified in the attached vehicle's profile

    /**
     * Set in start() and cleared in complete(); onViewCreated reads it to decide whether to only
     * show progress and leave setup to complete(), or to set up the selectors itself.
     */
    private boolean nextGenCallInProgress;

    /**
     * Read from the arguments and handed to the callback as is.
     */
    private String rseSystemId;
    /**
     * Set by the Done button and never cleared here; once true, every later dialog pick calls
     * updateColors and re-marks the selectors that are still empty.
     */
    private boolean doneButtonClicked;

    //NEXTGEN VARIABLES
    private NextGenNetwork.NextGenNetworkBrand selectedPhoneBrand;
    /**
     * The four selections form a chain: a brand is chosen from the selected network's brands, a
     * device from the brand's devices, an OS from the device's test instances, so clearing one
     * level clears the levels below it.
     */
    private NextGenNetwork.NextGenBrandDevice selectedPhoneDevice;
    private NextGenNetwork.NextGenDeviceTestInstance selectedPhoneOS;
    private NextGenNetwork selectedPhoneNetwork;
    /**
     * Display names kept in the same order as their source lists, so a dialog's item index maps
     * back to a name that getMatching* looks up again.
     */
    private List<String> networkChoices, brandChoices, deviceChoices, osChoices;
    /**
     * Fetch result; null before a successful fetch and after a failure. It is kept on the
     * fragment, so a recreated view reuses it instead of fetching again.
     */
    private NextGenNetwork[] networks;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();
        Bundle arguments = getArguments();
        if (arguments != null) {
            selectedVehicleBrand = arguments.getString("key_arg_bt_pair_brand");
            int year = arguments.getInt("key_arg_bt_pair_year");
            selectedVehicleYear = String.format(Locale.US,"%d", year);
            selectedVehicleModel = arguments.getString("key_arg_bt_pair_model");
            selectedSalesCode = arguments.getString("key_arg_bt_pair_sales_code");
            selectedSystemName = arguments.getString("key_arg_bt_pair_system_name");
            rseSystemId = arguments.getString("key_arg_bt_pair_rse_system_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetches only when nothing is held; after a failure or before any result, each new view
        // starts a new fetch.
        if (networks == null) {
        NextGenClient.getDevices(pelvizoApp.getNextGenEnvironment(), getActivity(), getLoggingTag(),
                selectedVehicleBrand, selectedVehicleYear, selectedVehicleModel, selectedSalesCode,
                new NextGenAsyncCallback<NextGenNetwork[], Exception>() {
            @Override
            public void start() {
                nextGenCallInProgress = true;
            }

            @Override
            public void success(final NextGenNetwork[] result) {
                // A null result leaves any earlier networks in place.
                if (result != null) {
                    networks = result;
                }
            }

            @Override
            public void failure(Exception exception) {
                // Clearing the data makes initialSetup only hide the progress screen and return.
                networks = null;
            }

            @Override
            public void complete() {
                nextGenCallInProgress = false;
                // initialSetup runs from here whatever is stored in networks.
                initialSetup();
            }
        });
        }

        // Selectors and buttons are looked up later through the activity in onViewCreated, not
        // through this returned view.
        rootview = inflater.inflate(R.layout.fragment_bluetooth_pairing_phone, container, false);
        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Get the callback from the phone tab
        callback = (BluetoothPairingFragmentPhone.Callback) activity.getTabs().get(1);

        //Set up toolbar
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.bluetooth_pairing_title), getString(R.string.bluetooth_pairing_subtitle), true);
        // The back button hands navigation to the activity.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back_button_description), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.goBack();
            }
        });

        // Looked up in the activity, not in this fragment's view, so the progress screen belongs
        // to the hosting layout.
        progress = (FullPageBrandedProgress) getActivity().findViewById(R.id.progress_bluetooth_pairing);

        // ********************** Analytics *********************
        AnalyticsUtil.adobeTrackAction("btStep", "btStep", "default", null);
        //Configure Evars/Props
        PropsAndEvars propsAndEvars = new PropsAndEvars();
        // Marks this screen as the third step of the pairing flow in analytics.
        propsAndEvars.addBothEvarAndProp("btPairStep", "Step 3");
        // Tracking action in Analytics
        AnalyticsUtil.adobeTrackAction("btPairStep", propsAndEvars);

        //Modify Toolbar Title/Subtitle
        CustomFontTextView title = view.findViewById(R.id.title_text);
        // The header swaps its title and subtitle text for image versions and shows the logo; each
        // view is optional.
        if (title != null) {
            title.setVisibility(View.GONE);
        }
        ImageView titleImageView = view.findViewById(R.id.title_image);
        if (titleImageView != null) {
            titleImageView.setVisibility(View.VISIBLE);
        }
        CustomFontTextView subtitle = view.findViewById(R.id.sub_title_text);
        if (subtitle != null) {
            subtitle.setVisibility(View.GONE);
        }
        ImageView subtitleImageView = view.findViewById(R.id.sub_title_image);
        if (subtitleImageView != null) {
            subtitleImageView.setVisibility(View.VISIBLE);
        }
        ImageView logo = view.findViewById(R.id.logo_image);
        if (logo != null) {
            logo.setVisibility(View.VISIBLE);
        }

        //Network Vendor Selector Setup
        networkSelector = getActivity().findViewById(R.id.network_vendor_selector);
        // Each of the four selectors gets a hint, a chevron icon and a listener that opens its
        // list dialog.
        if (networkSelector != null) {
            networkSelector.setHintText(getString(R.string.bluetooth_pairing_dialog_select_network));
            networkSelector.setIconButtonDrawable(R.drawable.ic_chevron_right);
            networkSelector.setOnClickListener(networkSelectorListener);
        }

        //Phone Brand Selector Setup
        brandSelector = getActivity().findViewById(R.id.car_make_selector);
        if (brandSelector != null) {
            brandSelector.setHintText(getString(R.string.bluetooth_pairing_dialog_select_brand));
            brandSelector.setIconButtonDrawable(R.drawable.ic_chevron_right);
            brandSelector.setOnClickListener(brandSelectorListener);
        }

        //Device Selector Setup
        deviceSelector = getActivity().findViewById(R.id.model_selector);
        if (deviceSelector != null) {
            deviceSelector.setHintText(getString(R.string.bluetooth_pairing_dialog_select_device));
            deviceSelector.setIconButtonDrawable(R.drawable.ic_chevron_right);
            deviceSelector.setOnClickListener(deviceSelectorListener);
        }

        //OS Selector Setup
        osSelector = getActivity().findViewById(R.id.year_selector);
        if (osSelector != null) {
            osSelector.setHintText(getString(R.string.bluetooth_pairing_dialog_select_os));
            osSelector.setIconButtonDrawable(R.drawable.ic_chevron_right);
            osSelector.setOnClickListener(osSelectorListener);
        }

        //Find OS button
        LinearLayout findOsButton = getActivity().findViewById(R.id.find_os_button);
        if (findOsButton != null) {
            findOsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing until a device is selected; the device id goes to the find OS
                    // screen as a decimal string extra.
                    if(selectedPhoneDevice != null) {
                        //Send selected device ID
                        Intent findOS = new Intent(activity, BluetoothPairingFindOSActivity.class);
                        findOS.putExtra("bt_pairing_item_device_id", String.format(Locale.US,"%d", selectedPhoneDevice.getId()));

                        startActivity(findOS);
                    }
                }
            });
            // Starts dimmed; setupOsSelector sets alpha to 1 once a device is selected. The click
            // listener stays attached, so the device check above is what guards it.
            findOsButton.setAlpha(.25f);
        }

        //Done Button Setup
        CallToActionButton doneButton = getActivity().findViewById(R.id.bluetooth_pairing_done_button);
        if (doneButton != null) {
            doneButton.setOnClickListener(doneListener);
        }

        //Help Link Setup
        CustomFontTextView helpText = getActivity().findViewById(R.id.bluetooth_no_network_help_link);
        if (helpText != null) {
            helpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Launch help activity
                    Intent help = new Intent(activity, BluetoothPairingHelpActivity.class);
                    startActivity(help);
                }
            });
        }

        // Applied on every view creation, before the selectors are filled.
        setBrandColors();

        // Three cases: a fetch is running (show progress, complete() will set up); the fetch has
        // finished and nothing is selected (run initialSetup now); some selection was kept (redraw
        // the selectors from it).
        if (nextGenCallInProgress) {
            if (progress != null) {
                progress.show();
            }
        } else {
            // When networks is null at this point, initialSetup hides the progress screen at once
            // and leaves the selectors empty.
            if (selectedPhoneNetwork == null && selectedPhoneBrand == null && selectedPhoneDevice == null && selectedPhoneOS == null) {
                //NextGen Call completed, but we don't have any values stored (no config change),
                //so show loading screen and complete NextGen setup
                if (progress != null) {
                    progress.show();
                }

                initialSetup();

            } else {
                //Set up NextGen Network Selectors based on current progress (stored through config changes)
                setupNetworkSelector();
                // The choice lists are still held in fields, so only the selectors are redrawn;
                // the call order matters because each setup may choose a single-option level that
                // the next one reads.
                setupBrandSelector();
                setupDeviceSelector();
                setupOsSelector();
            }
        }
    }

    @Override
    protected void onFragmentTransactionStart(Animation nextAnim, boolean preparing) {
        // Hidden while the transaction animates and shown again in onFragmentTransactionEnd.
        View view = getView();
        if (view != null) {
            // Hide the view until the transaction ends
            view.setAlpha(0.0f);
        }
    }

    @Override
    protected void onFragmentTransactionEnd(Animation nextAnim, boolean preparing) {
        View view = getView();
        if (view != null) {
            // Show the view again once the transaction ends
            view.setAlpha(1.0f);
        }
    }

    @Override
    public void onStop() {
        //Cancel any lingering NextGenNetwork requests
        NextGenClient.cancelAllRequests(getActivity(), getLoggingTag());
        // Cancels pending requests tagged with getLoggingTag(), the same tag the fetch in
        // onCreateView uses.
        super.onStop();
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // Vehicle changes only recolor the screen; the fetched data and the selections stay as
        // they are.
        setBrandColors();
    }

    /**
     * Re-reads the current brand, then tints icons with the current brand color and sets text
     * colors from the resources BrandUtil maps filteredBrand to; each view is looked up in the
     * activity and skipped if missing.
     */
    private void setBrandColors() {
        //Set the progress dialog color to the current brand color
        filteredBrand = pelvizoApp.getCurrentBrand();
        if(progress != null) {
            progress.setBrand(filteredBrand);
        }

        //Recolor icons/text that aren't handled through styles with proper brand colors
        ImageView headerIcon = getActivity().findViewById(R.id.bluetooth_pairing_header_icon);
        if(headerIcon != null) {
            headerIcon.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        }
        CustomFontTextView headerText = getActivity().findViewById(R.id.bluetooth_pairing_header_text);
        if(headerText != null) {
            headerText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }
        CustomFontTextView headerSubtext = getActivity().findViewById(R.id.bluetooth_pairing_header_subtext);
        if(headerSubtext != null) {
            headerSubtext.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(filteredBrand)));
        }
        ImageView findOSIconOrLabel = getActivity().findViewById(R.id.find_system_icon_or_label);
        if(findOSIconOrLabel != null) {
            findOSIconOrLabel.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        }
        CustomFontTextView findOSButtonText = getActivity().findViewById(R.id.find_system_label_text);
        if(findOSButtonText != null) {
            findOSButtonText.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor(filteredBrand)));
        }
        CustomFontTextView bluetoothPairingNetworkSubheading = getActivity().findViewById(R.id.bluetooth_pairing_network_subheading);
        if(bluetoothPairingNetworkSubheading != null) {
            bluetoothPairingNetworkSubheading.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }
        CustomFontTextView noNetworkHelp = getActivity().findViewById(R.id.bluetooth_no_network_help_link);
        if(noNetworkHelp != null) {
            noNetworkHelp.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }
    }

    /**
     * This initial setup is required before the user can make any choices, as it matches this
     * device's details to the loaded networks and then sets up the lists and selectors.
     */
    private void initialSetup() {
        // ===== STEP 0: Set up Strings and populate lists =================================================
        networkChoices = new ArrayList<>();
        // Fresh lists on each run, so choices from an earlier run never remain; when networks is
        // null all four stay empty and the dialogs open with no items.
        brandChoices = new ArrayList<>();
        deviceChoices = new ArrayList<>();
        osChoices = new ArrayList<>();

        // No data: only the progress screen is hidden, and the selectors keep whatever state they
        // already had.
        if(networks == null) {
            if(progress != null) {
                progress.hide();
            }
            return;
        }

        // ===== STEP 1: Fill in devices match from details =================================================
        //Match the user's current device to the NextGen details using available parameters
        //use the details for Network, Device Brand, and Device
        matchDeviceDetails();

        // ===== STEP 2: Fill in list values based on current configuration =================================
        //Show Network selector
        LinearLayout networkSelectorBlock = getActivity().findViewById(R.id.network_vendor_selector_block);
        // The network block is shown only once data exists.
        if(networkSelectorBlock != null) {
            networkSelectorBlock.setVisibility(View.VISIBLE);
        }
        //Build network list
        buildCarrierList();

        //if matched, fill in current selections;
        //this sets up the selector blocks for the loaded selections
        if (selectedPhoneNetwork != null) {
            //buildBrandList
            buildBrandList(selectedPhoneNetwork);

            // Builds lists only as deep as matchDeviceDetails got; for example, a matched network
            // and brand with no device match build the brand and device lists but leave the OS
            // list empty.
            if(selectedPhoneBrand != null) {
                //buildDeviceList
                buildDeviceList(selectedPhoneBrand);

                if(selectedPhoneDevice != null) {
                    //buildOSList
                    buildOSList(selectedPhoneDevice);
                }
            }
        }

        // ===== STEP 3: Setup buttons based on current configuration =======================================
        setupNetworkSelector();
        // Order matters: setupBrandSelector may choose the only brand of the network, and
        // setupDeviceSelector then sees a brand and enables itself, and so on down the chain.
        setupBrandSelector();
        setupDeviceSelector();
        setupOsSelector();

        //Hide progress screen
        if (progress != null) {
            // Reached only when networks is non-null; the null case hides the progress screen
            // earlier.
            progress.hide();
        }
    }

    //Matching/Building methods
    private NextGenNetwork getMatchingNetwork(String currentCarrier) {
        // Returns the first network whose name equals currentCarrier ignoring case; if none does,
        // returns the last network named "all", or null. For example, with networks "All" and "X",
        // carrier "Y" gives "All", while carrier "x" gives "X" even if it comes after "All".
        NextGenNetwork allNetworks = null;
        for(NextGenNetwork n : networks) {
            if(n.getName().equalsIgnoreCase(currentCarrier)) {
                return n;
            }

            if("all".equalsIgnoreCase(n.getName())) {
                allNetworks = n;
            }
        }

        return allNetworks;
    }
    private NextGenNetwork.NextGenNetworkBrand getMatchingBrand(NextGenNetwork network, String currentBrand) {
        // First brand whose name equals currentBrand ignoring case, or null when none does.
        List<NextGenNetwork.NextGenNetworkBrand> brands = network.getBrands();
        for(NextGenNetwork.NextGenNetworkBrand brand : brands) {
            if(brand.getName().equalsIgnoreCase(currentBrand)) {
                return brand;
            }
        }
        return null;
    }
    private NextGenNetwork.NextGenBrandDevice getMatchingDevice(NextGenNetwork.NextGenNetworkBrand brand, String currentDevice) {
        List<NextGenNetwork.NextGenBrandDevice> devices = brand.getDevices();
        for(NextGenNetwork.NextGenBrandDevice d : devices) {
            // Both names drop every parenthesized group (the lazy pattern removes each group
            // separately) and are trimmed at the ends before a case-insensitive compare; for
            // example, "Pixel 3 (US)" matches "pixel 3", and two devices that differ only in
            // parenthesized text resolve to the first.
            String deviceName = d.getName().replaceAll("\\(.*?\\)", "").trim();
            String currentDeviceName = currentDevice.replaceAll("\\(.*?\\)", "").trim();

            if(deviceName.equalsIgnoreCase(currentDeviceName)) {
                return d;
            }
        }
        return null;
    }
    private NextGenNetwork.NextGenDeviceTestInstance getMatchingOS(NextGenNetwork.NextGenBrandDevice device, String currentOS) {
        List<NextGenNetwork.NextGenDeviceTestInstance> osList = device.getTestInstances();
        for(NextGenNetwork.NextGenDeviceTestInstance os : osList) {
            // Same stripping on the OS software name and currentOS; for example, "9.0 (Pie)"
            // becomes "9.0" and matches "9.0", but not "9", as the whole strings are compared.
            String osName = os.getSoftware().replaceAll("\\(.*?\\)", "").trim();
            String currentOSName = currentOS.replaceAll("\\(.*?\\)", "").trim();
            if(osName.equalsIgnoreCase(currentOSName)) {
                return os;
            }
        }
        return null;
    }

    //List building
    private void buildCarrierList() {
        // Each build method reuses or creates its list and copies names in source order, keeping
        // an item's dialog index equal to its position in the source list.
        if(networkChoices == null) {
            networkChoices = new ArrayList<>();
        } else {
            networkChoices.clear();
        }

        for(NextGenNetwork n : networks) {
            // Names may repeat; a pick from the dialog is resolved by getMatchingNetwork, which
            // returns the first network bearing that name.
            networkChoices.add(n.getName());
        }
    }
    /**
     * Lists the brands of the given network only, in its order.
     */
    private void buildBrandList(NextGenNetwork currentCarrier) {
        if(brandChoices == null) {
            brandChoices = new ArrayList<>();
        } else {
            brandChoices.clear();
        }

        List<NextGenNetwork.NextGenNetworkBrand> currentBrands = currentCarrier.getBrands();
        for(NextGenNetwork.NextGenNetworkBrand b : currentBrands) {
            brandChoices.add(b.getName());
        }
    }
    /**
     * Lists the given brand's device names as shown, parentheses included.
     */
    private void buildDeviceList(NextGenNetwork.NextGenNetworkBrand currentBrand) {
        if(deviceChoices == null) {
            deviceChoices = new ArrayList<>();
        } else {
            deviceChoices.clear();
        }

        List<NextGenNetwork.NextGenBrandDevice> devices = currentBrand.getDevices();
        for(NextGenNetwork.NextGenBrandDevice d : devices) {
            deviceChoices.add(d.getName());
        }
    }
    /**
     * Lists the given device's OS software names.
     */
    private void buildOSList(NextGenNetwork.NextGenBrandDevice currentDevice) {
        if(osChoices == null) {
            osChoices = new ArrayList<>();
        } else {
            osChoices.clear();
        }

        List<NextGenNetwork.NextGenDeviceTestInstance> osList = currentDevice.getTestInstances();
        for(NextGenNetwork.NextGenDeviceTestInstance os : osList) {
            osChoices.add(os.getSoftware());
        }
    }

    //Match to device details
    private void matchDeviceDetails() {
        // Clears all selections first, so each initialSetup starts from this phone's details and
        // drops earlier picks. Matching stops at the first level with no match, leaving that level
        // and all below it null.
        selectedPhoneNetwork = null;
        selectedPhoneBrand = null;
        selectedPhoneDevice = null;
        selectedPhoneOS = null;

        // A carrier name with no exact match still selects the "all" network when the data has
        // one.
        String operatorName = ((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        // Manufacturer, model and OS release of this phone are matched against brand, device and
        // OS names.
        String deviceBrand = Build.MANUFACTURER;
        String deviceName = Build.MODEL;
        String deviceVersion = Build.VERSION.RELEASE;

        if(operatorName != null) {
            NextGenNetwork matchingNetwork = getMatchingNetwork(operatorName);
            if (matchingNetwork != null) {
                selectedPhoneNetwork = matchingNetwork;
            } else {
                //no matches, so leave blank
                return;
            }

            if (deviceBrand != null) {
                NextGenNetwork.NextGenNetworkBrand matchingBrand = getMatchingBrand(selectedPhoneNetwork, deviceBrand);
                if (matchingBrand != null) {
                    selectedPhoneBrand = matchingBrand;
                } else {
                    //no matches, so leave blank
                    return;
                }

                if (deviceName != null) {
                    NextGenNetwork.NextGenBrandDevice matchingDevice = getMatchingDevice(selectedPhoneBrand, deviceName);
                    if (matchingDevice != null) {
                        selectedPhoneDevice = matchingDevice;
                    } else {
                        //no matches, so leave blank
                        return;
                    }

                    // An OS mismatch leaves only the OS empty; network, brand and device stay
                    // selected.
                    if (deviceVersion != null) {
                        NextGenNetwork.NextGenDeviceTestInstance matchingOS = getMatchingOS(selectedPhoneDevice, deviceVersion);
                        if (matchingOS != null) {
                            selectedPhoneOS = matchingOS;
                        }
                    }
                }
            }
        }
    }

    //Selector Setup
    private void setupNetworkSelector() {
        // The network selector is always enabled; with exactly one network and no selection it
        // selects that network.
        if (networkSelector != null) {
            //Set state to normal (colors updated if the Done button has been clicked)
            networkSelector.setEnabled(true);

            //if only one choice provided, use that as default
            if(selectedPhoneNetwork == null && networks != null && networks.length == 1) {
                selectedPhoneNetwork = networks[0];
            }

            // A selection shows its name in the primary color; no selection shows empty text in
            // the overlay color.
            if(selectedPhoneNetwork != null) {
                networkSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                networkSelector.getEditText().setText(selectedPhoneNetwork.getName());
            } else {
                networkSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black_overlay));
                networkSelector.getEditText().setText("");
            }
        }
    }

    /**
     * Enabled only when a network is selected; with exactly one brand in that network and no brand
     * selected, it selects that brand.
     */
    private void setupBrandSelector() {
        if (brandSelector != null) {
            //disable until network is chosen
            if(selectedPhoneNetwork != null) {
                //if only one choice provided, use that as default
                if(selectedPhoneBrand == null && selectedPhoneNetwork.getBrands().size() == 1) {
                    selectedPhoneBrand = selectedPhoneNetwork.getBrands().get(0);
                }

                brandSelector.setEnabled(true);
            } else {
                brandSelector.setEnabled(false);
            }

            if(selectedPhoneBrand != null) {
                brandSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                brandSelector.getEditText().setText(selectedPhoneBrand.getName());
            } else {
                brandSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black_overlay));
                brandSelector.getEditText().setText("");
            }
        }
    }

    /**
     * Enabled only when a brand is selected; with exactly one device and no device selected, it
     * selects that device.
     */
    private void setupDeviceSelector() {
        if (deviceSelector != null) {
            //disable until brand is chosen
            if(selectedPhoneBrand != null) {
                //if only one choice provided, use that as default
                if(selectedPhoneDevice == null && selectedPhoneBrand.getDevices().size() == 1) {
                    selectedPhoneDevice = selectedPhoneBrand.getDevices().get(0);
                }

                deviceSelector.setEnabled(true);
            } else {
                deviceSelector.setEnabled(false);
            }

            if(selectedPhoneDevice != null) {
                deviceSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                deviceSelector.getEditText().setText(selectedPhoneDevice.getName());
            } else {
                deviceSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black_overlay));
                deviceSelector.getEditText().setText("");
            }
        }
    }

    /**
     * Enabled only when a device is selected, which also brightens the find OS button; with
     * exactly one test instance and no OS selected, it selects that instance.
     */
    private void setupOsSelector() {
        if (osSelector != null) {
            LinearLayout findOsButton = getActivity().findViewById(R.id.find_os_button);
            //disable until device is chosen
            if(selectedPhoneDevice != null) {
                //if only one choice provided, use that as default
                if(selectedPhoneOS == null && selectedPhoneDevice.getTestInstances().size() == 1) {
                    selectedPhoneOS = selectedPhoneDevice.getTestInstances().get(0);
                }

                if(findOsButton != null) {
                    findOsButton.setAlpha(1.0f);
                }
                osSelector.setEnabled(true);
            } else {
                if(findOsButton != null) {
                    findOsButton.setAlpha(.25f);
                }
                osSelector.setEnabled(false);
            }

            if(selectedPhoneOS != null) {
                osSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                osSelector.getEditText().setText(selectedPhoneOS.getSoftware());
            } else {
                osSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black_overlay));
                osSelector.getEditText().setText("");
            }
        }
    }

    /**
     * Has no effect until Done has been clicked; after that it passes true for each level that has
     * no selection and false for each that has one, so a field filled after Done is unmarked on
     * the next call.
     */
    private void updateColors() {
        if(doneButtonClicked) {
            networkSelector.setErrorState((selectedPhoneNetwork == null), R.color.black_overlay);
            brandSelector.setErrorState((selectedPhoneBrand == null), R.color.black_overlay);
            deviceSelector.setErrorState((selectedPhoneDevice == null), R.color.black_overlay);
            osSelector.setErrorState((selectedPhoneOS == null), R.color.black_overlay);
        }
    }

    // ===== ON-CLICK LISTENERS ========================================================================

    private View.OnClickListener networkSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Items come from the list as last built, so the index passed to the pick listener
            // maps straight into networkChoices.
            String[] networkArray = networkChoices.toArray(new String[0]);

            // The dialog's clear button uses cancelListener, which only dismisses the dialog; the
            // current selection stays.
            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.bluetooth_pairing_dialog_select_network,
                    networkArray, R.string.clear_button_description, networkDialogOnTouchListener, cancelListener);
        }
    };
    private DialogInterface.OnClickListener networkDialogOnTouchListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String selectedCarrierString = networkChoices.get(which);

                    // The name comes from the networks themselves, so this resolves to the first
                    // network with that name.
                    selectedPhoneNetwork = getMatchingNetwork(selectedCarrierString);

                    //If no exact match, do not auto-select anything;
                    if(selectedPhoneNetwork != null) {
                        //change color of text to colorPrimary, will update later if done clicked and null
                        networkSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        networkSelector.getEditText().setText(selectedPhoneNetwork.getName());

                        // A network pick, even the same one again, clears brand, device and OS,
                        // rebuilds the brand list and reruns the three lower setups so their
                        // enabled state and single-choice defaults apply.
                        selectedPhoneBrand = null;
                        selectedPhoneDevice = null;
                        selectedPhoneOS = null;

                        buildBrandList(selectedPhoneNetwork);

                        //clear and set up appropriate selectors when new carrier is selected
                        setupBrandSelector();
                        setupDeviceSelector();
                        setupOsSelector();
                    }

                    // Runs whether or not the pick matched, keeping error marks current after
                    // Done.
                    updateColors();
                }
            };
    private View.OnClickListener brandSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] brandArray = brandChoices.toArray(new String[0]);

            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.bluetooth_pairing_dialog_select_brand,
                    brandArray, R.string.clear_button_description, brandDialogOnTouchListener, cancelListener);
        }
    };
    private DialogInterface.OnClickListener brandDialogOnTouchListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String selectedBrandString = brandChoices.get(which);

                    // Looked up in the selected network, whose brands also built brandChoices.
                    selectedPhoneBrand = getMatchingBrand(selectedPhoneNetwork, selectedBrandString);

                    //If no exact match, do not auto-select anything;
                    if(selectedPhoneBrand != null) {
                        //change color of text to colorPrimary, will update later if done clicked and null
                        brandSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        brandSelector.getEditText().setText(selectedPhoneBrand.getName());

                        // A brand pick clears device and OS and rebuilds the device list for the
                        // new brand.
                        selectedPhoneDevice = null;
                        selectedPhoneOS = null;

                        buildDeviceList(selectedPhoneBrand);

                        //clear and set up appropriate selectors when new brand is selected
                        setupDeviceSelector();
                        setupOsSelector();
                    }

                    updateColors();
                }
            };
    private View.OnClickListener deviceSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] deviceArray = deviceChoices.toArray(new String[0]);

            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.bluetooth_pairing_dialog_select_device,
                    deviceArray, R.string.clear_button_description, deviceDialogOnTouchListener, cancelListener);
        }
    };
    private DialogInterface.OnClickListener deviceDialogOnTouchListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String selectedDeviceString = deviceChoices.get(which);

                    // Matches on names with parentheses stripped, so two devices differing only in
                    // parenthesized text both resolve to the first of them.
                    selectedPhoneDevice = getMatchingDevice(selectedPhoneBrand, selectedDeviceString);

                    //If no exact match, do not auto-select anything;
                    if(selectedPhoneDevice != null) {
                        //change color of text to colorPrimary, will update later if done clicked and null
                        deviceSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        deviceSelector.getEditText().setText(selectedPhoneDevice.getName());

                        // A device pick clears the OS and rebuilds the OS list, and
                        // setupOsSelector then enables the OS selector and the find OS button.
                        selectedPhoneOS = null;

                        buildOSList(selectedPhoneDevice);

                        //clear and set up appropriate selectors when new device is selected
                        setupOsSelector();
                    }

                    updateColors();
                }
            };
    private View.OnClickListener osSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] osArray = osChoices.toArray(new String[0]);

            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.bluetooth_pairing_dialog_select_os,
                    osArray, R.string.clear_button_description, osDialogOnTouchListener, cancelListener);
        }
    };
    private DialogInterface.OnClickListener osDialogOnTouchListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String selectedOSString = osChoices.get(which);

                    // Same stripped-name match as the device; an OS pick clears nothing else.
                    selectedPhoneOS = getMatchingOS(selectedPhoneDevice, selectedOSString);

                    //If no exact match, do not auto-select anything;
                    if(selectedPhoneOS != null) {
                        //change color of text to colorPrimary, will update later if done clicked and null
                        osSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        osSelector.getEditText().setText(selectedPhoneOS.getSoftware());
                    }

                    updateColors();
                }
            };
    /**
     * alertDialog holds the dialog most recently opened by any selector.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
        }
    };

    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks empty selectors before the check, so a failed Done shows both the error marks
            // and the message.
            doneButtonClicked = true;
            updateColors();

            // Needs both device and OS; the analytics value joins the network, brand, device and
            // OS names with "|", for example "All|BrandA|Phone 1|10".
            if(selectedPhoneDevice != null && selectedPhoneOS != null) {
                // PHONE ANALYTICS TRACKING
                AnalyticsUtil.adobeTrackAction(BLUETOOTH_ANALYTICS_KEY, true,
                        BLUETOOTH_ANALYTICS_KEY, selectedSystemName, null);

                //Configure Evars/Props
                PropsAndEvars propsAndEvars = new PropsAndEvars();
                propsAndEvars.addBothEvarAndProp("btPairPhone", selectedPhoneNetwork.getName() + "|" +
                        selectedPhoneBrand.getName() + "|" +
                        selectedPhoneDevice.getName() + "|" +
                        selectedPhoneOS.getSoftware());
                // Tracking action in Analytics
                AnalyticsUtil.adobeTrackAction("btPairPhone", propsAndEvars);

                //CALL CALLBACK FUNCTION IN ACTIVITY
                int selectedOS = selectedPhoneOS.getId();
                // Both ids are sent as decimal strings with Locale.US, for example 42 becomes
                // "42".
                int selectedDevice = selectedPhoneDevice.getId();
                callback.onShowInstructionsClicked(String.format(Locale.US,"%d", selectedOS),
                        String.format(Locale.US,"%d", selectedDevice), rseSystemId,
                        String.valueOf(selectedPhoneOS.getSystemId()));
            } else {
                //IF DONE BUTTON CLICKED WITHOUT ALL FIELDS FILLED,
                //show error message and highlight missing fields
                //SHOW ERROR MESSAGE
                LinearLayout errorMessage = getActivity().findViewById(R.id.bluetooth_pairing_network_missing_error_message);
                // The error message is shown here and never hidden by this class.
                if(errorMessage != null) {
                    errorMessage.setVisibility(View.VISIBLE);
                }
                //SCROLL TO BOTTOM TO MAKE SURE ERROR MESSAGE IS SEEN
                final ScrollView scrollPane = getActivity().findViewById(R.id.fragment_container_scrollable);
                if(scrollPane != null) {
                    // Posted so the scroll runs after layout accounts for the newly visible error
                    // message.
                    scrollPane.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollPane.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        }
    };
}
