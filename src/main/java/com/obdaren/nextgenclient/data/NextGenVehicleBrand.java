/*
 * Gson model for a vehicle brand with model years, each year listing its vehicles, that can also
 * travel through an Android Parcel. Each class writes its fields in a fixed order in
 * writeToParcel, and its private Parcel constructor reads them back in the same order through
 * CREATOR. Nested lists go out with writeList and come back with readArrayList, which needs the
 * element type's class loader to find that element's CREATOR.
 */
package com.obdaren.nextgenclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NextGenVehicleBrand implements Parcelable {

    /**
     * Android looks up this public static CREATOR field when unparceling, so removing or renaming
     * it makes reading a parcelled brand fail at runtime.
     */
    public static final Creator<NextGenVehicleBrand> CREATOR = new Creator<NextGenVehicleBrand>() {
        @Override
        public NextGenVehicleBrand createFromParcel(Parcel in) {
            return new NextGenVehicleBrand(in);
        }

        @Override
        public NextGenVehicleBrand[] newArray(int size) {
            return new NextGenVehicleBrand[size];
        }
    };

    /**
     * There is no getter, but the id is still written to the parcel, so a copy rebuilt from the
     * parcel keeps it.
     */
    @SerializedName("BrandId")
    private int id;

    @SerializedName("BrandName")
    private String name;

    @SerializedName("BrandYears")
    private ArrayList<NextGenBrandYear> years;


    public String getName() {
        return name;
    }

    public ArrayList<NextGenBrandYear> getYears() {
        return years;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeList(years);
    }

    private NextGenVehicleBrand(Parcel in) {
        id = in.readInt();
        name = in.readString();
        // readArrayList returns an untyped list. The assignment relies on the parcel holding only
        // the NextGenBrandYear values written above.
        years = in.readArrayList(NextGenBrandYear.class.getClassLoader());
    }

    public static class NextGenBrandVehicle implements Parcelable {

        public static final Creator<NextGenBrandVehicle> CREATOR = new Creator<NextGenBrandVehicle>() {
            @Override
            public NextGenBrandVehicle createFromParcel(Parcel in) {
                return new NextGenBrandVehicle(in);
            }

            @Override
            public NextGenBrandVehicle[] newArray(int size) {
                return new NextGenBrandVehicle[size];
            }
        };

        @SerializedName("VehicleId")
        private int id;

        @SerializedName("VehicleName")
        private String name;

        @SerializedName("VehicleOrdinal")
        private int ordinal;

        @SerializedName("VehicleImage")
        private String image;

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(id);
            parcel.writeString(name);
            parcel.writeInt(ordinal);
            parcel.writeString(image);
        }

        private NextGenBrandVehicle(Parcel in) {
            id = in.readInt();
            name = in.readString();
            ordinal = in.readInt();
            image = in.readString();
        }
    }

    public static class NextGenBrandYear implements Parcelable {

        public static final Creator<NextGenBrandYear> CREATOR = new Creator<NextGenBrandYear>() {
            @Override
            public NextGenBrandYear createFromParcel(Parcel in) {
                return new NextGenBrandYear(in);
            }

            @Override
            public NextGenBrandYear[] newArray(int size) {
                return new NextGenBrandYear[size];
            }
        };

        @SerializedName("Year")
        private int year;

        @SerializedName("Vehicles")
        private ArrayList<NextGenBrandVehicle> vehicles;

        public int getYear() {
            return year;
        }

        public ArrayList<NextGenBrandVehicle> getVehicles() {
            return vehicles;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(year);
            parcel.writeList(vehicles);
        }

        private NextGenBrandYear(Parcel in) {
            year = in.readInt();
            // Passes NextGenBrandVehicle's class loader so each nested vehicle can be rebuilt
            // through its CREATOR.
            vehicles = in.readArrayList(NextGenBrandVehicle.class.getClassLoader());
        }
    }
}
