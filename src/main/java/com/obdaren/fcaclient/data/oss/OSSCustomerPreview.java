/*
 * Customer lookup result: a vehicle, name, phone and email hints read from the "name", "phone" and
 * "email" keys, a foundType string for which the class defines three constants, and links.
 * getCustomerVerificationLink returns the first link whose rel equals the verification relation,
 * or null. The nested Vehicle is built locally from an OSSVehicle and the shared client, not
 * parsed from JSON.
 */
package com.obdaren.fcaclient.data.oss;

import android.content.Context;

import com.obdaren.fcaclient.FCAOSSClient;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OSSCustomerPreview {
    static public final String FOUND_TYPE_VIN = "byVin";
    static public final String FOUND_TYPE_PHONE = "byPhone";
    static public final String FOUND_TYPE_EMAIL = "byEmail";

    Vehicle vehicle;
    @SerializedName("name")
    String nameHint;
    @SerializedName("phone")
    String phoneHint;
    @SerializedName("email")
    String emailHint;
    String foundType;
    ArrayList<OSSLink> links;

    public OSSLink getCustomerVerificationLink() {
        // Only a null list is checked; an empty list just runs the loop zero times and also gives
        // null.
        if (links != null) {
            for (OSSLink link : links) {
                if (link.getRel().equals("http://api.dealer-fx.com/docs/rels/customer-verify"))
                    return link;
            }
        }
        return null;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public String getNameHint() {
        return nameHint;
    }

    public String getPhoneHint() {
        return phoneHint;
    }

    public String getEmailHint() {
        return emailHint;
    }

    public String getFoundType() {
        return foundType;
    }

    public ArrayList<OSSLink> getLinks() {
        return links;
    }


    public static class Vehicle {
        public String specification;
        public String model;
        public String image;
        public ArrayList<OSSLink> links;

        public String getSpecification() {
            return specification;
        }

        public String getModel() {
            return model;
        }

        public String getImage() {
            return image;
        }

        public ArrayList<OSSLink> getLinks() {
            return links;
        }

        /**
         * Apart from the OSSVehicle, every argument is used only to build the single link, and the
         * year parameter is separate from the vehicle's own year name used in model.
         */
        public Vehicle(OSSVehicle vehicle, Context context, int environment, String dealerOSSId, String dealerOssPilotFlag, int year,
                       String make, String modelName, String transmission, String train, String cylinder) {
            specification = vehicle.getSpecification();
            // Joins the year, make and model names with single spaces; names 2019, X and Y give
            // "2019 X Y".
            model = vehicle.getYear().getName() + " " + vehicle.getMake().getName() + " " + vehicle.getModel().getName();
            image = vehicle.getImage();
            links = new ArrayList<OSSLink>();
            // links always holds exactly one entry. It is the vehicle relation built by the shared
            // client from the VIN, the environment and dealer, and the year, make, model,
            // transmission, train and cylinder arguments.
            links.add(FCAOSSClient.getInstance().createVehicleRel(vehicle.getVin(), context, environment, dealerOSSId, dealerOssPilotFlag,
                    vehicle.VehicleType, year, make, modelName, transmission, train, cylinder));
        }


    }
}
