/*
 * Builds an expandable list of up to three groups (repairs, factory required, dealer recommended),
 * showing a group only when its list is non-empty. Each list has a parallel boolean check-mark
 * array. The constructor seeds the marks from the selected IDs and assigns each group a position.
 * Every later lookup maps a group position back to a service type through
 * getServiceTypeForGroupPosition, then indexes the matching list or array. Tapping a child's
 * checkbox flips its mark, reports all three arrays to the callback, and calls
 * notifyDataSetChanged so the group headers recount their selected items.
 */
package com.pelvizo.companion.viewmanagement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.more.dealer.oss.OSSActivityServices;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ServiceAndRepairsExpandableListAdapter extends BaseExpandableListAdapter {
    private List<OSSService.Repair> repairList;
    private List<OSSService.DealerRecommended> dealerRecommendedList;
    private List<OSSService.FactoryRequired> factoryRequiredList;
    private OSSVehicle currentVehicle;

    /**
     * Each array is sized once, from its list at construction, and indexed by child position, so
     * entry i holds the mark for item i of the matching list.
     */
    private boolean[] repairCheckMarks;
    private boolean[] dealerCheckMarks;
    private boolean[] factoryCheckMarks;

    private Context context;
    private OSSActivityServices.CheckMarkCallback callback;

    /**
     * Group positions per service type, where -1 means that group is not shown. Present groups
     * take consecutive positions in the fixed order repairs, factory, dealer.
     */
    int repairsGroupPos;
    int factoryGroupPos;
    int dealerGroupPos;

    public ServiceAndRepairsExpandableListAdapter(Context context, OSSVehicle currentVehicle,
                                                  List repairList, List factoryRequiredList, List dealerRecommendedList, HashSet<String> selectedServiceNames,
                                                  OSSActivityServices.CheckMarkCallback callback) {
        this.callback = callback;
        this.context = context;
        this.repairList = repairList;
        this.factoryRequiredList = factoryRequiredList;
        this.dealerRecommendedList = dealerRecommendedList;
        this.currentVehicle = currentVehicle;

        // A null list is replaced by an empty list and a zero-length array, so later size() calls
        // and loops never dereference null.
        if (repairList != null) {
            repairCheckMarks = new boolean[repairList.size()];
        }
        else {
            this.repairList = new ArrayList<>();
            repairCheckMarks = new boolean[0];
        }

        if (factoryRequiredList != null) {
            factoryCheckMarks = new boolean[factoryRequiredList.size()];
        }
        else {
            this.factoryRequiredList = new ArrayList<>();
            factoryCheckMarks = new boolean[0];
        }

        if (dealerRecommendedList != null) {
            dealerCheckMarks = new boolean[dealerRecommendedList.size()];
        }
        else {
            this.dealerRecommendedList = new ArrayList<>();
            dealerCheckMarks = new boolean[0];
        }

        // Must run after all three arrays are sized and the null lists replaced, because it
        // indexes every list. It also calls the callback at once, so callback and
        // selectedServiceNames must be non-null here.
        setCheckMarksToDefault(selectedServiceNames);

        repairsGroupPos = -1;
        factoryGroupPos = -1;
        dealerGroupPos = -1;

        // These checks read the constructor parameters, not the fields; the null tests cover lists
        // that were replaced. Example: repairs empty, factory with 2 items and dealer with 3 gives
        // repairs -1, factory 0, dealer 1, and getGroupCount returns 2.
        if (repairList != null && !repairList.isEmpty()) {
            repairsGroupPos = 0;
        }
        if (factoryRequiredList != null && !factoryRequiredList.isEmpty()) {
            if (repairsGroupPos == 0) {
                factoryGroupPos = 1;
            }
            else {
                factoryGroupPos = 0;
            }
        }
        // The dealer group takes the next free position: 2 when both earlier groups exist, 1 when
        // only one exists, 0 when neither does.
        if (dealerRecommendedList != null && !dealerRecommendedList.isEmpty()) {
            if (repairsGroupPos == 0) {
                if (factoryGroupPos == 1) {
                    dealerGroupPos = 2;
                }
                else {
                    dealerGroupPos = 1;
                }
            }
            else {
                if (factoryGroupPos == 0) {
                    dealerGroupPos = 1;
                }
                else {
                    dealerGroupPos = 0;
                }
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    // Service types: 0 = repairs, 1 = factory required, 2 = dealer recommended, -1 = none.
    int getServiceTypeForGroupPosition(int groupPosition) {
        // Positions the list passes run from 0 to getGroupCount() - 1, so an absent group's -1
        // never matches. A position held by no group yields -1.
        if (groupPosition == repairsGroupPos) {
            return 0;
        }
        else if (groupPosition == factoryGroupPos) {
            return 1;
        }
        else if (groupPosition == dealerGroupPos) {
            return 2;
        }
        return -1;
    }

    public boolean[] getRepairCheckMarks() {
        // Returns a copy, so callers cannot change the adapter's marks through the returned array.
        return repairCheckMarks != null ? Arrays.copyOf(repairCheckMarks, repairCheckMarks.length) : null;
    }

    public boolean[] getFactoryCheckMarks() {
        return factoryCheckMarks != null ? Arrays.copyOf(factoryCheckMarks, factoryCheckMarks.length) : null;
    }

    public boolean[] getDealerCheckMarks() {
        return dealerCheckMarks != null ? Arrays.copyOf(dealerCheckMarks, dealerCheckMarks.length) : null;
    }

    /**
     * Marks item i as checked when its getId() value is in the set, applying the same rule to each
     * list. It then reports the starting totals so the callback begins with the initial state.
     */
    private void setCheckMarksToDefault(HashSet<String> selectedServiceNames){
        for(int i = 0; i < repairCheckMarks.length; i++){
            repairCheckMarks[i] = selectedServiceNames.contains(repairList.get(i).getId());
        }

        for(int i = 0; i < factoryCheckMarks.length; i++){
            factoryCheckMarks[i] = selectedServiceNames.contains(factoryRequiredList.get(i).getId());
        }

        for(int i = 0; i < dealerCheckMarks.length; i++){
            dealerCheckMarks[i] = selectedServiceNames.contains(dealerRecommendedList.get(i).getId());
        }

        callback.checkMarkTotals(repairCheckMarks, factoryCheckMarks, dealerCheckMarks);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position stands in as the ID. Because hasStableIds returns false, these IDs are not
        // relied on to track items across data changes.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ParentViewHolder holder;

        // Inflates and caches the row's views only for a new row. The brand tint is applied only
        // then, and a recycled row keeps it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_services_repairs_parent, null);
            holder = new ParentViewHolder();
            holder.header = (CustomFontTextView) convertView.findViewById(R.id.services_repairs_parent_header);
            holder.body = (CustomFontTextView) convertView.findViewById(R.id.services_repairs_parent_body);
            holder.indicator = (ImageView) convertView.findViewById(R.id.parent_row_indicator);
            holder.divider = convertView.findViewById(R.id.dialog_repairs_parent_divider);
            holder.indicator.setColorFilter(ContextCompat.getColor(context, BrandUtil.getBrandColorMain(PelvizoApp.getInstance().getCurrentBrand())));
            convertView.setTag(holder);
        } else {
            holder = (ParentViewHolder) convertView.getTag();
        }

        // The header text and selected count follow the service type. For example, factory marks
        // {true, false, true} display "2 Items Selected".
        String body = "";
        int headerRes = 0;

        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            headerRes = R.string.services_header_repairs;

            body = getItemsCount(repairCheckMarks) + " Items Selected";

        }

        else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            headerRes = R.string.services_header_factory;

            body = getItemsCount(factoryCheckMarks) + " Items Selected";

        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            headerRes = R.string.services_header_dealer;

            body = getItemsCount(dealerCheckMarks) + " Items Selected";
        }

        // When expanded, the arrow is flipped 180 degrees and the divider hidden. Collapsing
        // restores both.
        if (isExpanded) {
            holder.indicator.setRotation(180);
            holder.divider.setVisibility(View.INVISIBLE);
        }
        else {
            holder.divider.setVisibility(View.VISIBLE);
            holder.indicator.setRotation(0);
        }

        holder.header.setText(headerRes);
        holder.body.setText(body);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_services_repairs_child, null);
            holder = new ChildViewHolder();
            holder.checkBox = (ImageView) convertView.findViewById(R.id.child_repairs_checkbox);
            holder.bodyText = (CustomFontTextView) convertView.findViewById(R.id.child_repairs_body);
            holder.priceText = (CustomFontTextView) convertView.findViewById(R.id.child_repairs_price);
            holder.divider = convertView.findViewById(R.id.dialog_repairs_child_divider);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        final ChildViewHolder viewHolder = holder;

        // The listener is re-attached on every bind because rows are recycled. It captures this
        // bind's positions, so a tap updates the item currently shown, sets the icon directly, and
        // then redraws so the group header count changes too.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChecked(groupPosition, childPosition)) {
                    updateCheckmarks(groupPosition, childPosition, false);
                    viewHolder.checkBox.setImageDrawable(null);
                }
                else {
                    updateCheckmarks(groupPosition, childPosition, true);
                    viewHolder.checkBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.maint_history_category_check_mark));
                }

                notifyDataSetChanged();

            }
        });

        // The icon is reset from the stored mark on every bind, since a recycled row may still
        // show the previous item's state.
        if (isChecked(groupPosition, childPosition)) {
            holder.checkBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.maint_history_category_check_mark));
        }
        else {
            holder.checkBox.setImageDrawable(null);
        }

        holder.bodyText.setText(getBodyText(groupPosition, childPosition));
        // Company cars always show a price of 0. Otherwise the item's float price is formatted as
        // currency, e.g. 12.5 becomes "$12.50" in a US default locale.
        holder.priceText.setText(formatNumber((currentVehicle.isCompanyCar) ? 0 : getPrice(groupPosition, childPosition)));

        // Only the last child of a group shows its divider, marking the group's end.
        if (isLastChild(groupPosition, childPosition)) {
            holder.divider.setVisibility(View.VISIBLE);
        }
        else {
            holder.divider.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Sizes come straight from the lists; a position with no group has no children.
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            return repairList.size();
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            return factoryRequiredList.size();
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            return dealerRecommendedList.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the whole list behind the group, or null for a position with no group.
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            return repairList;
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            return factoryRequiredList;
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            return dealerRecommendedList;
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        // Counts non-empty lists using the same emptiness test as the constructor, so the count
        // matches the positions assigned there.
        int count = 0;

        if (repairList != null && !repairList.isEmpty()) {
            count += 1;
        }
        if (factoryRequiredList != null && !factoryRequiredList.isEmpty()) {
            count += 1;
        }
        if (dealerRecommendedList != null && !dealerRecommendedList.isEmpty()) {
            count += 1;
        }

        return count;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            return repairList.get(childPosition);
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            return factoryRequiredList.get(childPosition);
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            return dealerRecommendedList.get(childPosition);
        }
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * childPosition must lie within the group's array, or an ArrayIndexOutOfBoundsException is
     * thrown. The callback receives the adapter's own arrays, not copies as the getters return.
     */
    public void updateCheckmarks(int groupPosition, int childPosition, boolean shouldCheck) {
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            repairCheckMarks[childPosition] = shouldCheck;
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            factoryCheckMarks[childPosition] = shouldCheck;
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            dealerCheckMarks[childPosition] = shouldCheck;
        }

        callback.checkMarkTotals(repairCheckMarks, factoryCheckMarks, dealerCheckMarks);
    }

    /**
     * Reads the stored mark for the child; a position with no group counts as unchecked.
     */
    private boolean isChecked(int groupPosition, int childPosition) {
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            return repairCheckMarks[childPosition];
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            return factoryCheckMarks[childPosition];
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            return dealerCheckMarks[childPosition];
        }
        return false;
    }

    /**
     * True when the index is size - 1, e.g. child 2 in a group of 3 items.
     */
    private boolean isLastChild(int groupPosition, int childPosition) {
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            return (childPosition == repairList.size() - 1);
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            return (childPosition == factoryRequiredList.size() - 1);
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            return (childPosition == dealerRecommendedList.size() - 1);
        }
        return false;
    }

    /**
     * Returns the item's name from the list selected by service type, or null for a position with
     * no group.
     */
    private String getBodyText(int groupPosition, int childPosition) {
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            return repairList.get(childPosition).getName();
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            return factoryRequiredList.get(childPosition).getName();
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            return dealerRecommendedList.get(childPosition).getName();
        }
        return null;
    }

    /**
     * Returns the item's price from the same list, or 0 for a position with no group.
     */
    private float getPrice(int groupPosition, int childPosition) {
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            return repairList.get(childPosition).getPrice();
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            return factoryRequiredList.get(childPosition).getPrice();
        }
        else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            return dealerRecommendedList.get(childPosition).getPrice();
        }
        return 0.0f;
    }

    /**
     * Counts the true entries, e.g. {true, false, true} gives 2; an empty array gives 0.
     */
    private int getItemsCount(boolean[] checkMarks) {
        int count = 0;
        for (int i = 0; i < checkMarks.length; i++) {
            if (checkMarks[i]) {
                count += 1;
            }
        }
        return count;
    }

    private String formatNumber(float value) {
        // Uses the currency format of the device's default locale, so both the symbol and the
        // decimal places follow that locale.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        return format.format(value);
    }

    /**
     * Class for holding reusable views.
     */
    public static class ParentViewHolder {
        /**
         * Views found once at inflation and stored in the row's tag, so a rebind skips
         * findViewById.
         */
        public CustomFontTextView header;
        public CustomFontTextView body;
        public ImageView indicator;
        public View divider;
    }

    public static class ChildViewHolder {
        public ImageView checkBox;
        public CustomFontTextView bodyText;
        public CustomFontTextView priceText;
        public View divider;
    }
}
