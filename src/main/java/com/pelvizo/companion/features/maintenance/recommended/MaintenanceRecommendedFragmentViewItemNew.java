/*
 * Shows a titled maintenance chart as a vertical list built from a flat list of chart entries
 * passed in the fragment arguments. Each entry becomes one row: a header when it has a title,
 * otherwise a task row showing its description. onCreate reads the title and the list, and
 * onViewCreated and the adapter use them. The toolbar, the schedule button, the guest modal and
 * back navigation all work through the Callback at tab index 2 of the host activity.
 */
package com.pelvizo.companion.features.maintenance.recommended;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.tweddleclient.data.MSXIMaintenanceRecommendedChart;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoMaintRecommendedItem;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalGuest;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class MaintenanceRecommendedFragmentViewItemNew extends MainActivityFragment
{
    /**
     * Keys for the parcelable list of MSXIMaintenanceRecommendedChart entries and for the toolbar
     * title string.
     */
    public static final String ARG_MAINTENANCE_RECOMMENDED_CHART_LIST = "arg_maintenance_chart_list_item";
    public static final String ARG_TITLE = "arg_maintenance_chart_title";

    Callback callback;
    RecyclerView list;
    ScheduleItemAdapter adapter;
    PelvizoMaintRecommendedItem recommendedItem;
    LayoutInflater inflater;
    boolean chartOnly;
    CallToActionButton scheduleButton;
    /**
     * Backs the adapter, one entry per row, in list order.
     */
    ArrayList<MSXIMaintenanceRecommendedChart> mMaintenanceRecommendedCharts;
    String mTitle;

    private static final int OSS_CONTINUE_AS_GUEST = 22020;

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        this.callback.scheduleViewItemOnBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the chart list is absent, an empty list and an empty title are set before leaving
        // through the callback. A view built afterwards then has values to read, and the adapter
        // reports zero rows.
        if (getArguments() == null || !getArguments().containsKey(ARG_MAINTENANCE_RECOMMENDED_CHART_LIST)) {
            log("Missing arguments with history item");
            this.mMaintenanceRecommendedCharts = new ArrayList<>();
            this.mTitle = "";
            // Fetched here because onViewCreated, which normally sets the callback, has not run
            // yet.
            this.callback = (Callback) activity.getTabs().get(2);
            this.callback.scheduleViewItemOnBack(false);
        }
        else {
            this.mMaintenanceRecommendedCharts = getArguments().getParcelableArrayList(ARG_MAINTENANCE_RECOMMENDED_CHART_LIST);
            this.mTitle = getArguments().getString(ARG_TITLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_maintenance_recommended_view_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tab at index 2 must implement Callback, or this cast throws ClassCastException.
        this.callback = (Callback) activity.getTabs().get(2);
        this.inflater = LayoutInflater.from(getActivity());

        RelativeLayout scheduleButtonHolder = view.findViewById(R.id.scheduleButtonHolder);
        this.scheduleButton = view.findViewById(R.id.maintenanceRecommendedItemScheduleButton);

        // For brand 2 the button is hidden and gets no listener. For other brands, signed-in users
        // go straight to dealer selection and guest users first see the modal.
        if (PelvizoApp.getInstance().getCurrentBrand() == 2) {
            this.scheduleButton.setVisibility(View.GONE);
        }else {
            this.scheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!PelvizoApp.getInstance().getCurrentUser().isGuestUser()) {
                        NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
                    } else {
                        Intent intent = new Intent(getContext(), OSSActivityModalGuest.class);
                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult with OSS_CONTINUE_AS_GUEST.
                        startActivityForResult(intent, OSS_CONTINUE_AS_GUEST);
                    }
                }
            });
        }

        scheduleButtonHolder.setVisibility(this.chartOnly ? View.GONE : View.VISIBLE);

        // The accessibility text is the title followed by a header description string.
        pelvizoFragmentCallback.setToolbarTitle(this.mTitle, this.mTitle + getString(R.string.accessibility_description_header_item), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false,null, null, null);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.button_back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.scheduleViewItemOnBack(false);
            }
        });

        this.list = view.findViewById(R.id.maintenanceRecommendedItemList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        this.list.setLayoutManager(layoutManager);

        // The adapter lives as long as the fragment and is attached to each newly created
        // RecyclerView.
        if (this.adapter == null)
            this.adapter = new ScheduleItemAdapter();

        this.list.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A sign-out result with RESULT_OK signs the user out to the landing screen, and a
        // continue-as-guest result with RESULT_CANCELED opens dealer selection.
        if(requestCode == OSS_CONTINUE_AS_GUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if(data.getStringExtra(OSSActivityModalGuest.GUEST_RESULT_KEY)
                        .equals(OSSActivityModalGuest.SIGN_OUT_RESULT)) {
                    NavigationUtil.signOutToLanding(activity);
                }
            }

            if(resultCode == Activity.RESULT_CANCELED) {
                if(data != null && data.getStringExtra(OSSActivityModalGuest.GUEST_RESULT_KEY)
                        .equals(OSSActivityModalGuest.CONTINUE_AS_GUEST_RESULT)) {
                    // Navigation is posted 50 ms later on a Handler for the current thread,
                    // instead of running inside the result callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
                        }
                    }, 50);
                }
            }
        }

    }

    /**
     * Positions map one-to-one onto mMaintenanceRecommendedCharts. For example, entries with title
     * "Oil", then descriptions "Change oil" and "Check filter", give one header row followed by
     * two task rows.
     */
    private class ScheduleItemAdapter extends RecyclerView.Adapter<ScheduleItemAdapter.ViewHolder>
    {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(getContext());

            if(viewType == INTRO_ITEM)
            {
                if (chartOnly)
                    return new ViewHolder(view);
                else
                    view = inflater.inflate(R.layout.maintenance_recommended_intro_item, parent, false);
            }
            else if(viewType == HEADER_ITEM)
            {
                view = inflater.inflate(R.layout.maintenance_recommended_header_item, parent, false);
            }
            else if(viewType == WARNING_ITEM)
            {
                view = inflater.inflate(R.layout.warning_notification_item, parent, false);
            }
            else
            {
                // Type 0 rows use the task layout, which contains taskText and footnote.
                view = inflater.inflate(R.layout.maintenance_recommended_task_item, parent, false);
            }

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            if(getItemViewType(position) == HEADER_ITEM)
            {
                // Header rows show the entry's title; the header layout contains headerText.
                holder.headerText.setText(mMaintenanceRecommendedCharts.get(position).getTitle());
            }
            else
            {
                holder.taskText.setText(mMaintenanceRecommendedCharts.get(position).getDescription());
                // The footnote is hidden on every task row, because chart entries are shown
                // without one.
                holder.footnote.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // An empty list gives an empty screen with no intro row.
            return mMaintenanceRecommendedCharts.size();
        }

        @Override
        public int getItemViewType(int position) {

            // Any non-null title, even an empty one, makes the row a header. Otherwise the default
            // type 0 selects a task row.
            if(mMaintenanceRecommendedCharts.get(position).getTitle() != null){
                return HEADER_ITEM;
            }

            return super.getItemViewType(position);
        }

        /**
         * No margins are captured, since binding here never changes layout params.
         */
        class ViewHolder extends RecyclerView.ViewHolder
        {
            CustomFontTextView headerText;
            CustomFontTextView taskText;
            CustomFontTextView footnote;

            ViewHolder(View itemView) {
                super(itemView);

                this.headerText = itemView.findViewById(R.id.maintenanceRecommendedHeaderText);
                this.taskText = itemView.findViewById(R.id.maintenanceRecommendedTaskText);
                this.footnote = itemView.findViewById(R.id.maintenanceRecommendedTaskFootnote);
            }
        }

        /**
         * Non-zero, so they cannot collide with the default type 0 used for task rows.
         */
        public static final int INTRO_ITEM = 1;
        public static final int HEADER_ITEM = 2;
        public static final int WARNING_ITEM = 4;
    }

    /**
     * Implemented by the tab at index 2. toRefresh is true after a vehicle change, and false from
     * the back button or when arguments are missing.
     */
    public interface Callback
    {
        void scheduleViewItemOnBack(boolean toRefresh);
    }

}
