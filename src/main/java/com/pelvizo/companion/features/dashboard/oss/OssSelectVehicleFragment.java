/*
 * Lets the user pick the vehicle for an online service request, in one of three ways: typing a
 * VIN, scanning a VIN barcode, or choosing a vehicle from the user's garage. A second route sends
 * the user to a year/make/model screen. On view creation the garage is filtered and up to two
 * vehicles are shown, with a show-all button that opens a separate garage picker. A typed or
 * scanned VIN is looked up through the OSS client, and the result is stored on the host. Every
 * route leaves this screen through the Callback, which is taken from the host activity's tab list
 * in onCreate.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.OssSelectVehicleView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OssSelectVehicleFragment extends OssMainFragment implements View.OnClickListener,
        OssSelectVehicleView.OssSelectVehicleViewListener {
    /**
     * Intent extra key under which the scan activity returns the scanned VIN string.
     */
    public static final String FETCH_VEHICLE_DATA = "fetch_vehicle_data";
    /**
     * Request code for the full garage picker; its result carries the chosen vehicle under
     * SELECT_VEHICLE_FROM_GARAGE_DATA.
     */
    public static final int SELECT_VEHICLE_FROM_GARAGE = 1111;
    public static final String SELECT_VEHICLE_FROM_GARAGE_DATA = "vehicle_data";
    private static final int SELECT_VEHICLE_USING_SCAN_BARCODE = 1001;
    /**
     * Used both as the input length cap and as the exact length that enables the lookup button, so
     * a shorter entry can never be submitted.
     */
    public static final int VIN_MAXIMUM_INPUT_LENGTH = 17;
    protected PelvizoApp pelvizoApp;
    Callback mCallback;
    VehicleManagerInterface vehicle;
    private CustomFontTextView mTxvHelpToFindVin;
    private CallToActionButton mBtnScanVinBarcode;
    private CallToActionButton mBtnLookUpVIN;
    private CallToActionButton mBtnAddVehicleYMM;
    private CustomFontTextView mTxvVINError;
    private CustomFontEditText mEdtVIN;
    private CustomFontTextView mTxvOption1;
    private CustomFontTextView mTxvOption2;
    private RelativeLayout mRlOrView;
    private OssSelectVehicleView mVehicleView;
    /**
     * Filtered garage vehicles, with the currently selected one moved to index 0; it feeds both
     * on-screen slots and the show-all picker.
     */
    private ArrayList<VehicleManagerInterface> mVehicleList;
    /**
     * Holds the last VIN submitted for lookup, uppercased in the default locale.
     */
    String mVehicleVIN;
    private FCAOSSClient fcaossClient;
    private PelvizoDealer favDealer;

    @Override
    protected OssSelectVehicleFragment newInstance() {
        return new OssSelectVehicleFragment();
    }

    /**
     * Navigation targets implemented by the host; the fragment never switches screens itself.
     */
    public interface Callback {
        void openSelectVehicleYMMFragment();

        void openVehicleContactInfoFragmentFromScan(String vin);

        void openVehicleContactInfoFragmentFromGarage(VehicleManagerInterface vehicleManagerInterface);

        void openFindMyVin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        // The cast fails with ClassCastException if that tab entry does not implement Callback;
        // onCreate must run before any click handler uses mCallback.
        mCallback = (Callback) activity.getTabs().get(6);
        fcaossClient = FCAOSSClient.getInstance();
        // getVehicleInfoByVIN reads the dealer id and pilot flag from this dealer, so the host
        // must have a favourite dealer set before a lookup starts.
        favDealer = mOssHostInterface.getFavDealer();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_select_vehicle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reports that the user has reached this step of the flow to analytics each time the view
        // is created.
        PropsAndEvars propsAndEvars = new PropsAndEvars();
        propsAndEvars.addBothEvarAndProp("OssStep", "Step 2");
        AnalyticsUtil.adobeTrackActionWithGlobals("OssStep", propsAndEvars);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_select_vehicle_make_model_year), getString(R.string.oss_select_vehicle_title), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        mEdtVIN = (CustomFontEditText) view.findViewById(R.id.edt_vin);
        mEdtVIN.addTextChangedListener(editTextListener);
        // LengthFilter drops characters beyond 17, including pasted text, and AllCaps uppercases
        // input as it is entered. Together they keep the field to at most 17 uppercase characters.
        mEdtVIN.setFilters(new InputFilter[]{new InputFilter.LengthFilter(VIN_MAXIMUM_INPUT_LENGTH), new InputFilter.AllCaps()});

        mTxvVINError = (CustomFontTextView) view.findViewById(R.id.txvVINError);
        mTxvVINError.setVisibility(View.GONE);

        mBtnLookUpVIN = (CallToActionButton) view.findViewById(R.id.btn_look_up_vin);
        // Starts disabled because the watcher only enables it once the text length reaches exactly
        // 17.
        mBtnLookUpVIN.setEnabled(false);
        mBtnLookUpVIN.setPageName(getString(R.string.taggingPage_oss_vehicle_vin));

        mTxvOption1 = (CustomFontTextView) view.findViewById(R.id.txv_option_1);
        mTxvOption1.setTextColor(ContextCompat.getColor(getActivity(),BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        mTxvOption2 = (CustomFontTextView) view.findViewById(R.id.txv_option_2);
        mTxvOption2.setTextColor(ContextCompat.getColor(getActivity(),BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        mBtnScanVinBarcode = (CallToActionButton) view.findViewById(R.id.btn_scan_vin_barcode);
        mBtnScanVinBarcode.setButtonIcon(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandCameraIcon(PelvizoApp.getInstance().getCurrentBrand())));
        mBtnScanVinBarcode.setButtonText(getString(R.string.oss_scan_barcode));
        mBtnScanVinBarcode.setPageName(getString(R.string.taggingPage_oss_vehicle_vin));

        mTxvHelpToFindVin = (CustomFontTextView) view.findViewById(R.id.txv_help_to_find_vin);
        mTxvHelpToFindVin.setTextColor(ContextCompat.getColor(getActivity(),BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        mTxvHelpToFindVin.setOnClickListener(this);

        mBtnAddVehicleYMM = (CallToActionButton) view.findViewById(R.id.btn_add_vehicle_ymm);
        mBtnAddVehicleYMM.setPageName(getString(R.string.taggingPage_oss_vehicle_vin));

        mRlOrView = (RelativeLayout) view.findViewById(R.id.rl_or_view);
        mVehicleView = (OssSelectVehicleView) view.findViewById(R.id.vehicle_view);
        mVehicleView.setOssSelectVehicleViewListener(this);

        mBtnLookUpVIN.setOnClickListener(this);
        mBtnAddVehicleYMM.setOnClickListener(this);
        mTxvHelpToFindVin.setOnClickListener(this);
        mBtnScanVinBarcode.setOnClickListener(this);
        // Must run after mVehicleView and mRlOrView are assigned, because it shows or hides them.
        getVinVehicleList();
    }

    /**
     * Runs on every edit, including setText from a scan result. It clears any earlier lookup error
     * and re-evaluates the button, so deleting one character of a 17-character VIN disables lookup
     * again.
     */
    private TextWatcher editTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            mTxvVINError.setVisibility(View.GONE);
            if (s.length() == VIN_MAXIMUM_INPUT_LENGTH) {
                mBtnLookUpVIN.setEnabled(true);
            } else {
                mBtnLookUpVIN.setEnabled(false);
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_vehicle_ymm:
                mCallback.openSelectVehicleYMMFragment();
                break;
            case R.id.txv_help_to_find_vin:
                mCallback.openFindMyVin();
                break;
            case R.id.btn_look_up_vin:
                // The VIN is read from the field at click time rather than cached from the
                // watcher.
                mVehicleVIN = mEdtVIN.getText().toString().toUpperCase();
                getVehicleInfoByVIN(mVehicleVIN);
                break;
            case R.id.btn_scan_vin_barcode:
                // The scan screen's answer comes back through onActivityResult under
                // SELECT_VEHICLE_USING_SCAN_BARCODE.
                Intent intent = new Intent(getActivity(), ScanVinActivity.class);
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                startActivityForResult(intent, SELECT_VEHICLE_USING_SCAN_BARCODE);
                break;
            default:
                break;
        }
    }

    /**
     * Builds mVehicleList from the garage, in the map's iteration order, keeping vehicles with a
     * valid VIN whose display name lacks the excluded make substring. It then fills the on-screen
     * slots. Example: garage A, B, C, D, all valid, with C selected, becomes C, A, B, D. C goes in
     * slot 1, A in slot 2, and the show-all button appears because the size is 4, which is greater
     * than 2.
     */
    private void getVinVehicleList() {
        LinkedHashMap<String, VehicleManagerInterface> vehicleList = new LinkedHashMap<>();
        Set set = pelvizoApp.getCurrentUser().getGarage().entrySet();
        mVehicleList = new ArrayList<>();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry me = (Map.Entry) iterator.next();
            if (((VehicleManagerInterface) me.getValue()).isValidVINVehicle() && !((VehicleManagerInterface) me.getValue()).getYMMDisplayName().contains("Alfa")) {
                mVehicleList.add((VehicleManagerInterface) me.getValue());
            }
        }
        int vinIndex = -1;
        for (int i = 0; i < mVehicleList.size(); i++) {
            if (mVehicleList.get(i).isCurrentlySelectedVehicle()) {
                vinIndex = i;
                break;
            }
        }

        // Move the currently selected vehicle to the front of the list
        if (vinIndex != -1) {
            VehicleManagerInterface selectedVehicle = mVehicleList.get(vinIndex);
            mVehicleList.remove(vinIndex);
            mVehicleList.add(0, selectedVehicle);
        }

        // With an empty list, both the vehicle block and the divider between the two input methods
        // are hidden, leaving only VIN entry and year/make/model.
        if (mVehicleList.size() > 0)
            mVehicleView.setVehicles1Data(mVehicleList.get(0), getActivity());
        else{
            mVehicleView.showVehicleView(View.GONE);
            mRlOrView.setVisibility(View.GONE);
        }


        // With only one vehicle the second slot is hidden. The show-all button is made visible
        // only when more than two vehicles remain, and it is never hidden here.
        if (mVehicleList.size() > 1) {
            if (!mVehicleList.get(1).getYMMDisplayName().contains("Alfa"))
                mVehicleView.setVehicles2Data(mVehicleList.get(1), getActivity());
            else
                mVehicleView.hideVehicle2Info(View.GONE);
        } else {
            mVehicleView.hideVehicle2Info(View.GONE);
        }
        if (mVehicleList.size() > 2) {
            mVehicleView.isShowAllVehicleBtn(View.VISIBLE);
        }

    }

    @Override
    public void onStop() {
        // Cancels the client's outstanding requests for this context when the fragment stops,
        // which covers a VIN lookup still in flight when the user leaves.
        fcaossClient.cancelAllRequests(getContext());
        super.onStop();
    }

    @Override
    public void onVehicle1Click(VehicleManagerInterface vehicleManagerInterface) {
        mCallback.openVehicleContactInfoFragmentFromGarage(vehicleManagerInterface);
    }

    @Override
    public void onVehicle2Click(VehicleManagerInterface vehicleManagerInterface) {
        mCallback.openVehicleContactInfoFragmentFromGarage(vehicleManagerInterface);
    }

    @Override
    public void onShowAllVehicleClick() {
        Intent intent = new Intent(activity, OssSelectVehicleFromGarageActivity.class);
        // The whole filtered list, already ordered, is passed as a Serializable extra, so every
        // element must be serializable for the intent to be delivered.
        intent.putExtra("oss_select_vehicle_from_garage", mVehicleList);
        startActivityForResult(intent, SELECT_VEHICLE_FROM_GARAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent is ignored for both request codes, so a result that carries no data leaves
        // the screen unchanged.
        if (data == null) {
            return;
        }
        // The scan screen reports success with result code 1, not Activity.RESULT_OK. setText runs
        // the VIN filters and the text watcher, which enables lookup only for 17 characters.
        if (requestCode == SELECT_VEHICLE_USING_SCAN_BARCODE && resultCode == 1) {
            mEdtVIN.setText(data.getStringExtra(FETCH_VEHICLE_DATA));
        } else if (requestCode == SELECT_VEHICLE_FROM_GARAGE && resultCode == Activity.RESULT_OK) {
            // Navigation is posted to a Handler on the current looper and runs 500 ms after
            // onActivityResult returns, rather than inside it; the captured intent supplies the
            // chosen vehicle.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.openVehicleContactInfoFragmentFromGarage((VehicleManagerInterface) data.getSerializableExtra(SELECT_VEHICLE_FROM_GARAGE_DATA));
                }
            }, 500L);
        }
    }

    /**
     * The lookup is asynchronous. start shows a full-page progress view; success, failure and
     * complete each hide it. Only success navigates, and failure just reveals the inline VIN
     * error, which the next edit clears.
     */
    private void getVehicleInfoByVIN(String vin) {
        fcaossClient.getVehicleInfoByVIN(pelvizoApp.getFCAEnvironment(), activity, activity.getLoggingTag(), favDealer.getOSSDealerId(),
                favDealer.getOssPilotFlag(), vin, new FCAAsyncCallback<OSSVehicle, FCAClientException>() {
                    @Override
                    public void start() {
                        activity.showFullPageProgress();
                    }

                    @Override
                    public void success(OSSVehicle vehicle) {
                        activity.hideFullPageProgress();
                        // The make name is compared case-insensitively. A vehicle of the
                        // restricted make is not stored and shows a long toast, so the user stays
                        // on this screen with the VIN still entered.
                        if (vehicle.getMake().getName().equalsIgnoreCase("ALFA ROMEO")) {
                            Toast.makeText(getContext(), getResources().getString(R.string.oss_restricted_scan_vin_alfa_error), Toast.LENGTH_LONG).show();
                        } else {
                            // The vehicle is stored on the host before navigating, so the next
                            // screen receives only the VIN. VehicleType is then written through
                            // the host's getter, changing the object the host keeps as current.
                            // The value 2 is set only on this VIN-lookup path; garage picks go
                            // through a different callback.
                            mOssHostInterface.setOssCurrentVehicle(vehicle);
                            mOssHostInterface.getOssCurrentVehicle().VehicleType = 2;
                            mCallback.openVehicleContactInfoFragmentFromScan(vehicle.getVin());
                        }

                    }

                    @Override
                    public void failure(FCAClientException e) {
                        activity.hideFullPageProgress();
                        mTxvVINError.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void complete() {
                        activity.hideFullPageProgress();
                    }
                });
    }
}
