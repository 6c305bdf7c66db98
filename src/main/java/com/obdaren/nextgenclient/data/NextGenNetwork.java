/*
 * Gson model for a nested hierarchy in which a network holds brands, each brand holds devices and
 * each device holds test instances. The SerializedName strings bind fields to JSON keys, so
 * renaming a Java field does not change parsing, but editing an annotation string does. Each list
 * getter returns the field itself, which is null when its key is absent.
 */
package com.obdaren.nextgenclient.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NextGenNetwork {

    @SerializedName("NetworkName")
    private String name;

    @SerializedName("NetworkBrands")
    private ArrayList<NextGenNetworkBrand> brands;

    public String getName() {
        return name;
    }

    public ArrayList<NextGenNetworkBrand> getBrands() {
        return brands;
    }

    public static class NextGenNetworkBrand {

        @SerializedName("BrandName")
        private String name;

        @SerializedName("BrandDevices")
        private ArrayList<NextGenBrandDevice> devices;

        public String getName() {
            return name;
        }

        public ArrayList<NextGenNetwork.NextGenBrandDevice> getDevices() {
            return devices;
        }
    }

    public static class NextGenBrandDevice {

        /**
         * As an int, a missing DeviceId reads as 0, the same as a real id of 0.
         */
        @SerializedName("DeviceId")
        private int id;

        @SerializedName("DeviceName")
        private String name;

        @SerializedName("DeviceTestInstances")
        private ArrayList<NextGenNetwork.NextGenDeviceTestInstance> testInstances;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ArrayList<NextGenNetwork.NextGenDeviceTestInstance> getTestInstances() {
            return testInstances;
        }

    }

    public static class NextGenDeviceTestInstance {

        @SerializedName("TestInstanceId")
        private int id;

        /**
         * Ties a test instance to a system id. Like the other int fields, it is 0 when the key is
         * missing.
         */
        @SerializedName("TestInstanceSystemId")
        private int systemId;

        @SerializedName("TestInstanceSoftware")
        private String software;

        public int getId() {
            return id;
        }

        public int getSystemId() {
            return systemId;
        }

        public String getSoftware() {
            return software;
        }
    }
}
