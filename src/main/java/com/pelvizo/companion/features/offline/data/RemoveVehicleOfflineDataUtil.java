/*
 * Deletes the offline files of the given vehicles from the shared pictures folder as soon as an
 * instance is constructed. A vehicle's files are found by its dashed display name inside file
 * names. They are kept when another garage vehicle has the same display name, or when the file
 * name holds the longer name of a garage vehicle that contains this one.
 */
package com.pelvizo.companion.features.offline.data;

import android.content.Context;
import android.os.Environment;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.io.File;

public class RemoveVehicleOfflineDataUtil {

    public RemoveVehicleOfflineDataUtil(Context context, VehicleManagerInterface[] vehicles) {
        String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/";
        //get users vehicle for checking if multiples exist
        VehicleManagerInterface[] garage = PelvizoApp.getInstance().getCurrentUser().getGarage().values().toArray(new VehicleManagerInterface[0]);

        for(VehicleManagerInterface v: vehicles){
            String name = v.getYMMDisplayName();
            // multipleInGarage stops at the second match, so two garage vehicles both named 2019
            // Car keep their shared files.
            if(!multipleInGarage(name, garage)){
               //delete all data for a vehicle
                File dir = new File(directoryPath);
                if(dir.isDirectory() && dir.listFiles() != null) {
                    for (File f : dir.listFiles()) {
                        // Spaces become dashes to match the names the downloader writes, so 2019
                        // Car matches 2019-Car-Owner-Guide.pdf.
                        if (f.getName().contains(name.replace(" ", "-"))
                                && !matchesLongerName(f.getName(), name.replace(" ", "-"), garage)) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    private boolean multipleInGarage(String vehicleName, VehicleManagerInterface[] garage){
        int count = 0;
        for(VehicleManagerInterface v: garage){
            if(v.getYMMDisplayName().equals(vehicleName)){
                count++;
                if(count > 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the file name holds the dashed name of another garage vehicle that contains this one.
     */
    private boolean matchesLongerName(String fileName, String dashedName, VehicleManagerInterface[] garage){
        for(VehicleManagerInterface v: garage){
            String other = v.getYMMDisplayName().replace(" ", "-");
            // With 2019-Car being removed and 2019-Car-Sport in the garage,
            // 2019-Car-Sport-Manual.pdf holds both names and is kept, while 2019-Car-Manual.pdf is
            // deleted.
            if(other.length() > dashedName.length() && other.contains(dashedName) && fileName.contains(other))
                return true;
        }
        return false;
    }
}
