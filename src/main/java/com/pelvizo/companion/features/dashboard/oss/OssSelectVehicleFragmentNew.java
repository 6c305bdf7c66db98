/*
 * Lets the user choose a vehicle for the OSS flow in three ways: pick one from the user's garage,
 * type or scan a VIN, or hand off to year/make/model selection. Garage vehicles are filtered and
 * shown in up to two slots, and a separate activity lists them all. A typed VIN is looked up
 * through FCAOSSClient at the favourite dealer taken from the host. Each successful path ends in a
 * call on the host's Callback. The fragment must be attached to a YourDealerActivity, which serves
 * as host interface, callback, progress owner and request context.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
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

public class OssSelectVehicleFragmentNew extends PelvizoFragment implements View.OnClickListener, OssSelectVehicleView.OssSelectVehicleViewListener{
    /**
     * Request code for the scan activity; onActivityResult also requires result code 1 before it
     * reads the VIN.
     */
    private static final int SELECT_VEHICLE_USING_SCAN_BARCODE = 1001;
    /**
     * Intent extra key under which onActivityResult reads the scanned VIN.
     */
    public static final String FETCH_VEHICLE_DATA = "fetch_vehicle_data";
    /**
     * Intent extra key for the chosen garage vehicle; the garage list activities write it with
     * this same constant.
     */
    public static final String SELECT_VEHICLE_FROM_GARAGE_DATA = "vehicle_data";
    /**
     * Request code for the full garage list; its result is accepted only with RESULT_OK.
     */
    public static final int SELECT_VEHICLE_FROM_GARAGE = 1111;
    /**
     * Last VIN sent to lookup from the text field, upper-cased.
     */
    String mVehicleVIN;
    private CallToActionButton mBtnScanVinBarcode, mBtnLookUpVIN, mBtnAddVehicleYMM;
    private CustomFontEditText mEdtVIN;
    private CustomFontTextView mTxvVINError;
    private RelativeLayout mRlOrView;
    /**
     * Host set in onAttach; it is also used as the Callback, the OSS host interface, the progress
     * owner and the request context.
     */
    private YourDealerActivity activity;
    private CustomFontTextView mTxvHelpToFindVin;
    Callback mCallback;
    protected PelvizoApp pelvizoApp;
    private FCAOSSClient fcaossClient;
    private PelvizoDealer favDealer;
    protected OSSHostInterface mOssHostInterface;
    private OssSelectVehicleView mVehicleView;
    /**
     * Garage vehicles this screen offers, rebuilt by getVinVehicleList with the selected vehicle
     * first; the whole list is handed to the show-all activity.
     */
    private ArrayList<VehicleManagerInterface> mVehicleList;
    /**
     * Standard VIN length, used both as the input length cap and as the exact length that enables
     * lookup.
     */
    public static final int VIN_MAXIMUM_INPUT_LENGTH = 17;
    private CustomFontTextView mTxvOption1, mTxvOption2;

    /**
     * Navigation actions carried out by the host; onCreate assigns the attached activity itself as
     * the implementation.
     */
    public interface Callback {
        void openVehicleContactInfoFragmentFromGarage(VehicleManagerInterface vehicleData);
        void openVehicleContactInfoFragmentFromScan(String vehicleVIN);
        void openFindMyVin();
        void openSelectVehicleYMMFragment();
    }

    //Trigger Call-backs whenever the contents of the VIN input field have been changed
    private TextWatcher editTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any edit hides a shown VIN error. Lookup is enabled only at exactly 17 characters,
            // so 16 or fewer keeps it disabled, and the length filter stops input beyond 17.
            mTxvVINError.setVisibility(View.GONE);
            if (editable.length() == VIN_MAXIMUM_INPUT_LENGTH) {
                mBtnLookUpVIN.setEnabled(true);
            } else {
                mBtnLookUpVIN.setEnabled(false);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts sit in one try, so a host that is not a YourDealerActivity, or not an
        // OSSHostInterface, fails at attach time with one ClassCastException message.
        try {
            activity = (YourDealerActivity) context;
            mOssHostInterface = (OSSHostInterface) activity;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        // Relies on onAttach having run. The favourite dealer is read only once, here, and every
        // later VIN lookup dereferences it, so it needs to be non-null by then.
        mCallback = activity;
        fcaossClient = FCAOSSClient.getInstance();
        favDealer = mOssHostInterface.getFavDealer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_select_vehicle_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reports this screen to analytics as OSS step 2 each time the view is created.
        PropsAndEvars propsAndEvars = new PropsAndEvars();
        propsAndEvars.addBothEvarAndProp("OssStep", "Step 2");
        AnalyticsUtil.adobeTrackActionWithGlobals("OssStep", propsAndEvars);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back_title), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back within the host's own fragment list when it holds more than one
                // fragment; with one left, the activity's back handling runs instead.
                if(activity.fragments.size()>1)
                    pelvizoFragmentCallback.goBack();
                else
                    activity.onBackPressed();
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.title_option2), getString(R.string.subtitle_option2), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        ((CustomFontTextView) view.findViewById(R.id.fragmentTitleTxt)).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.iconImagView)).setVisibility(View.VISIBLE);

        ImageView img_welcome_Id = view.findViewById(R.id.welcome_Id);
        img_welcome_Id.setVisibility(View.VISIBLE);
        img_welcome_Id.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));

        CustomFontTextView txtTitle = view.findViewById(R.id.oss_welcome_id_text);
        txtTitle.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        CustomFontTextView txt = view.findViewById(R.id.oss_by_scanbarcode_text);
        txt.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        mEdtVIN = view.findViewById(R.id.oss_edt_vin);
        mEdtVIN.addTextChangedListener(editTextListener);
        // The filters cap input at 17 characters and upper-case it as it is typed, so the watcher
        // never sees more than a full VIN.
        mEdtVIN.setFilters(new InputFilter[] {new InputFilter.LengthFilter(VIN_MAXIMUM_INPUT_LENGTH), new InputFilter.AllCaps()});
        mTxvVINError = view.findViewById(R.id.oss_txv_error_vin);
        mTxvVINError.setVisibility(View.GONE);
        mBtnLookUpVIN = view.findViewById(R.id.oss_btn_look_up_vin);
        // Starts disabled; only the text watcher enables it, once 17 characters are present.
        mBtnLookUpVIN.setEnabled(false);
        mBtnLookUpVIN.setPageName(getString(R.string.oss_step_2_page));

        mTxvOption1 = view.findViewById(R.id.oss_txv_option_1);
        mTxvOption1.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        mTxvOption2 = view.findViewById(R.id.oss_txv_option_2);
        mTxvOption2.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        mBtnScanVinBarcode = view.findViewById(R.id.oss_btn_scan_your_vin);
        mBtnScanVinBarcode.setButtonIcon(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandCameraIcon(PelvizoApp.getInstance().getCurrentBrand())));
        mBtnScanVinBarcode.setButtonText(getString(R.string.oss_btn_scan));
        mBtnScanVinBarcode.setPageName(getString(R.string.oss_step_2_page));
        mTxvHelpToFindVin = view.findViewById(R.id.oss_txv_help_find_vin);
        mTxvHelpToFindVin.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        mTxvHelpToFindVin.setOnClickListener(this);

        mBtnAddVehicleYMM = view.findViewById(R.id.btn_add_by_ymm_from_vincode_fragment);
        mBtnAddVehicleYMM.setPageName(getString(R.string.oss_step_2_page));

        mRlOrView = view.findViewById(R.id.oss_vehicle_option_or);

        mVehicleView = view.findViewById(R.id.oss_vehicle_views);
        mVehicleView.setOssSelectVehicleViewListener(this);

        mBtnLookUpVIN.setOnClickListener(this);
        mBtnAddVehicleYMM.setOnClickListener(this);
        mTxvHelpToFindVin.setOnClickListener(this);
        mBtnScanVinBarcode.setOnClickListener(this);

        // Must run after mVehicleView and mRlOrView are found, because it fills or hides them.
        getVinVehicleList();
    }

    @Override
    public void onClick(View v) {
            // Dispatches by view id; the four controls share this listener.
            switch (v.getId()) {
                case R.id.btn_add_by_ymm_from_vincode_fragment:
                    mCallback.openSelectVehicleYMMFragment();
                    break;
                case R.id.oss_txv_help_find_vin:
                    mCallback.openFindMyVin();
                    break;
                case R.id.oss_btn_look_up_vin:
                    // The button is enabled only at 17 characters, so the VIN sent to lookup is
                    // always the full field text of that length.
                    mVehicleVIN = mEdtVIN.getText().toString().toUpperCase();
                    getVehicleInfoByVIN(mVehicleVIN);
                    break;
                case R.id.oss_btn_scan_your_vin:
                    // The scanned VIN comes back through onActivityResult under this request code.
                    // It fills the field but does not start a lookup by itself.
                    Intent onOpenScanVinActivity = new Intent(getActivity(), ScanVinActivityNew.class);
                    onOpenScanVinActivity.putExtra("SCAN_MODE", "PRODUCT_MODE");
                    startActivityForResult(onOpenScanVinActivity, SELECT_VEHICLE_USING_SCAN_BARCODE);
                    break;
                default:
                    break;
            }
    }

    /**
     * Builds mVehicleList from the current user's garage in map iteration order, keeping entries
     * with a valid VIN whose display name lacks "Alfa". The selected vehicle is then moved to the
     * front, so garage order A, B, C with C selected becomes C, A, B. The first two entries fill
     * the two slots, and a third reveals the show-all button; with none, the vehicle view and the
     * separator are hidden.
     */
    private void getVinVehicleList(){
        Map<String, VehicleManagerInterface> garages = new LinkedHashMap<>();
        garages = pelvizoApp.getCurrentUser().getGarage();

        Set mapSet = (Set) garages.entrySet();
        Iterator mapIterator = mapSet.iterator();
        mVehicleList = new ArrayList<VehicleManagerInterface>();
        while (mapIterator.hasNext()) {
            Map.Entry<String, VehicleManagerInterface> mapEntry = (Map.Entry<String, VehicleManagerInterface>) mapIterator.next();
            if (mapEntry.getValue().isValidVINVehicle() && !mapEntry.getValue().getYMMDisplayName().contains("Alfa")) {
                mVehicleList.add(mapEntry.getValue());
            }
        }

        // -1 marks that no vehicle in the filtered list is selected, which leaves the order
        // unchanged.
        int currentVehicleIndex = -1;
        for (int i = 0; i < mVehicleList.size(); i++) {
            if (mVehicleList.get(i).isCurrentlySelectedVehicle()) {
                currentVehicleIndex = i;
                break;
            }
        }
        if (currentVehicleIndex != -1) {
            VehicleManagerInterface current = mVehicleList.get(currentVehicleIndex);
            // Removing by int index and reinserting at 0 shifts the earlier entries back by one
            // and keeps their relative order.
            mVehicleList.remove(currentVehicleIndex);
            mVehicleList.add(0, current);
        }

        if (mVehicleList.size() > 0) {
            mVehicleView.setVehicles1Data(mVehicleList.get(0), getActivity());
        } else {
            mVehicleView.showVehicleView(View.GONE);
            mRlOrView.setVisibility(View.GONE);
        }
        if (mVehicleList.size() > 1 && !mVehicleList.get(1).getYMMDisplayName().contains("Alfa")) {
            mVehicleView.setVehicles2Data(mVehicleList.get(1), getActivity());
        } else {
            mVehicleView.hideVehicle2Info(View.GONE);
        }
        // With one or two vehicles, both fit in the slots and no show-all button is made visible
        // here.
        if (mVehicleList.size() > 2) {
            mVehicleView.isShowAllVehicleBtn(View.VISIBLE);
        }

    }

    @Override
    public void onStop() {
       // The VIN lookup passes the same activity as its context, so this cancels the client's
       // requests for it when the fragment stops.
       fcaossClient.cancelAllRequests(this.getContext());
       super.onStop();
    }

    @Override
    public void onVehicle1Click(VehicleManagerInterface vehicleInfo) {
        // Garage vehicles go straight to the contact info screen, with no VIN lookup.
        mCallback.openVehicleContactInfoFragmentFromGarage(vehicleInfo);
    }

    @Override
    public void onVehicle2Click(VehicleManagerInterface vehicleInfo) {
        mCallback.openVehicleContactInfoFragmentFromGarage(vehicleInfo);
    }

    @Override
    public void onShowAllVehicleClick() {
        Intent onOpenSelectGarageVehicleActivity = new Intent(activity, OssSelectVehicleFromGarageActivityNew.class);
        // The key constant comes from OssSelectVehicleFromGarageActivity, but its string equals
        // the key that OssSelectVehicleFromGarageActivityNew reads. The list travels as a
        // Serializable extra, so its vehicles must be serializable as well.
        onOpenSelectGarageVehicleActivity.putExtra(OssSelectVehicleFromGarageActivity.ITEM_VEHICLE_LIST, mVehicleList);
        startActivityForResult(onOpenSelectGarageVehicleActivity, SELECT_VEHICLE_FROM_GARAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without an intent is ignored, whatever its codes.
        if (data == null) {
            return;
        }
        // setText runs the text watcher, which enables lookup only for 17 characters.
        if (requestCode == SELECT_VEHICLE_USING_SCAN_BARCODE && resultCode == 1) {
            mEdtVIN.setText(data.getStringExtra(FETCH_VEHICLE_DATA));
        }
        else if (requestCode == SELECT_VEHICLE_FROM_GARAGE && resultCode == Activity.RESULT_OK) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.openVehicleContactInfoFragmentFromGarage((VehicleManagerInterface) data.getSerializableExtra(SELECT_VEHICLE_FROM_GARAGE_DATA));
                }
            }, 500);
        }
    }

    /**
     * Looks up the vehicle for the given VIN at the favourite dealer and, unless it is an
     * Alfa Romeo, opens the vehicle contact info screen for it.
     * @param VIN - the VIN entered or scanned by the user
     */
    private void getVehicleInfoByVIN(final String VIN) {
        // Needs favDealer from onCreate. Its dealer id and pilot flag go with the VIN to the
        // client, which reports back through the four callbacks below.
        fcaossClient.getVehicleInfoByVIN(
                pelvizoApp.getFCAEnvironment(),
                activity,
                activity.getLoggingTag(),
                favDealer.getOSSDealerId(),
                favDealer.getOssPilotFlag(),
                VIN,
                new FCAAsyncCallback<OSSVehicle, FCAClientException>() {
                    @Override
                    public void start() {
                        // A full-page progress view covers the screen while the request runs;
                        // failure, success and complete each hide it.
                        activity.showFullPageProgress();
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        activity.hideFullPageProgress();
                        // A failed lookup only shows a generic error toast; the VIN stays in the
                        // field, so the user can retry.
                        Toast.makeText(getContext(), getResources().getString(R.string.another_error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void success(OSSVehicle ossVehicle) {
                        activity.hideFullPageProgress();
                        // A vehicle whose make name equals this string, ignoring case, is refused
                        // with the same generic error, in line with the garage list filter.
                        if (ossVehicle.getMake().getName().equalsIgnoreCase("ALFA ROMEO")) {
                            Toast.makeText(getContext(), getResources().getString(R.string.another_error), Toast.LENGTH_LONG).show();
                        } else {
                            // The vehicle is stored on the host before navigating, and VehicleType
                            // is set to 2 on that stored instance. The next screen gets the VIN
                            // from the response, not the typed text.
                            mOssHostInterface.setOssCurrentVehicle(ossVehicle);
                            mOssHostInterface.getOssCurrentVehicle().VehicleType = 2;
                            mCallback.openVehicleContactInfoFragmentFromScan(ossVehicle.getVin());
                        }
                    }

                    @Override
                    public void complete() {
                        activity.hideFullPageProgress();
                    }
                }
        );
    }

}
