/*
 * Builds the company car menu: a vertical list whose rows come from a string array resource, each
 * showing a title and a brand arrow. A tap is routed by row position to one of five Callback
 * methods, which the hosting CompanyCarActivity implements to open the matching page. onAttach
 * rejects any other host. onViewCreated reuses that reference as the callback, as the context for
 * the divider drawable, and as the back handler.
 */
package com.pelvizo.companion.features.more.companycar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.CustomFontTextView;

public class MoreFragmentCompanyCarHome extends PelvizoFragment {
    /**
     * Row positions rather than ids. They must follow the order of more_company_car_menu_items, so
     * reordering that array changes which action each row fires.
     */
    private static final int SCHEDULE_SERVICE = 0;
    private static final int ACCIDENT_DAMAGE_REPORTING = 1;
    private static final int TIRE_REPAIR_INDEX = 2;
    private static final int WINDSHIELD_REPAIR_INDEX = 3;
    private static final int CONTACT_INFO_INDEX = 4;

    private CompanyCarActivity activity;

    /**
     * Null until onViewCreated loads the array. The adapter reads it for both the row count and
     * the titles.
     */
    private String items[];

    private Callback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Casting at attach time makes a wrong host fail as soon as the fragment is attached, with
        // a fixed message.
        try {
            this.activity = (CompanyCarActivity) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by CompanyCarActivity");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "sectionOptions");
        contextData.put("subsection", "subSectionCompanyCar");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);
        return inflater.inflate(R.layout.more_fragment_company_car_home, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.more_fragment_company_car_home_recycler_view);

        // This assignment compiles only because CompanyCarActivity implements Callback. It is
        // refreshed each time the view is created.
        callback = activity;

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SimpleListDecoration(DividerItemDecoration.VERTICAL, ContextCompat
                .getDrawable(activity, R.drawable.more_menu_list_divider)));

        CompanyCarAdapter companyCarAdapter = new CompanyCarAdapter();
        recyclerView.setAdapter(companyCarAdapter);

        // Must be assigned before the list's first layout, because getItemCount reads
        // items.length.
        items = getResources().getStringArray(R.array.more_company_car_menu_items);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_company_car_home_title),
                getString(R.string.more_company_car_home_title_description), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.maint_history_add_edit_back), new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through the activity's own back handling, not through
                // pelvizoFragmentCallback.goBack() as on the sibling pages.
                activity.onBackPressed();
            }
        });
    }

    private class CompanyCarAdapter extends RecyclerView.Adapter<CompanyCarAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            CustomFontTextView title;
            ImageView arrow;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.generic_more_menu_item_name);
                arrow = itemView.findViewById(R.id.generic_more_menu_item_arrow);
                // The arrow drawable is picked once, when the holder is created, from the brand
                // current at that time.
                arrow.setImageDrawable(ContextCompat.getDrawable(activity,
                        BrandUtil.getBrandRightArrowDrawable(PelvizoApp.getInstance().getCurrentBrand())));
            }
        }

        @NonNull
        @Override
        public CompanyCarAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.generic_more_menu_item, parent, false);
            return new ViewHolder(view);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(@NonNull CompanyCarAdapter.ViewHolder holder, final int position) {
            holder.title.setText(items[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (position) {
                        case SCHEDULE_SERVICE:
                            callback.companyCarScheduleServiceClicked();
                            break;
                        case ACCIDENT_DAMAGE_REPORTING:
                            callback.companyCarAccidentReportingClicked();
                            break;
                        case TIRE_REPAIR_INDEX:
                            callback.companyCarTireRepairClicked();
                            break;
                        case WINDSHIELD_REPAIR_INDEX:
                            callback.companyCarWindshieldRepairClicked();
                            break;
                        case CONTACT_INFO_INDEX:
                            callback.companyCarContactInfoClicked();
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows the array length. Entries beyond the fifth show a title but
            // fire no action.
            return items.length;
        }
    }

    /**
     * Implemented by the host activity; each method matches one menu row by index.
     */
    public interface Callback {
        void companyCarScheduleServiceClicked();

        void companyCarAccidentReportingClicked();

        void companyCarTireRepairClicked();

        void companyCarWindshieldRepairClicked();

        void companyCarContactInfoClicked();
    }
}
