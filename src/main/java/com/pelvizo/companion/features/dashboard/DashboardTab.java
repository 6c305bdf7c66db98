/*
 * Runs the dashboard tab's page stack on top of TabManager. For each card or step clicked in a
 * child page, it packs the data into a Bundle, creates the target fragment and pushes it with
 * goForwardToPage under that page's tag. It implements every child's Callback, and back requests
 * from the detail pages all go to goBackToDashboard, which chooses a goBack variant depending on
 * whether the toolbar started it. The Bluetooth pairing steps carry brand, year and model forward
 * page by page. The last step starts BluetoothPairingInstructionsActivity and then returns the
 * stack to home.
 */
package com.pelvizo.companion.features.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractItem;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentDetails;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.obdaren.moparwebclient.data.PelvizoPaint;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingFragmentPhone;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingFragmentSystem;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingFragmentVehicle;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingInstructionsActivity;

import java.util.ArrayList;

public class DashboardTab extends TabManager implements
        DashboardFragmentBluetoothPair.Callback,
        DashboardFragmentHome.Callback,
        DashboardFragmentMVP.Callback, DashboardFragmentVehicleSpecs.Callback,
        DashboardFragmentWarrantyInfo.Callback,
        BluetoothPairingFragmentPhone.Callback,
        BluetoothPairingFragmentSystem.Callback,
        BluetoothPairingFragmentVehicle.Callback {

    /**
     * Keys shared between the Bluetooth pairing arguments below and the instructions activity
     * extras. They are public so the receiving screens can read the same strings.
     */
    public static final String KEY_ARG_BRAND = "key_arg_bt_pair_brand";
    public static final String KEY_ARG_DEVICE_ID
            = "key_arg_bt_pair_device_id";
    public static final String KEY_ARG_MODEL = "key_arg_bt_pair_model";
    public static final String KEY_ARG_RSE_SYSTEM_ID =
            "key_arg_bt_pair_rse_system_id";
    public static final String KEY_ARG_SALES_CODE =
            "key_arg_bt_pair_sales_code";
    public static final String KEY_ARG_SYSTEM_NAME =
            "key_arg_bt_pair_system_name";
    public static final String KEY_ARG_INSTANCE_SYSTEM_ID =
            "key_arg_bt_pair_instance_system_id";
    public static final String KEY_ARG_INSTANCE_ID
            = "key_arg_bt_pair_instance_id";
    public static final String KEY_ARG_YEAR = "key_arg_bt_pair_year";
    /**
     * Returned by getFragmentDequeKey, so TabManager keeps this tab's fragment stack under its own
     * key.
     */
    private static final String KEY_FRAGMENT_DEQUE =
            "key_fragment_deque_dashboard";
    /**
     * Tags given to goForwardToPage for each page. The home tag is public and is also returned by
     * getHomeFragmentTag.
     */
    public static final String TAG_FRAGMENT_HOME = "tag_fragment_dashboard_home";
    private static final String TAG_FRAGMENT_BLUETOOTH_PAIR = "tag_fragment_bluetooth";
    private static final String TAG_FRAGMENT_VEHICLE_SPECS = "tag_fragment_vehicle_specs";
    private static final String TAG_FRAGMENT_MVP ="tag_fragment_mvp";
    private static final String TAG_FRAGMENT_WARRANTY = "tag_fragment_warranty";
    private static final String TAG_FRAGMENT_OSS_SELECT_DEALER = "tag_fragment_oss_select_dealer";

    /**
     * Holds the latest home fragment created by createHomeFragment.
     */
    private DashboardFragmentHome dashboardFragmentHome;
    private static final String TAG_FRAGMENT_BT_PAIR_VEHICLE = "tag_fragment_knowledge_bt_pair_vehicle";
    private static final String TAG_FRAGMENT_BT_PAIR_PHONE = "tag_fragment_knowledge_bt_pair_phone";
    private static final String TAG_FRAGMENT_BT_PAIR_SYSTEM = "tag_fragment_knowledge_bt_pair_system";

    public DashboardTab(ToolbarFragmentActivity activity) {
        super(activity);
    }

    @Override
    public Object getTab() {
        // Returns the Integer 1, autoboxed into Object.
        return 1;
    }

    @Override
    public PelvizoFragment createHomeFragment(){
        // Each call creates a new home fragment and replaces the stored reference.
        dashboardFragmentHome = new DashboardFragmentHome();
        return dashboardFragmentHome;
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public void onClickVehicleSpecsCard(VehicleClassEquipmentDetails vehicleInfo, PelvizoPaint paintInfo) {
        Bundle args = new Bundle();
        // The equipment object travels as a string that the specs fragment turns back with
        // deserialize in its onCreate.
        args.putString(DashboardFragmentVehicleSpecs.ARG_VEHICLE_INFO, VehicleClassEquipmentDetails.serialize(vehicleInfo));
        // The paint key is left out when there is no paint object. The specs fragment then reads
        // null, skips parsing and shows the empty paint row.
        if (paintInfo != null) {
            args.putString(DashboardFragmentVehicleSpecs.ARG_VEHICLE_PAINT_INFO, PelvizoPaint.serialize(paintInfo));
        }

        DashboardFragmentVehicleSpecs fragmentVehicleSpecs = new DashboardFragmentVehicleSpecs();
        fragmentVehicleSpecs.setArguments(args);
        goForwardToPage(fragmentVehicleSpecs, TAG_FRAGMENT_VEHICLE_SPECS, false);
    }

    @Override
    public void onClickMVPCard(ArrayList<ServiceContractItem> serviceContractItems, String mpNumber) {
        Bundle args = new Bundle();
        // These keys are string literals rather than constants, so the MVP fragment has to read
        // exactly the same strings. The contract number is added only when it is non-empty.
        args.putString("arg_vehicle_contracts", ServiceContractItem.serializeList(serviceContractItems));
        if(!TextUtils.isEmpty(mpNumber)) {
            args.putString("arg_vehicle_contract_number_to_show", mpNumber);
        }

        DashboardFragmentMVP fragmentMVP = new DashboardFragmentMVP();
        fragmentMVP.setArguments(args);
        goForwardToPage(fragmentMVP, TAG_FRAGMENT_MVP, false);
    }

    @Override
    public void onClickBluetoothPairing() {
        DashboardFragmentBluetoothPair dashFragmentBluetoothPair = new
                DashboardFragmentBluetoothPair();
        goForwardToPage(dashFragmentBluetoothPair,
                TAG_FRAGMENT_BLUETOOTH_PAIR, false);
    }

    @Override
    public void onClickBluetoothPairingInstruction() {
        BluetoothPairingFragmentVehicle bluetoothPairFragmentVehicle =
                new BluetoothPairingFragmentVehicle();
        goForwardToPage(bluetoothPairFragmentVehicle,
                TAG_FRAGMENT_BT_PAIR_VEHICLE, false);
    }

    @Override
    public void onClickWarrantyInfo(WarrantyResponse warrantyInfo, String warrantyURL, String warrantyFileName) {
        Bundle args = new Bundle();
        // The response goes into the Bundle as a Serializable. The URL and file name go in even
        // when null, and the warranty fragment treats a null URL as absent.
        args.putSerializable(DashboardFragmentWarrantyInfo.ARG_WARRANTY_INFO, warrantyInfo);
        args.putString(DashboardFragmentWarrantyInfo.ARG_WARRANTY_URL, warrantyURL);
        args.putString(DashboardFragmentWarrantyInfo.ARG_WARRANTY_FILENAME, warrantyFileName);

        DashboardFragmentWarrantyInfo fragmentWarranty = new DashboardFragmentWarrantyInfo();
        fragmentWarranty.setArguments(args);
        goForwardToPage(fragmentWarranty, TAG_FRAGMENT_WARRANTY, false);
    }

    @Override
    public void onVehicleSpecsGoBack(boolean returnFromToolbar) {
        // Every back request from a detail page goes through goBackToDashboard, along with its
        // toolbar flag.
        goBackToDashboard(returnFromToolbar);
    }

    @Override
    public void onGoBackDashboardMVP(boolean returnFromToolbar) {
        goBackToDashboard(returnFromToolbar);
    }

    @Override
    public void onGoBackDashboardBluetooth(boolean returnFromToolbar) {
        goBackToDashboard(returnFromToolbar);
    }

    @Override
    public void onSelectSystemClicked(String brand, int year,
                                      String model) {
        // The system-selection step receives only brand, year and model.
        Bundle args = new Bundle();
        args.putString(KEY_ARG_BRAND, brand);
        args.putInt(KEY_ARG_YEAR, year);
        args.putString(KEY_ARG_MODEL, model);

        BluetoothPairingFragmentSystem fragmentBluetoothSystem =
                new BluetoothPairingFragmentSystem();
        fragmentBluetoothSystem.setArguments(args);
        goForwardToPage(fragmentBluetoothSystem, TAG_FRAGMENT_BT_PAIR_SYSTEM,
                false);
    }

    @Override
    public void onSelectPhoneClicked(String brand, int year, String model,
                                     String salesCode, String systemName,
                                     String rseSystemID) {

        // The phone step receives the earlier three values plus the sales code, system name and
        // RSE system id picked on the system step.
        Bundle args = new Bundle();
        args.putString(KEY_ARG_BRAND, brand);
        args.putInt(KEY_ARG_YEAR, year);
        args.putString(KEY_ARG_MODEL, model);
        args.putString(KEY_ARG_SALES_CODE, salesCode);
        args.putString(KEY_ARG_SYSTEM_NAME, systemName);
        args.putString(KEY_ARG_RSE_SYSTEM_ID, rseSystemID);

        BluetoothPairingFragmentPhone fragmentBluetoothPhone =
                new BluetoothPairingFragmentPhone();
        fragmentBluetoothPhone.setArguments(args);
        goForwardToPage(fragmentBluetoothPhone,
                TAG_FRAGMENT_BT_PAIR_PHONE, false);
    }

    @Override
    public void onShowInstructionsClicked(String instanceId, String deviceID,
                                          String rseSystemID,
                                          String instanceSystemId) {
        // The instructions open in a separate activity whose four extras use the same KEY_ARG
        // constants as the pairing Bundles.
        Intent intent = new Intent(activity,
                BluetoothPairingInstructionsActivity.class);
        intent.putExtra(KEY_ARG_INSTANCE_SYSTEM_ID, instanceSystemId);
        intent.putExtra(KEY_ARG_INSTANCE_ID, instanceId);
        intent.putExtra(KEY_ARG_DEVICE_ID, deviceID);
        intent.putExtra(KEY_ARG_RSE_SYSTEM_ID, rseSystemID);
        activity.startActivity(intent);

        // After the activity is started, the tab's stack returns to home, so going back from the
        // instructions does not land on the pairing steps.
        goBackToHome(false);
    }

    @Override
    public void onWarrantyInfoGoBack(boolean returnFromToolbar) {
        goBackToDashboard(returnFromToolbar);
    }

    private void goBackToDashboard(boolean returnFromToolbar) {
        // The toolbar path calls goBack(false). Every other path, such as a vehicle change or
        // missing data, calls the three-argument goBack(false, 0, 0).
        if (returnFromToolbar) {
            goBack(false);
        } else {
            goBack(false, 0, 0);
        }
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }
}
