/*
 * Shows one recommended maintenance item as a vertical list: an intro row, then the item's tasks,
 * then its ancillary tasks, with some rows drawn as section headers. onCreate reads the item and a
 * chart-only flag from the fragment arguments. onViewCreated then sets up the toolbar, the
 * schedule-service button and the list, and the adapter reads the item through the outer
 * fragment's fields. Leaving the screen goes through the Callback at tab index 2 of the host
 * activity, which is told whether to refresh. Guest users who press the schedule button see a
 * modal, and its result, handled in onActivityResult, either signs them out or continues to dealer
 * selection.
 */
package com.pelvizo.companion.features.maintenance.recommended;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.tweddleclient.data.TweddleMaintSchedule;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoMaintRecommendedItem;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalGuest;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class MaintenanceRecommendedFragmentViewItem extends MainActivityFragment
{
    /**
     * Argument keys read in onCreate: ARG_SCHEDULE_ITEM holds a parcelable
     * PelvizoMaintRecommendedItem and ARG_CHART_ONLY a boolean.
     */
    public static final String ARG_SCHEDULE_ITEM = "arg_maintenance_schedule_view_item_schedule_item";
    public static final String ARG_CHART_ONLY = "arg_maintenance_schedule_view_item_chart_only";

    /**
     * Set in onViewCreated from tab index 2 of the host activity, and also in onCreate when
     * arguments are missing, because that path must leave the screen before any view exists.
     */
    Callback callback;
    RecyclerView list;
    ScheduleItemAdapter adapter;
    PelvizoMaintRecommendedItem recommendedItem;
    /**
     * Kept for the adapter, which inflates every row layout with it.
     */
    LayoutInflater inflater;
    /**
     * When true, the schedule button holder is hidden, the intro row becomes an empty view, and a
     * header right after it loses its left, top and right margins.
     */
    boolean chartOnly;
    CallToActionButton scheduleButton;

    /**
     * Request code that onActivityResult matches against the guest modal's result.
     */
    private static final int OSS_CONTINUE_AS_GUEST = 22020;

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // A vehicle change leaves this screen with toRefresh true, unlike the back button, which
        // passes false.
        this.callback.scheduleViewItemOnBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the item there is nothing to bind, so the callback is fetched here, ahead of
        // onViewCreated, and asked to go back at once.
        if (getArguments() == null || !getArguments().containsKey(ARG_SCHEDULE_ITEM)) {
            log("Missing arguments with history item");
            this.callback = (Callback) activity.getTabs().get(2);
            this.callback.scheduleViewItemOnBack(false);
        }
        else {
            this.recommendedItem = getArguments().getParcelable(ARG_SCHEDULE_ITEM);
            // Bundle.getBoolean returns false for a missing key, so chartOnly defaults to false.
            this.chartOnly = getArguments().getBoolean(ARG_CHART_ONLY);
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

        // The second argument is the accessibility text: the title followed by a header
        // description string.
        pelvizoFragmentCallback.setToolbarTitle(
                this.recommendedItem.getItemTitle(),
                this.recommendedItem.getItemTitle() + getString(R.string.accessibility_description_header_item),
                true);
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
        // RecyclerView, so its rows are rebound from the same item.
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
     * Row positions: 0 is the intro row, 1 to tasksCount map to getItemTasks() at position minus
     * 1, and later positions map to getItemAncillaryTasks() at position minus 1 minus tasksCount.
     * For 3 tasks and 2 ancillary tasks there are 6 rows, and positions 4 and 5 read ancillary
     * indices 0 and 1.
     */
    private class ScheduleItemAdapter extends RecyclerView.Adapter<ScheduleItemAdapter.ViewHolder>
    {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // In chart-only mode the intro row is this bare View, so its holder's text views are
            // all null. onBindViewHolder returns for intro rows before touching them.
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
                // Type 0, which the default getItemViewType returns, lands here as a task row.
                view = inflater.inflate(R.layout.maintenance_recommended_task_item, parent, false);
            }

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            if (viewType == INTRO_ITEM)
                return;

            // Rows are not bound while the fragment is not attached.
            if (!isAdded()) {
                return;
            }

            int positionOffset =  1 /* for intro item */;
            int tasksCount = recommendedItem.getItemTasks().size();

            //maintenance task item
            TweddleMaintSchedule.MaintenanceTask task;
            if(position < positionOffset + tasksCount)
            {
                task = recommendedItem.getItemTasks().get(position - positionOffset);
            }
            //ancillary item
            else
            {
                task = recommendedItem.getItemAncillaryTasks().get(position - (positionOffset + tasksCount));
            }

            //Header Item
            if(getItemViewType(position) == HEADER_ITEM)
            {
                holder.headerText.setText(task.getDescription());

                int prevItemIndex = position - 1;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.headerText.getLayoutParams();
                // Only position 1 can follow the intro row. In chart-only mode that header drops
                // its left, top and right margins because the intro is an empty view. Other
                // headers get back the margins captured from the inflated layout, since a recycled
                // holder may still carry the zeroed ones. The bottom margin is left unchanged.
                if (prevItemIndex >= 0 && getItemViewType(prevItemIndex) == INTRO_ITEM && chartOnly) {
                    params.setMargins(0, 0, 0, params.bottomMargin);
                } else {
                    params.setMargins(holder.headerLeftMargin, holder.headerTopMargin, holder.headerRightMargin, params.bottomMargin);
                }
            }
            //Task item
            else
            {
                holder.taskText.setText(task.getDescription());

                //set footnote, or hide it
                if(TextUtils.isEmpty(task.getFootnote()))
                {
                    holder.footnote.setVisibility(View.GONE);
                }
                else
                {
                    holder.footnote.setVisibility(View.VISIBLE);
                    holder.footnote.setText(task.getFootnote());
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts one intro row plus every task and ancillary task, and a null ancillary list
            // counts as zero. getItemTasks() is read without a null check, so it must be non-null.
            return 1 +
                    recommendedItem.getItemTasks().size() +
                    (recommendedItem.getItemAncillaryTasks() == null ? 0 : recommendedItem.getItemAncillaryTasks().size());
        }

        @Override
        public int getItemViewType(int position) {

            if (position == 0) {
                return INTRO_ITEM;
            }

            int positionOffset = 1;

            // Header item
            int index = position - positionOffset;
            // Within the task range, a task whose getBoundaryIndices() is null is a header, and
            // any other task falls through.
            if (index >= 0 && index < recommendedItem.getItemTasks().size()) {
                TweddleMaintSchedule.MaintenanceTask task = recommendedItem.getItemTasks().get(index);

                // Tasks without boundary indices are headers
                if (task.getBoundaryIndices() == null)
                    return HEADER_ITEM;
            }

            // Ancillary header item
            if (recommendedItem.getItemAncillaryTasks() != null) {
                // The first ancillary row, right after the intro and all tasks, is the ancillary
                // section header; with 3 tasks that is position 4. An empty ancillary list adds no
                // rows, so no position reaches this index.
                int ancillaryHeaderITem = recommendedItem.getItemTasks().size() + /*for the intro item*/ 1;
                int ancillaryIndex = position - ancillaryHeaderITem;

                if (ancillaryIndex == 0)
                    return HEADER_ITEM;
            }

            // The default type 0 marks a plain task row.
            return super.getItemViewType(position);
        }

        /**
         * Holds the text views that the inflated layout contains; the rest stay null.
         */
        class ViewHolder extends RecyclerView.ViewHolder
        {
            CustomFontTextView headerText;
            CustomFontTextView taskText;
            CustomFontTextView footnote;
            int headerLeftMargin;
            int headerTopMargin;
            int headerRightMargin;

            ViewHolder(View itemView) {
                super(itemView);

                this.headerText = itemView.findViewById(R.id.maintenanceRecommendedHeaderText);
                this.taskText = itemView.findViewById(R.id.maintenanceRecommendedTaskText);
                this.footnote = itemView.findViewById(R.id.maintenanceRecommendedTaskFootnote);

                // Only header layouts contain headerText. Its margins are captured once here so
                // onBindViewHolder can restore them after zeroing. The cast requires headerText's
                // parent to be a LinearLayout.
                if (this.headerText != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.headerText.getLayoutParams();
                    this.headerLeftMargin = params.leftMargin;
                    this.headerTopMargin = params.topMargin;
                    this.headerRightMargin = params.rightMargin;
                }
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
     * Implemented by the tab at index 2. scheduleViewItemOnBack gets true after a vehicle change,
     * and false from the back button or when arguments are missing.
     */
    public static interface Callback
    {
        void scheduleViewItemOnBack(boolean toRefresh);
        void onClickScheduleServiceFromRecommendedViewItem();
    }

}
