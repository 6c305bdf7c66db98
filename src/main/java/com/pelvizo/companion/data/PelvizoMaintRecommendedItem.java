/*
 * Turns a maintenance chart into a list of per-mileage items and carries each item across Android
 * parcels. buildCompleteScheduleItemsList takes the chart's maintenance schedule and walks its
 * miles boundaries in order. For each boundary it gathers the tasks whose boundary indices include
 * that column, gives every item the whole ancillary task list, and drops items with no tasks.
 * parseMiles and parseIndex turn the boundary's text into numbers. The parcel constructor reads
 * the four fields in the same order that writeToParcel writes them: title, miles, tasks, then
 * ancillary tasks.
 */
package com.pelvizo.companion.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obdaren.tweddleclient.data.TweddleMaintSchedule;
import com.obdaren.tweddleclient.data.TweddleMaintenanceChart;
import com.pelvizo.companion.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One mileage step of a maintenance chart: its title, its mileage and the tasks due at it, with
 * the chart's ancillary tasks (tips) beside them.
 */
public class PelvizoMaintRecommendedItem implements Parcelable {
    /**
     * Display title built from the mileage with grouping commas; for example, 30000 becomes
     * "30,000" inside the maintenance_item_miles_title string resource.
     */
    private String itemTitle;
    /**
     * Mileage parsed from the boundary value; it is 0 when the value holds no digits.
     */
    private int milesBoundary;
    /**
     * Tasks due at this mileage. The list starts empty so the builder can add to it directly.
     */
    private ArrayList<TweddleMaintSchedule.MaintenanceTask> itemTasks = new ArrayList<>();
    private ArrayList<TweddleMaintSchedule.MaintenanceTask> itemAncillaryTasks = new ArrayList<>();

    public PelvizoMaintRecommendedItem() {
    }

    /**
     * One item per mileage column of the chart's maintenance table that has at least one task,
     * in column order; null when the chart has no maintenance table with a miles header.
     */
    public static ArrayList<PelvizoMaintRecommendedItem> buildCompleteScheduleItemsList(Context context, TweddleMaintenanceChart chart) {
        TweddleMaintSchedule maintenance = chart.getScheduleByType(TweddleMaintSchedule.TYPE_MAINTENANCE);
        // Without both the boundaries and the task list no item can be built, so the result is
        // null rather than an empty list.
        if (maintenance == null || maintenance.getScheduleItemBoundaries() == null || maintenance.getRecommendedMaintenanceTasks() == null) {
            return null;
        }
        // A null lookup ends the build with null. Each boundary's type is still checked again
        // inside the loop.
        ArrayList<TweddleMaintSchedule.ItemBoundary> miles = maintenance.getBoundaryListByType(TweddleMaintSchedule.ItemBoundary.TYPE_MILES);
        if (miles == null) {
            return null;
        }
        TweddleMaintSchedule ancillary = chart.getScheduleByType(TweddleMaintSchedule.TYPE_ANCILLARY);
        // A missing ancillary schedule or task list becomes an empty list, so every item still
        // gets a non-null tip list.
        ArrayList<TweddleMaintSchedule.MaintenanceTask> ancillaryTasks = ancillary == null || ancillary.getRecommendedMaintenanceTasks() == null
                ? new ArrayList<TweddleMaintSchedule.MaintenanceTask>() : ancillary.getRecommendedMaintenanceTasks();

        ArrayList<PelvizoMaintRecommendedItem> items = new ArrayList<>();
        // column is the position in the miles list. It stands in for the boundary's index when
        // that index label is not a number.
        for (int column = 0; column < miles.size(); column++) {
            TweddleMaintSchedule.ItemBoundary boundary = miles.get(column);
            // Boundaries whose type is not miles are skipped, compared without case, but they
            // still advance column.
            if (!TweddleMaintSchedule.ItemBoundary.TYPE_MILES.equalsIgnoreCase(boundary.getType())) {
                continue;
            }
            // For example, a value of "30,000 mi" is stripped to "30000", so the mileage is 30000.
            int mileage = parseMiles(boundary.getValue());
            PelvizoMaintRecommendedItem item = new PelvizoMaintRecommendedItem();
            item.milesBoundary = mileage;
            // Locale.US keeps the grouping separator a comma whatever the device locale.
            item.itemTitle = context.getString(R.string.maintenance_item_miles_title, String.format(Locale.US, "%,d", mileage));
            // Tasks name their columns by index number. A label of " 3 " gives 3, while a label
            // that is null or not a number gives the column position.
            int columnIndex = parseIndex(boundary.getIndex(), column);
            for (TweddleMaintSchedule.MaintenanceTask task : maintenance.getRecommendedMaintenanceTasks()) {
                // A task whose boundary indices are null belongs to no column.
                if (task.getBoundaryIndices() != null && task.getBoundaryIndices().contains(columnIndex)) {
                    item.itemTasks.add(task);
                }
            }
            // Every item gets the same full ancillary list, copied into the item's own list.
            item.itemAncillaryTasks.addAll(ancillaryTasks);
            // Items without due tasks are left out, so the result can be shorter than the miles
            // list or empty, but never null once the loop is reached.
            if (!item.itemTasks.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    private static int parseMiles(String value) {
        // Every non-digit is removed, so "12,500" becomes "12500". Null or digitless input gives
        // 0, and a digit run beyond int range makes parseInt throw NumberFormatException, which is
        // not caught here.
        String digits = value == null ? "" : value.replaceAll("[^0-9]", "");
        return TextUtils.isEmpty(digits) ? 0 : Integer.parseInt(digits);
    }

    /** The column's label when it is a number, else its position. */
    private static int parseIndex(String label, int position) {
        try {
            // trim allows padded labels. A null label throws NullPointerException, which is caught
            // along with a non-numeric label.
            return Integer.parseInt(label.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return position;
        }
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public int getMilesBoundary() {
        return milesBoundary;
    }

    public ArrayList<TweddleMaintSchedule.MaintenanceTask> getItemTasks() {
        return itemTasks;
    }

    public void setItemTasks(ArrayList<TweddleMaintSchedule.MaintenanceTask> itemTasks) {
        this.itemTasks = itemTasks;
    }

    public ArrayList<TweddleMaintSchedule.MaintenanceTask> getItemAncillaryTasks() {
        return itemAncillaryTasks;
    }

    public void setItemAncillaryTasks(ArrayList<TweddleMaintSchedule.MaintenanceTask> itemAncillaryTasks) {
        this.itemAncillaryTasks = itemAncillaryTasks;
    }

    protected PelvizoMaintRecommendedItem(Parcel in) {
        // Reads in exactly the order used by writeToParcel; changing one of them means changing
        // the other.
        itemTitle = in.readString();
        milesBoundary = in.readInt();
        itemTasks = in.createTypedArrayList(TweddleMaintSchedule.MaintenanceTask.CREATOR);
        itemAncillaryTasks = in.createTypedArrayList(TweddleMaintSchedule.MaintenanceTask.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeString(itemTitle);
        dest.writeInt(milesBoundary);
        dest.writeTypedList(itemTasks);
        dest.writeTypedList(itemAncillaryTasks);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild single items and arrays of items from a Parcel.
     */
    public static final Creator<PelvizoMaintRecommendedItem> CREATOR = new Creator<PelvizoMaintRecommendedItem>() {
        @Override
        public PelvizoMaintRecommendedItem createFromParcel(Parcel in) {
            return new PelvizoMaintRecommendedItem(in);
        }

        @Override
        public PelvizoMaintRecommendedItem[] newArray(int size) {
            return new PelvizoMaintRecommendedItem[size];
        }
    };
}
