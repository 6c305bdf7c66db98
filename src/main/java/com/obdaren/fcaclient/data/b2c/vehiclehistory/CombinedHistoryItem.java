package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * This class is used to combine items from the Chrysler vehicle history API call and the non-Chrysler vehicle history API call.
 *
 * Response data from either of the calls can be used to create a CombinedHistoryItem to be used for the display in the Vehicle History screen.
 *
 * The purpose of this class is to encapsulate both the Chrysler and non-Chrysler Vehicle History data in a common object to be sorted to the correct order within a combined list.
 */
public class CombinedHistoryItem
    implements Parcelable, Comparable<CombinedHistoryItem>
{
    /**
     * The constructors set one of these two values. A default-constructed item keeps 0 until
     * setItemType is called.
     */
    public static final int CHRYSLER_ITEM = 1;
    public static final int NONCHRYSLER_ITEM = 2;

    /**
     * Non-Chrysler items fill nonChryslerId and nonchryslerServicesPerformed. Chrysler items fill
     * chryslerServicesPerformed. The other side stays null until the item passes through a parcel.
     */
    int itemType;

    Date date;
    int odometer;
    String serviceProvider;
    String serviceProviderLocation;
    String serviceDescription;
    String nonChryslerId;
    ArrayList<String> nonchryslerServicesPerformed;
    ArrayMap<String, String> nonchryslerServiceCategoryMap;
    ArrayList<ChryslerHistoryItemLaborItem> chryslerServicesPerformed;


    public int getItemType()
    {
        return itemType;
    }

    /**
     * Returns a copy, so callers cannot change the stored date. setDate copies on the way in as
     * well.
     */
    public Date getDate()
    {
        return (date != null) ? new Date(date.getTime()) : null;
    }

    public int getOdometer()
    {
        return odometer;
    }

    public String getServiceProvider()
    {
        return serviceProvider;
    }

    public String getServiceProviderLocation()
    {
        return serviceProviderLocation;
    }

    public String getServiceDescription()
    {
        return serviceDescription;
    }

    public String getNonChryslerId()
    {
        return nonChryslerId;
    }

    /**
     * Returned by reference. For a non-Chrysler item this is the same list object as in the
     * NonChryslerHistoryItem it was built from.
     */
    public ArrayList<String> getNonchryslerServicesPerformed()
    {
        return nonchryslerServicesPerformed;
    }

    public ArrayMap<String, String> getNonchryslerServiceCategoryMap()
    {
        return nonchryslerServiceCategoryMap;
    }

    public ArrayList<ChryslerHistoryItemLaborItem> getChryslerServicesPerformed()
    {
        return chryslerServicesPerformed;
    }

    public CombinedHistoryItem()
    {
    }

    /**
     * Copy constructor that takes a NonChryslerHistoryItem and copies relevant data to this item.
     *
     * The item type is set accordingly.
     */
    public CombinedHistoryItem(NonChryslerHistoryItem item)
    {
        this.itemType = NONCHRYSLER_ITEM;

        this.date = item.getService_date();
        this.odometer = item.getOdometer_reading();
        this.serviceProvider = item.getService_provider();
        this.serviceProviderLocation = item.getLocation();
        this.serviceDescription = item.getService_desc();
        this.nonChryslerId = item.getService_id();

        // The category list is shared, not copied. Changing it shows up in both objects.
        this.nonchryslerServicesPerformed = item.getServiceCategoryList();
    }

    /**
     * Creates a NonChryslerItem and copies this object's relevant data to it.
     *
     * Returns null if the itemType is CHRYSLER_ITEM.
     *
     * @return A NonChryslerHistoryItem, or null if this is a Chrysler item.
     */
    public NonChryslerHistoryItem createNonChryslerHistoryItem()
    {
        // Only CHRYSLER_ITEM yields null. Any other value, including an unset 0, produces an item.
        if(this.itemType == CHRYSLER_ITEM) return null;

        NonChryslerHistoryItem nonChrysItem = new NonChryslerHistoryItem();

        nonChrysItem.setLocation(this.serviceProviderLocation);
        nonChrysItem.setService_id(this.nonChryslerId);
        // The same list reference goes back out, so the new item shares it with this one.
        nonChrysItem.setServiceCategoryList(this.nonchryslerServicesPerformed);
        nonChrysItem.setService_date(this.date);
        nonChrysItem.setService_desc(this.serviceDescription);
        nonChrysItem.setService_provider(this.serviceProvider);
        nonChrysItem.setOdometer_reading(this.odometer);

        return nonChrysItem;
    }

    /**
     * Copy constructor that takes a ChryslerHistoryItem and copies relevant data to this item.
     *
     * The item type is set accordingly.
     */
    public CombinedHistoryItem(ChryslerHistoryItem item)
    {
        this.itemType = CHRYSLER_ITEM;

        this.date = item.getServiceDate();
        this.odometer = item.getOdometer();
        this.serviceProvider = item.getDealer_Name();
        this.serviceProviderLocation = item.getDealer_City() + ", " + item.getDealer_State();
        // Shared by reference with the source item's labor list.
        this.chryslerServicesPerformed = (item.getLabor() != null) ? item.getLabor().getLaborList() : null;

        // Example: labor descriptions "Oil" and "Tires" build "Oil, Tires, " (12 chars), which is
        // cut to "Oil, Tires". With no labor items the result is "".
        StringBuilder descBuilder = new StringBuilder();

        if (item.Labor_Details != null && item.Labor_Details.laborList != null) {
            for (ChryslerHistoryItemLaborItem labor : item.Labor_Details.laborList) {
                descBuilder.append(labor.getServiceDesc()).append(", ");
            }
        }

        /* Drop the trailing separator, if any */
        this.serviceDescription = descBuilder.length() >= 2
                ? descBuilder.toString().substring(0, descBuilder.length() - 2)
                : descBuilder.toString();
    }

    public void setItemType(int itemType)
    {
        this.itemType = itemType;
    }

    public void setDate(Date date)
    {
        this.date = (date == null) ? null : new Date(date.getTime());
    }

    public void setOdometer(int odometer)
    {
        this.odometer = odometer;
    }

    public void setServiceProvider(String serviceProvider)
    {
        this.serviceProvider = serviceProvider;
    }

    public void setServiceProviderLocation(String serviceProviderLocation)
    {
        this.serviceProviderLocation = serviceProviderLocation;
    }

    public void setServiceDescription(String serviceDescription)
    {
        this.serviceDescription = serviceDescription;
    }

    public void setNonChryslerId(String nonChryslerId)
    {
        this.nonChryslerId = nonChryslerId;
    }

    public void setNonchryslerServicesPerformed(ArrayList<String> nonchryslerServicesPerformed)
    {
        this.nonchryslerServicesPerformed = nonchryslerServicesPerformed;
    }

    public void setNonchryslerServiceCategoryMap(ArrayMap<String, String> nonchryslerServiceCategoryMap)
    {
        this.nonchryslerServiceCategoryMap = nonchryslerServiceCategoryMap;
    }


    //********************************************************************************/
    //region    comparable interface
    //********************************************************************************/

    /**
     *  Implementation of the Comparable interface
     *
     *  Compares the odometer readings to determine the position in the list.
     *
     *  Larger odometer reading equates to preferred position closer to the top of the list.
     */
    @Override
    public int compareTo(CombinedHistoryItem other)
    {
        // A null argument compares as equal instead of throwing.
        if(other == null) return 0;

        // Sorts by odometer, highest first: 50000 comes before 12000. Equal readings return 0
        // whatever the dates, so a stable sort such as Collections.sort keeps their input order.
        if(other.getOdometer() == this.getOdometer()) return 0;

        if(this.getOdometer() < other.getOdometer()) return  1;

        if(this.getOdometer() > other.getOdometer()) return -1;

        return 0;
    }

    //********************************************************************************/
    //endregion
    //********************************************************************************/

    //********************************************************************************/
    //region    parcelable interface
    //********************************************************************************/

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<CombinedHistoryItem> CREATOR = new Creator<CombinedHistoryItem>()
    {
        @Override
        public CombinedHistoryItem createFromParcel(Parcel in)
        {
            return new CombinedHistoryItem(in);
        }

        @Override
        public CombinedHistoryItem[] newArray(int size)
        {
            return new CombinedHistoryItem[size];
        }
    };

    /**
     *                          WARNING ---- WRITE TO PARCEL ---- WARNING
     *
     *                          SPECIAL ATTENTION MUST BE PAID WHEN EDITING THIS METHOD!
     *
     *                          Be sure to READ the notes in the 'private CombinedHistoryItem(Parcel in)' constructor
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the read order in the Parcel constructor field for field. A
        // mismatch shifts every later read.
        out.writeInt(this.itemType);
        // Date is written as a Serializable; null is allowed.
        out.writeSerializable(this.date);
        out.writeInt(this.odometer);
        out.writeString(this.serviceProvider);
        out.writeString(this.serviceProviderLocation);
        out.writeString(this.serviceDescription);
        out.writeString(this.nonChryslerId);
        out.writeStringList(this.nonchryslerServicesPerformed);

        /* ArrayMap is a map, need to iterate and write separately */
        if(this.nonchryslerServiceCategoryMap == null) {
            // A null map is written as a count of 0, so it is read back as an empty map, not null.
            out.writeInt(0);
        } else {
            // The count comes before the key/value pairs. The reader loops exactly this many
            // times, reading key then value.
            out.writeInt(this.nonchryslerServiceCategoryMap.size());

            for(Map.Entry<String, String> entry : this.nonchryslerServiceCategoryMap.entrySet()) {
                out.writeString(entry.getKey());
                out.writeString(entry.getValue());
            }
        }

        // Written as a typed list, so reading needs ChryslerHistoryItemLaborItem.CREATOR.
        out.writeTypedList(this.chryslerServicesPerformed);

    }

    /**
     *                          WARNING ---- PARCEL CONSTRUCTOR ---- WARNING
     *
     *                          SPECIAL ATTENTION MUST BE PAID WHEN EDITING THIS CONSTRUCTOR!
     *
     *                          Many 'parcel.readX()' methods will throw an exception if the next read doesn't match the type that was saved when the data was written to the parcel object
     *
     *                          Be sure to READ the notes in the 'writeToParcel(...)' method
     */
    private CombinedHistoryItem(Parcel in)
    {
        // Same order as writeToParcel: type, date, odometer, four strings, string list, map, typed
        // list.
        itemType = in.readInt();
        date = (Date) in.readSerializable();
        odometer = in.readInt();
        serviceProvider = in.readString();
        serviceProviderLocation = in.readString();
        serviceDescription = in.readString();
        nonChryslerId = in.readString();
        // The list must exist before readStringList fills it.
        nonchryslerServicesPerformed = new ArrayList<>();
        in.readStringList(this.nonchryslerServicesPerformed);

        /* ArrayMap is a map, need to iterate and read separately */
        nonchryslerServiceCategoryMap = new ArrayMap<>();
        int count = in.readInt();
        for(int i = 0 ; i < count ; i++) {
            String key = in.readString();
            String value = in.readString();
            nonchryslerServiceCategoryMap.put(key, value);
        }

        chryslerServicesPerformed = new ArrayList<>();
        // The CREATOR must belong to the element type that writeToParcel wrote.
        in.readTypedList(this.chryslerServicesPerformed, ChryslerHistoryItemLaborItem.CREATOR);
    }

    //********************************************************************************/
    //endregion
    //********************************************************************************/

}
