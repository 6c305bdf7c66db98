/*
 * Binds a list of garage vehicles to rows showing picture, name and VIN, and reports a tapped
 * row's vehicle to an optional listener. The list passed to the constructor is kept as it is, not
 * copied, so the caller must notify the adapter after changing it. The listener may be set at any
 * time because each click reads it then.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.R;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.util.ArrayList;

/**
 * Rows of the garage's vehicles to book a service for: picture, name and VIN. A tap reports the
 * vehicle to the listener.
 */
public class OssSelectVehicleFromGarageAdapter extends RecyclerView.Adapter<OssSelectVehicleFromGarageAdapter.ViewHolder> {

    public interface GarageVehicleClickItemListener {
        void onGarageVehicleClick(VehicleManagerInterface vehicleInfo);
    }

    private final Activity activity;
    private final ArrayList<VehicleManagerInterface> vehicles;
    /**
     * Optional; while it is null, taps on rows do nothing.
     */
    private GarageVehicleClickItemListener listener;

    /**
     * A null list shows no rows.
     */
    public OssSelectVehicleFromGarageAdapter(Activity activity, ArrayList<VehicleManagerInterface> vehicles) {
        this.activity = activity;
        // A null list becomes an empty one, so getItemCount returns 0 and onBindViewHolder never
        // meets null.
        this.vehicles = vehicles != null ? vehicles : new ArrayList<VehicleManagerInterface>();
    }

    public void setGarageVehicleClickItemListener(GarageVehicleClickItemListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_oss_garage_vehicle, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final VehicleManagerInterface vehicle = vehicles.get(position);
        // The nickname when the user gave one, otherwise year, make and model.
        holder.name.setText(TextUtils.isEmpty(vehicle.getNickname()) ? vehicle.getYMMDisplayName() : vehicle.getNickname());
        // The VIN is placed into a formatted string resource rather than shown bare.
        holder.vin.setText(activity.getString(R.string.oss_garage_vehicle_vin, vehicle.getVIN()));
        // Loading the picture is left to the vehicle itself.
        vehicle.showVehicleImage(activity, holder.image, null, null);
        // A new listener on each bind captures this row's vehicle, so a recycled row reports the
        // vehicle it now shows, not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so a listener set after binding still receives taps.
                if (listener != null) {
                    listener.onGarageVehicleClick(vehicle);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView vin;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.oss_garage_vehicle_image);
            name = itemView.findViewById(R.id.oss_garage_vehicle_name);
            vin = itemView.findViewById(R.id.oss_garage_vehicle_vin);
        }
    }
}
