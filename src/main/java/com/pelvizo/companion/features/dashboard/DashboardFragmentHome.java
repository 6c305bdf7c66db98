/*
 * Builds the Dashboard tab's home page: a header for the current vehicle and a list of cards
 * chosen from the user, the vehicle and data fetched per VIN. refresh runs when the view is
 * created and on current-vehicle or user-data events. It first draws the header and the cards from
 * what is already cached, then starts loaders for warranty, vehicle specs, service contracts and
 * Jeep Wave status. Each loader skips a VIN already in its map, stores its result when its
 * requests finish and rebuilds the cards. Card taps go to the tab's Callback, the More tab, other
 * tabs or activities; onStop cancels requests sent under this fragment's logging tag.
 */
package com.pelvizo.companion.features.dashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.JeepWaveClient;
import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractItem;
import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractStatusData;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentDetails;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentStatusData;
import com.obdaren.fcaclient.data.vadb.JeepWaveResponseModel;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.moparwebclient.PelvizoWebAsyncCallback;
import com.obdaren.moparwebclient.PelvizoWebClient;
import com.obdaren.moparwebclient.data.PelvizoPaint;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.TweddlePublicationItem;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.data.DashboardFragmentCardData;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.MoreFragmentHomeNew;
import com.pelvizo.companion.features.more.customercare.CustomerCareLaunchType;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.NetworkUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.DashboardCardAdapter;

import java.util.ArrayList;

/**
 * Home page of the Dashboard tab: the current vehicle's header and the cards that fit the user
 * and vehicle (sign in, garage, service appointment, pick-up and drop-off, maintenance, recalls,
 * warranty, vehicle specs, service contracts, Jeep Wave, Bluetooth pairing, company car,
 * Uconnect). A card opens its page through the tab (Callback) or starts the activity behind it.
 */
public class DashboardFragmentHome extends MainActivityFragment implements
        MainActivity.NavigationDrawerListener,
        MainActivityFragment.MainActivityTabHomeFragmentInterface,
        MainActivity.WarrantyPDFListener,
        DashboardCardAdapter.CardClickCallback {

    /**
     * Implemented by the Dashboard tab (MainActivity tab 1), which pushes the card's page.
     */
    public interface Callback {
        /**
         * paintInfo is null when the paint request failed.
         */
        void onClickVehicleSpecsCard(VehicleClassEquipmentDetails vehicleInfo, PelvizoPaint paintInfo);

        void onClickMVPCard(ArrayList<ServiceContractItem> serviceContractItems, String mpNumber);

        void onClickBluetoothPairing();

        /**
         * warrantyURL and warrantyFileName are both null when no booklet was found.
         */
        void onClickWarrantyInfo(WarrantyResponse warrantyInfo, String warrantyURL, String warrantyFileName);
    }

    /**
     * The Dashboard tab at index 1, set in onViewCreated before the adapter exists and so before
     * any tap can arrive.
     */
    private Callback callback;
    private PelvizoApp pelvizoApp;
    private DashboardCardAdapter cardAdapter;

    private ImageView vehicleImage;
    private TextView vehicleName;
    private TextView vehicleVin;

    /** Warranty of the current vehicle, once VADB answered; keyed by VIN so a vehicle change drops it. */
    private final ArrayMap<String, WarrantyResponse> warrantyByVin = new ArrayMap<>();
    /** The warranty booklet the owner-information service lists for a vehicle, the PDF behind See PDF. */
    private final ArrayMap<String, TweddlePublicationItem> warrantyBookletByVin = new ArrayMap<>();
    /** Equipment (brand service) and paint (paint service) of a vehicle, keyed by VIN like the warranty. */
    private final ArrayMap<String, VehicleClassEquipmentDetails> equipmentByVin = new ArrayMap<>();
    private final ArrayMap<String, PelvizoPaint> paintByVin = new ArrayMap<>();
    /** Service contracts of a vehicle (brand service). */
    private final ArrayMap<String, ArrayList<ServiceContractItem>> contractsByVin = new ArrayMap<>();
    /** Whether the Jeep Wave contract status of a Jeep answered active. */
    private final ArrayMap<String, Boolean> jeepWaveByVin = new ArrayMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tab at index 1 must implement Callback, or this cast throws.
        callback = (Callback) activity.getTabs().get(1);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.dashboard_home_title), getString(R.string.dashboard_home_title), true);
        // A null listener installs the default one, which opens the navigation drawer.
        pelvizoFragmentCallback.showToolbarHamburgerIcon(true, getString(R.string.accessibility_label_main_nav_menu), null);

        vehicleImage = view.findViewById(R.id.dashboard_home_vehicle_image);
        vehicleName = view.findViewById(R.id.dashboard_home_vehicle_name);
        vehicleVin = view.findViewById(R.id.dashboard_home_vehicle_vin);
        RecyclerView cards = view.findViewById(R.id.dashboard_home_cards);
        cards.setLayoutManager(new LinearLayoutManager(getActivity()));
        // This fragment receives the adapter's card taps through onDashboardCardClicked.
        cardAdapter = new DashboardCardAdapter(getActivity(), this);
        cards.setAdapter(cardAdapter);

        refresh();
    }

    @Override
    public void onStop() {
        // Pending loads are cancelled when the fragment stops. A load whose result never reached
        // its map is asked again by a later refresh.
        NetworkUtil.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        refresh();
    }

    @Override
    protected void onReceiveUserDataChangeEvent() {
        refresh();
    }

    private void refresh() {
        // The buses replay their last event inside super.onViewCreated, before the views are found.
        if (getView() == null || cardAdapter == null) {
            return;
        }
        // Header and cards are drawn first from the caches, so a vehicle loaded earlier shows its
        // cards at once; the loaders then fetch only what is missing.
        showVehicleHeader();
        buildCards();
        loadWarranty();
        loadVehicleSpecs();
        loadServiceContracts();
        loadJeepWaveStatus();
    }

    private void showVehicleHeader() {
        VehicleManagerInterface vehicle = currentVehicle();
        if (vehicle == null) {
            vehicleName.setText(R.string.dashboard_home_no_vehicle);
            vehicleVin.setVisibility(View.GONE);
            vehicleImage.setImageResource(R.drawable.dash_vehicle_placeholder);
            return;
        }
        // A null or empty nickname shows the year/make/model text instead.
        vehicleName.setText(vehicle.getNickname() != null && !vehicle.getNickname().isEmpty()
                ? vehicle.getNickname() : vehicle.getYMMDisplayName());
        // A VIN is shown only when it is real; the placeholder of a year/model vehicle stays
        // hidden.
        if (vehicle.isValidVINVehicle()) {
            vehicleVin.setVisibility(View.VISIBLE);
            vehicleVin.setText(getString(R.string.dashboard_home_vin, vehicle.getVIN()));
        } else {
            vehicleVin.setVisibility(View.GONE);
        }
        // A null drawable selects the brand's default picture, and no brand badge view is passed
        // here.
        vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
    }

    private VehicleManagerInterface currentVehicle() {
        UserManagerInterface user = pelvizoApp.getCurrentUser();
        // Null when there is no user or the user has no current vehicle.
        return user == null ? null : user.getCurrentVehicle();
    }

    /**
     * The cards follow the user and the current vehicle: guests are asked to sign in, a missing
     * or VIN-less vehicle to the garage; service cards need a vehicle with a VIN.
     */
    private void buildCards() {
        UserManagerInterface user = pelvizoApp.getCurrentUser();
        VehicleManagerInterface vehicle = currentVehicle();
        ArrayList<DashboardFragmentCardData> list = new ArrayList<>();

        // A null user counts as a guest here. The sign-in card is added alongside the others
        // rather than replacing them.
        if (user == null || user.isGuestUser()) {
            list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_SIGN_IN, R.drawable.dash_card_account,
                    R.string.dashboard_card_sign_in_intro, R.string.dashboard_card_sign_in_main, R.string.dashboard_card_sign_in_footer));
        }
        // Exactly one of three branches applies: no vehicle, a vehicle without a real VIN, or a
        // vehicle with a VIN. Only the last gets the service cards.
        if (vehicle == null) {
            list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_GARAGE, R.drawable.dash_card_vehicle,
                    R.string.dashboard_card_garage_intro, R.string.dashboard_card_garage_main, R.string.dashboard_card_garage_footer));
        } else if (!vehicle.isValidVINVehicle()) {
            list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_ADD_VIN_VEHICLE, R.drawable.dash_card_vehicle,
                    R.string.dashboard_card_add_vin_intro, R.string.dashboard_card_add_vin_main, R.string.dashboard_card_add_vin_footer));
        } else {
            // Online scheduling and pick-up and drop-off are not offered for brand 2.
            if (vehicle.getBrand() != 2) {
                list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_SCHEDULE_SERVICE_APPOINTMENT, R.drawable.dash_card_service,
                        R.string.dashboard_card_schedule_intro, R.string.dashboard_card_schedule_main, R.string.dashboard_card_schedule_footer));
                list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_PICKUP_DROPOFF, R.drawable.dash_card_service,
                        R.string.dashboard_card_pudo_intro, R.string.dashboard_card_pudo_main, R.string.dashboard_card_pudo_footer));
            }
            list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_MAINTENANCE_SCHED, R.drawable.dash_card_maintenance,
                    R.string.dashboard_card_maintenance_intro, R.string.dashboard_card_maintenance_main, R.string.dashboard_card_maintenance_footer));
            list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_RECALLS, R.drawable.dash_card_recalls,
                    R.string.dashboard_card_recalls_intro, R.string.dashboard_card_recalls_main, R.string.dashboard_card_recalls_footer));
            // An entry exists only after both warranty requests have finished; see
            // loadWarrantyBooklet.
            if (warrantyByVin.get(vehicle.getVIN()) != null) {
                list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_WARRANTY, R.drawable.dash_card_warranty,
                        R.string.dashboard_card_warranty_intro, R.string.dashboard_card_warranty_main, R.string.dashboard_card_warranty_footer));
            }
            // An entry exists only after the paint request has also finished.
            if (equipmentByVin.get(vehicle.getVIN()) != null) {
                list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_VEHICLE_SPECS, R.drawable.dash_card_vehicle,
                        R.string.dashboard_card_vehicle_specs_intro, R.string.dashboard_card_vehicle_specs_main, R.string.dashboard_card_vehicle_specs_footer));
            }
            ArrayList<ServiceContractItem> contracts = contractsByVin.get(vehicle.getVIN());
            if (contracts != null && !contracts.isEmpty()) {
                // The footer names the contract the card opens: "Contract <number>".
                DashboardFragmentCardData contractsCard = card(DashboardFragmentCardData.DASHBOARD_CARD_MVP_EXPIRY, R.drawable.dash_card_warranty,
                        R.string.dashboard_card_mvp_intro, R.string.dashboard_card_mvp_main, R.string.mvp_number_placeholder_text);
                // card() filled the footer with the string unformatted. Here it is replaced by
                // that format filled with the first contract's number, the contract the card
                // opens.
                contractsCard.setFooterText(getString(R.string.mvp_number_placeholder_text, contracts.get(0).getContractNumber()));
                list.add(contractsCard);
            }
            // Null (no answer yet) and false both hide the card.
            if (Boolean.TRUE.equals(jeepWaveByVin.get(vehicle.getVIN()))) {
                list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_JEEP_WAVE, R.drawable.dash_card_service,
                        R.string.dashboard_card_jeep_wave_intro, R.string.dashboard_card_jeep_wave_main, R.string.dashboard_card_jeep_wave_footer));
            }
            if (vehicle.isCompanyCar()) {
                list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_COMPANY_CAR, R.drawable.dash_card_vehicle,
                        R.string.dashboard_card_company_car_intro, R.string.dashboard_card_company_car_main, R.string.dashboard_card_company_car_footer));
            }
        }
        // Shown to everyone, with or without a vehicle.
        list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_BLUETOOTH, R.drawable.dash_card_bluetooth,
                R.string.dashboard_card_bluetooth_intro, R.string.dashboard_card_bluetooth_main, R.string.dashboard_card_bluetooth_footer));
        // Shown for any vehicle, with or without a real VIN, except brand 2.
        if (vehicle != null && vehicle.getBrand() != 2) {
            list.add(card(DashboardFragmentCardData.DASHBOARD_CARD_UCONNECT, R.drawable.dash_card_bluetooth,
                    R.string.dashboard_card_uconnect_intro, R.string.dashboard_card_uconnect_main, R.string.dashboard_card_uconnect_footer));
        }
        // The adapter gets a whole new list on each build, and each loader calls buildCards again
        // as its data arrives.
        cardAdapter.setDashboardCardAdapterData(list);
    }

    /**
     * Each text is read once, from its string id, when the card is built.
     */
    private DashboardFragmentCardData card(int type, int image, int intro, int main, int footer) {
        DashboardFragmentCardData data = new DashboardFragmentCardData();
        data.setCardType(type);
        data.setImageResource(image);
        data.setIntroText(getString(intro));
        data.setMainText(getString(main));
        data.setFooterText(getString(footer));
        return data;
    }

    /**
     * Asks VADB for the current vehicle's warranty, then the owner-information service for its
     * warranty booklet; the warranty card appears once both answered.
     */
    private void loadWarranty() {
        final UserManagerInterface user = pelvizoApp.getCurrentUser();
        final VehicleManagerInterface vehicle = currentVehicle();
        // Guests are skipped, since the request needs the user's VADB credentials and id; a VIN
        // already cached is not asked again.
        if (user == null || user.isGuestUser() || vehicle == null || !vehicle.isValidVINVehicle()
                || warrantyByVin.containsKey(vehicle.getVIN())) {
            return;
        }
        // The VIN is captured now, so results are stored under the vehicle that was asked for,
        // even if the current vehicle changes before they arrive.
        final String vin = vehicle.getVIN();
        FCAVADBClient.getWarrantyInfo(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                user.getVADBOauthCredentials(), vin, user.getUserId(), 0, user.hasSocialState(),
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<WarrantyResponse, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(WarrantyResponse result) {
                        // The warranty is not cached here; loadWarrantyBooklet stores it once its
                        // own request finishes.
                        loadWarrantyBooklet(vehicle, result);
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        // A failure only logs; complete still runs afterwards.
                        log("no warranty for " + vin + ": " + e.getMessage());
                    }

                    @Override
                    public void complete() {
                        // After a success this rebuild does not yet show the warranty card, which
                        // waits for the booklet; after a failure the cards stay as they were.
                        if (isAdded() && getView() != null) {
                            buildCards();
                        }
                    }
                });
    }

    /**
     * The booklet is the vehicle's publication of type WT; a vehicle without one gets the
     * warranty page without See PDF.
     */
    private void loadWarrantyBooklet(VehicleManagerInterface vehicle, final WarrantyResponse warranty) {
        final String vin = vehicle.getVIN();
        // The publication is looked up by year, capped brand name, Tweddle model name and body
        // model, not by VIN.
        TweddleClient.getInstance().getMSMPublication(pelvizoApp.getTweddleEnvironment(), getActivity(), getLoggingTag(),
                TweddlePublicationItem.TYPE_WARRANTY, vehicle.getYear(), FCABrandTools.getBrandCappedTweddleName(pelvizoApp, vehicle.getBrand()),
                vehicle.getModelTweddle(), vehicle.getBodyModelValue(), new TweddleAsyncCallback<ArrayList<TweddlePublicationItem>, Exception>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(ArrayList<TweddlePublicationItem> items) {
                        // The first warranty item with a non-empty payload wins, and later items
                        // are ignored.
                        for (TweddlePublicationItem item : items) {
                            if (TweddlePublicationItem.TYPE_WARRANTY.equals(item.getItemtype()) && !TextUtils.isEmpty(item.getPayload())) {
                                warrantyBookletByVin.put(vin, item);
                                break;
                            }
                        }
                    }

                    @Override
                    public void failure(Exception e) {
                        log("no warranty booklet for " + vin + ": " + e.getMessage());
                    }

                    @Override
                    public void complete() {
                        // Runs after success or failure, so the card appears with or without a
                        // booklet; any booklet found was stored first.
                        warrantyByVin.put(vin, warranty);
                        // The answer can arrive after the fragment has left the screen, and
                        // buildCards needs the fragment's views and resources.
                        if (isAdded() && getView() != null) {
                            buildCards();
                        }
                    }
                });
    }

    /**
     * Opens the warranty page with the booklet's address and the file name the offline download
     * gives a publication (DownloadDataForOfflineUtil), so a booklet already on the device is used.
     */
    private void openWarranty(VehicleManagerInterface vehicle) {
        TweddlePublicationItem booklet = warrantyBookletByVin.get(vehicle.getVIN());
        // The name is the YMM text, a dash, the booklet title and ".pdf", with spaces turned into
        // dashes. "2019 Brandname Sport" and "Warranty Booklet" give
        // "2019-Brandname-Sport-Warranty-Booklet.pdf".
        String fileName = booklet == null ? null : (vehicle.getYMMDisplayName() + "-" + booklet.getTitle() + ".pdf").replace(" ", "-");
        // Without a booklet, both the address and the file name are null.
        callback.onClickWarrantyInfo(warrantyByVin.get(vehicle.getVIN()), booklet == null ? null : booklet.getPayload(), fileName);
    }

    /**
     * Asks the brand service for the current vehicle's equipment, then the paint service for its
     * paint; the vehicle specs card appears once both answered (without paint the page shows its
     * placeholder).
     */
    private void loadVehicleSpecs() {
        VehicleManagerInterface vehicle = currentVehicle();
        // No user check is made, since this request takes only the VIN.
        if (vehicle == null || !vehicle.isValidVINVehicle() || equipmentByVin.containsKey(vehicle.getVIN())) {
            return;
        }
        final String vin = vehicle.getVIN();
        FCABrandClient.getVehicleEquipment(pelvizoApp.getEnvironment(), getActivity(), getLoggingTag(), vin,
                new FCAAsyncCallback<VehicleClassEquipmentStatusData, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(VehicleClassEquipmentStatusData result) {
                        // Null details store nothing, so a later refresh asks again.
                        if (result.getVehicleDetails() != null) {
                            loadPaint(vin, result.getVehicleDetails());
                        }
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        log("no equipment for " + vin + ": " + e.getMessage());
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * Second step of the specs load: the equipment waits in this call's arguments until the paint
     * request finishes.
     */
    private void loadPaint(final String vin, final VehicleClassEquipmentDetails equipment) {
        PelvizoWebClient.getVehiclePaint(getActivity(), getLoggingTag(), vin, new PelvizoWebAsyncCallback<PelvizoPaint, Exception>() {
            @Override
            public void start() {
            }

            @Override
            public void success(PelvizoPaint result) {
                // Paint is cached before complete runs, so the specs card can read it as soon as
                // it appears.
                paintByVin.put(vin, result);
            }

            @Override
            public void failure(Exception e) {
                log("no paint for " + vin + ": " + e.getMessage());
            }

            @Override
            public void complete() {
                // Stored in complete whether or not paint arrived; without paint the page gets
                // null.
                equipmentByVin.put(vin, equipment);
                if (isAdded() && getView() != null) {
                    buildCards();
                }
            }
        });
    }

    /**
     * Asks the brand service for the current vehicle's service contracts; the card appears when
     * there is at least one.
     */
    private void loadServiceContracts() {
        VehicleManagerInterface vehicle = currentVehicle();
        if (vehicle == null || !vehicle.isValidVINVehicle() || contractsByVin.containsKey(vehicle.getVIN())) {
            return;
        }
        final String vin = vehicle.getVIN();
        FCABrandClient.getServiceContracts(pelvizoApp.getEnvironment(), getActivity(), getLoggingTag(), vin,
                new FCAAsyncCallback<ServiceContractStatusData, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(ServiceContractStatusData result) {
                        // An empty or null list is stored too, so the VIN is not asked again, but
                        // the card needs at least one contract.
                        contractsByVin.put(vin, result.getContracts());
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        log("no service contracts for " + vin + ": " + e.getMessage());
                    }

                    @Override
                    public void complete() {
                        if (isAdded() && getView() != null) {
                            buildCards();
                        }
                    }
                });
    }

    /**
     * Asks VADB for the Jeep Wave contract status of the current vehicle when it is a Jeep (brand
     * 4); the card appears when the status answers active.
     */
    private void loadJeepWaveStatus() {
        UserManagerInterface user = pelvizoApp.getCurrentUser();
        VehicleManagerInterface vehicle = currentVehicle();
        // Needs a user for its id; guests are not excluded.
        if (user == null || vehicle == null || !vehicle.isValidVINVehicle() || vehicle.getBrand() != 4
                || jeepWaveByVin.containsKey(vehicle.getVIN())) {
            return;
        }
        final String vin = vehicle.getVIN();
        // With no preferred dealer, the dealer id sent is null.
        String dealerId = user.getPreferredDealer() == null ? null : user.getPreferredDealer().getLocationId();
        FCAVADBClient.getJeepWaveContractStatus(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), vin,
                user.getUserId(), dealerId, new FCAAsyncCallback<JeepWaveResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(JeepWaveResponseModel result) {
                        // Only an explicit verified TRUE counts; a null answer or a false one
                        // stores false.
                        jeepWaveByVin.put(vin, result != null && Boolean.TRUE.equals(result.isVerified()));
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        log("no Jeep Wave status for " + vin + ": " + e.getMessage());
                    }

                    @Override
                    public void complete() {
                        if (isAdded() && getView() != null) {
                            buildCards();
                        }
                    }
                });
    }

    @Override
    public void onDashboardCardClicked(DashboardFragmentCardData card) {
        // Every card tap logs the same action, whatever the card.
        AnalyticsUtil.adobeTrackAction("dashboardCardTap", "dashboardCardTap", "default", null);
        VehicleManagerInterface vehicle = currentVehicle();
        switch (card.getCardType()) {
            case DashboardFragmentCardData.DASHBOARD_CARD_SIGN_IN:
                // The sign-in card ends the guest session and returns to the landing screen.
                NavigationUtil.signOutToLanding(getActivity());
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_GARAGE:
            case DashboardFragmentCardData.DASHBOARD_CARD_ADD_VIN_VEHICLE:
                NavigationUtil.goToAddVehicle(getActivity());
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_SCHEDULE_SERVICE_APPOINTMENT:
                // A user exists here, because this card is built only for a current vehicle, and
                // that vehicle comes from the user.
                NavigationUtil.goToMakeOSSAppt(getActivity(), pelvizoApp.getCurrentUser().getPreferredDealer());
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_PICKUP_DROPOFF:
                // the More tab opens the pick-up and drop-off page, as for its menu's card
                ((MoreFragmentHomeNew.MenuCallback) activity.getTabs().get(6)).onClickPickUpDropOffCard();
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_MAINTENANCE_SCHED:
                // Switches to tab 2 and the page named by the tag; the recalls card uses the same
                // tab with another tag.
                NavigationUtil.goToNavigationTab(2, "tag_fragment_maintenance_home", getActivity(), false);
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_RECALLS:
                NavigationUtil.goToNavigationTab(2, "tag_maintenance_tab_recalls", getActivity(), false);
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_WARRANTY:
                // The vehicle is read at tap time and may differ from the one the card was built
                // for; openWarranty then uses that vehicle's cached data.
                if (vehicle != null) {
                    openWarranty(vehicle);
                }
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_VEHICLE_SPECS:
                // The tapped card may come from an earlier vehicle; without equipment for the
                // current VIN, nothing opens.
                if (vehicle != null && equipmentByVin.get(vehicle.getVIN()) != null) {
                    callback.onClickVehicleSpecsCard(equipmentByVin.get(vehicle.getVIN()), paintByVin.get(vehicle.getVIN()));
                }
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_MVP_EXPIRY:
                ArrayList<ServiceContractItem> contracts = vehicle == null ? null : contractsByVin.get(vehicle.getVIN());
                if (contracts != null && !contracts.isEmpty()) {
                    // Opens with all contracts and names the first one's number, as the footer
                    // did.
                    callback.onClickMVPCard(contracts, contracts.get(0).getContractNumber());
                }
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_JEEP_WAVE:
                Util.startWebActivity(getActivity(), JeepWaveClient.getJeepWaveWebsiteURL(getActivity(), pelvizoApp.getFCAEnvironment()));
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_BLUETOOTH:
                callback.onClickBluetoothPairing();
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_COMPANY_CAR:
                startActivity(new Intent(getActivity(), CompanyCarActivity.class));
                break;
            case DashboardFragmentCardData.DASHBOARD_CARD_UCONNECT:
                startActivity(new Intent(getActivity(), UConnectActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Storage permission for the warranty booklet came back after the user had left the warranty
     * page for this one: the warranty page opens again, where the booklet is shown.
     */
    @Override
    public void showWarrantyPDF() {
        VehicleManagerInterface vehicle = currentVehicle();
        // Reopens only if the current vehicle's warranty is still cached.
        if (vehicle != null && warrantyByVin.get(vehicle.getVIN()) != null) {
            openWarranty(vehicle);
        }
    }

    @Override
    public void getClickedNavigationDrawerItem(int position) {
        // Same items as the other tab homes; each runs 300 ms after the tap, once the drawer closes.
        switch (position) {
            case 0:
                startDrawerActivity(new Intent(activity, YourGarageActivity.class));
                break;
            case 1:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.askForLocationPermission(0);
                    }
                }, 300);
                break;
            case 2:
                startDrawerActivity(new Intent(activity, YourAccountActivity.class));
                break;
            case 3:
                startDrawerActivity(new Intent(activity, CompanyCarActivity.class));
                break;
            case 4:
                startDrawerActivity(new Intent(activity, FingerprintAuthenticationActivity.class));
                break;
            case 5:
                startDrawerActivity(new Intent(activity, FAQActivity.class));
                break;
            case 6:
                startDrawerActivity(new Intent(activity, CustomerCareActivity.class).putExtra("fragment_customer_care_launch_type", CustomerCareLaunchType.CUSTOMER_CARE));
                break;
            case 7:
                startDrawerActivity(new Intent(activity, DocumentAccidentActivity.class));
                break;
            case 8:
                startDrawerActivity(new Intent(activity, UConnectActivity.class));
                break;
            case 9:
                // The same activity shows the legal text here or, at position 10, the privacy
                // text, chosen by which boolean extra is set.
                startDrawerActivity(new Intent(activity, LegalInfoActivity.class).putExtra("fragment_type_legal_info", true));
                break;
            case 10:
                startDrawerActivity(new Intent(activity, LegalInfoActivity.class).putExtra("fragment_type_privacy", true));
                break;
            // Position 11 has no case and, like any other unknown position, does nothing.
            case 12:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        signOut();
                    }
                }, 300);
                break;
            case 13:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getActivity(), EnvironmentSwitcher.class));
                    }
                }, 300);
                break;
            default:
                break;
        }
    }

    private void startDrawerActivity(final Intent intent) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                // Replaces the default transition of the activity just started.
                activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
            }
        }, 300);
    }

    /**
     * Signed-in users confirm first; guests leave at once.
     */
    private void signOut() {
        // Assumes a current user exists.
        if (!pelvizoApp.getCurrentUser().isGuestUser()) {
            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.dialog_register_sign_out_title, R.string.dialog_register_sign_out_message,
                    R.string.dialog_register_sign_out_title, R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The sign-out is logged only after the user confirms, and before the
                            // app leaves for the landing screen.
                            ArrayMap<String, String> subsectionContextMap = new ArrayMap<>();
                            subsectionContextMap.put("section", "sectionOptions");
                            subsectionContextMap.put("subsection", "subSectionSignOut");
                            AnalyticsUtil.adobeTrackAction("subsection", subsectionContextMap);
                            NavigationUtil.signOutToLanding(getActivity());
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        } else {
            NavigationUtil.signOutToLanding(getActivity());
        }
    }
}
