/*
 * Shows the warranty coverages of a WarrantyResponse passed in as a Serializable argument, along
 * with a button for the full warranty PDF. onCreate reads the response, the PDF URL and the file
 * name from the arguments. onViewCreated counts the coverages that have an original coverage
 * value. If there is more than one, it shows basic and powertrain CollapsableViews chosen by
 * coverage code; otherwise it shows a single layout filled from the first such coverage. The PDF
 * button asks for storage permissions. showWarrantyPDF, from MainActivity.WarrantyPDFListener,
 * hands the stored name and URL to Util.downloadAndOpenPDF. Back navigation goes through Callback,
 * the object at index 1 of the activity's tabs.
 */
package com.pelvizo.companion.features.dashboard;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdaren.fcaclient.data.vadb.WarrantyCoverage;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CollapsableView;
import com.pelvizo.companion.views.CustomFontTextView;

import java.io.File;

/**
 * Loads the logged in vehicle warranties list results
 */
public class DashboardFragmentWarrantyInfo extends MainActivityFragment implements MainActivity.WarrantyPDFListener,
        CollapsableView.AnimatingCallback {

    /**
     * Keys filled by DashboardTab.onClickWarrantyInfo. The info key holds a Serializable
     * WarrantyResponse; the other two hold Strings that may be null.
     */
    public static final String ARG_WARRANTY_INFO = "arg_warranty_info";
    public static final String ARG_WARRANTY_FILENAME = "arg_warranty_filename";
    public static final String ARG_WARRANTY_URL = "arg_warranty_url";

    /**
     * Codes are compared with equals, so matching is exact and case-sensitive. Coverages with any
     * other code are left out of the multiple view.
     */
    private static final String BASIC_COVERAGE_CODE = "BAS";
    private static final String POWERTRAIN_COVERAGE_CODE = "POW";

    /**
     * Request code passed to PermissionsManager.getPermission to identify the storage request made
     * by the PDF button.
     */
    public static final int STORAGE_PERMISSIONS_REQUEST = 3;

    /**
     * Created in onCreate and used only for the rows added to the multiple-warranty sections.
     */
    private LayoutInflater itemInflater;
    private ScrollView scrollView;

    /**
     * Set only from the arguments in onCreate. The layout choice and every populate method read
     * it.
     */
    private WarrantyResponse warrantyInfo;

    /**
     * When the URL is null or empty, canViewFullWarranty falls back to checking for a file with
     * warrantyFileName on storage.
     */
    private String warrantyURL;
    private String warrantyFileName;

    private Callback callback;

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // A change of current vehicle leaves this page with false, the non-toolbar back path.
        callback.onWarrantyInfoGoBack(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three fields stay null.
        if (getArguments() != null) {
            warrantyFileName = getArguments().getString(ARG_WARRANTY_FILENAME);
            warrantyURL = getArguments().getString(ARG_WARRANTY_URL);
            warrantyInfo = (WarrantyResponse) getArguments().getSerializable(ARG_WARRANTY_INFO);
        }

        itemInflater = LayoutInflater.from(getContext());
    }

    @Override
    public void viewAnimating(CollapsableView view, int deltaY) {
        if (!view.isClosed()) {
            scrollView.smoothScrollTo(0, view.getTop());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_fragment_warranty_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Same lookup as the vehicle specs page: the object at index 1 of the activity's tabs,
        // cast to this fragment's Callback.
        callback = (Callback) activity.getTabs().get(1);

        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.generic_back_arrow), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onWarrantyInfoGoBack(true);
            }
        });

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.vehicle_warranty_title_line_1),
                getString(R.string.vehicle_warranty_title_line_2), true);

        scrollView = (ScrollView) view.findViewById(R.id.dashboard_warranty_scroll_view);
        LinearLayout singleLayout = (LinearLayout) view.findViewById(R.id.dashboard_warranty_fragment_single_layout);
        LinearLayout multipleLayout = (LinearLayout) view.findViewById(R.id.dashboard_warranty_fragment_multiple_layout);

        // For example, coverages BAS and POW that both have an original value give a count of 2,
        // so the multiple view is used. If POW has a null original value, the count is 1 and the
        // single view shows BAS.
        if (haveMultipleWarranties()) {
            // Multiple warranty view
            singleLayout.setVisibility(View.GONE);
            multipleLayout.setVisibility(View.VISIBLE);
            populateMultipleWarrantyView(view);
        } else {
            // Single warranty view
            multipleLayout.setVisibility(View.GONE);
            singleLayout.setVisibility(View.VISIBLE);
            // This is null when no coverage has an original value. The single layout is then left
            // with whatever the layout file puts in it.
            WarrantyCoverage warrantyCoverage = getFirstValidWarranty();
            if (warrantyCoverage != null) {
                populateSingleWarrantyView(view, warrantyCoverage);
            }
        }

        CallToActionButton warrantySeePdfButton = (CallToActionButton) view.findViewById(R.id.dashboard_warranty_see_pdf_button);
        warrantySeePdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask for storage permissions, it's needed to store the PDF
                PermissionsManager.getPermission(activity, STORAGE_PERMISSIONS_REQUEST, R.string.generic_permission_title,
                        R.string.warranty_permission_description, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE});
            }
        });
        // The button is hidden unless there is a URL or an already stored file, so the permission
        // request can only be started when one of them exists.
        warrantySeePdfButton.setVisibility(canViewFullWarranty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A non-empty URL is enough. Otherwise, the PDF counts as viewable only if a file with the
     * given name already exists under the public Pictures directory. For example, "w.pdf" is
     * looked up at ".../Pictures/PELVIZO/w.pdf".
     */
    private boolean canViewFullWarranty() {
        if (warrantyURL != null && !TextUtils.isEmpty(warrantyURL)) {
            return true;
        } else {
            String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/";
            String path = PATH + warrantyFileName;
            File file = new File(path);
            // Only the file's presence is checked; the file is not opened here.
            return file.exists();
        }
    }

    /**
     * The animation callback is set on both sections even when one of them is hidden below.
     */
    private void populateMultipleWarrantyView(View view) {
        CollapsableView basicCollapsableView = (CollapsableView) view.findViewById(R.id.dashboard_warranty_basic_collapsable);
        basicCollapsableView.setCallback(this);
        CollapsableView powertrainCollapsableView = (CollapsableView) view.findViewById(R.id.dashboard_warranty_powertrain_collapsable);
        powertrainCollapsableView.setCallback(this);

        WarrantyCoverage basicCoverage = null;
        WarrantyCoverage powertrainCoverage = null;

        if (warrantyInfo != null) {
            // Each matching coverage replaces the previous one, so if a code appears twice the
            // last one in list order is shown. This loop does not check the original value, unlike
            // the count that chose this view.
            for (WarrantyCoverage coverage : warrantyInfo.getCoverages()) {
                if (coverage.getCoverageCode().equals(BASIC_COVERAGE_CODE)) {
                    basicCoverage = coverage;
                } else if (coverage.getCoverageCode().equals(POWERTRAIN_COVERAGE_CODE)) {
                    powertrainCoverage = coverage;
                }
            }
        }

        // A section without a matching coverage is hidden entirely instead of showing an empty
        // section.
        basicCollapsableView.setVisibility(basicCoverage == null ? View.GONE : View.VISIBLE);
        powertrainCollapsableView.setVisibility(powertrainCoverage == null ? View.GONE : View.VISIBLE);

        PelvizoApp app = PelvizoApp.getInstance();
        if (basicCoverage != null) {
            // The section title is the upper-cased coverage type. The row inside repeats the type
            // in its original case.
            basicCollapsableView.setTitle(basicCoverage.getTypeOfCoverage().toUpperCase());
            basicCollapsableView.setBrand(app.getCurrentBrand());
            LinearLayout item = (LinearLayout) itemInflater.inflate(R.layout.dashboard_list_item_warranty_fields, null);
            // The row is added before its fields are filled, which works because
            // setChildCoverageFields only looks up views inside the row.
            basicCollapsableView.addView(item);
            setChildCoverageFields(basicCoverage, item);
        }
        if (powertrainCoverage != null) {
            powertrainCollapsableView.setTitle(powertrainCoverage.getTypeOfCoverage().toUpperCase());
            powertrainCollapsableView.setBrand(app.getCurrentBrand());
            LinearLayout item = (LinearLayout) itemInflater.inflate(R.layout.dashboard_list_item_warranty_fields, null);
            powertrainCollapsableView.addView(item);
            setChildCoverageFields(powertrainCoverage, item);
        }
    }

    /**
     * Fills the five text fields of one inflated row. The VIN comes from the whole response, so
     * both sections show the same VIN.
     */
    private void setChildCoverageFields(WarrantyCoverage coverage, View item) {
        ((CustomFontTextView) item.findViewById(R.id.dashboard_warranty_item_title)).setText(coverage.getTypeOfCoverage());
        ((CustomFontTextView) item.findViewById(R.id.dashboard_warranty_item_original)).setText(coverage.getOriginalCoverage());
        ((CustomFontTextView) item.findViewById(R.id.dashboard_warranty_item_vin)).setText(warrantyInfo.getVin());
        ((CustomFontTextView) item.findViewById(R.id.dashboard_warranty_item_expires)).setText(coverage.getExpiration());
        ((CustomFontTextView) item.findViewById(R.id.dashboard_warranty_item_remaining)).setText(coverage.getRemaining());
    }

    /**
     * Uses the same view IDs but looks them up from the fragment root, which reaches the fields of
     * the single layout.
     */
    private void populateSingleWarrantyView(View view, WarrantyCoverage warrantyCoverage) {
        ((CustomFontTextView) view.findViewById(R.id.dashboard_warranty_item_title)).setText(warrantyCoverage.getTypeOfCoverage());
        ((CustomFontTextView) view.findViewById(R.id.dashboard_warranty_item_original)).setText(warrantyCoverage.getOriginalCoverage());
        ((CustomFontTextView) view.findViewById(R.id.dashboard_warranty_item_vin)).setText(warrantyInfo.getVin());
        ((CustomFontTextView) view.findViewById(R.id.dashboard_warranty_item_expires)).setText(warrantyCoverage.getExpiration());
        ((CustomFontTextView) view.findViewById(R.id.dashboard_warranty_item_remaining)).setText(warrantyCoverage.getRemaining());
    }

    /**
     * Returns the first coverage, in list order, whose original coverage value is non-null, or
     * null if there is none.
     */
    private WarrantyCoverage getFirstValidWarranty() {
        WarrantyCoverage warrantyCoverage = null;
        for (WarrantyCoverage coverage : warrantyInfo.getCoverages()) {
            if (coverage.getOriginalCoverage() != null) {
                warrantyCoverage = coverage;
                break;
            }
        }
        return warrantyCoverage;
    }

    /**
     * Counts the coverages with a non-null original value; any count above one chooses the
     * multiple layout.
     */
    private boolean haveMultipleWarranties() {
        int nonNullWarrantyEntries = 0;
        for (WarrantyCoverage coverage : warrantyInfo.getCoverages()) {
            if (coverage.getOriginalCoverage() != null) {
                nonNullWarrantyEntries++;
            }
        }
        return nonNullWarrantyEntries > 1;
    }

    @Override
    public void showWarrantyPDF() {
        // Uses the name and URL stored in onCreate. The surrounding permission flow lives with the
        // activity and PermissionsManager.
        Util.downloadAndOpenPDF(activity, warrantyFileName, warrantyURL);
    }

    /**
     * returnFromToolbar is true only when the toolbar back button triggers the exit.
     */
    public interface Callback {
        void onWarrantyInfoGoBack(boolean returnFromToolbar);
    }
}
