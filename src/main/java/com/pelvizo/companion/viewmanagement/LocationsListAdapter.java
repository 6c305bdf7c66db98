/*
 * Backs a location search list that shows one of two sources at a time. In general mode it shows
 * place autocomplete predictions; in typed mode it shows the app's own locations, such as dealers,
 * either the full list or a filtered one. Setters store each list and redraw only when that list
 * is on screen, while the switch methods change mode and always redraw. getItemCount and
 * onBindViewHolder choose the list from the same two flags, so they agree on which positions are
 * valid. Taps go to LocationClickCallback, and typed-location taps are also reported to analytics.
 */
package com.pelvizo.companion.viewmanagement;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;

import java.util.ArrayList;
import java.util.Locale;

public class LocationsListAdapter extends RecyclerView.Adapter<LocationsListAdapter.ViewHolder> {
    public static final String TAG = LocationsListAdapter.class.getCanonicalName();

    LocationClickCallback callback;
    /**
     * Current brand, read once when the adapter is built and passed to every icon lookup.
     */
    int brand;

    ArrayList<AutocompletePrediction> generalLocations;
    ArrayList<? extends PelvizoLocationInterface> typeLocations;
    ArrayList<? extends PelvizoLocationInterface> typeLocationsFiltered;

    /**
     * Both flags start false, so a new adapter is in typed mode and shows the unfiltered list.
     */
    boolean inGeneralLocationsMode;
    boolean useFilteredTypeLocations;

    LatLng typedLocationsSearchFromLocation;  //distances come from here

    public LocationsListAdapter(LocationClickCallback callback) {
        this.callback = callback;
        brand = PelvizoApp.getInstance().getCurrentBrand();
    }

    /**
     * Redraws only in general mode. Otherwise the new predictions appear once
     * switchToGeneralLocationsMode redraws.
     */
    public void setGeneralLocations(ArrayList<AutocompletePrediction> predictions) {
        generalLocations = predictions;
        if (inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<AutocompletePrediction> getGeneralLocations() {
        return generalLocations;
    }

    /**
     * searchFromLatLng may be null, in which case typed rows hide their distance label.
     */
    public void setTypedLocations(ArrayList<? extends PelvizoLocationInterface> dealers, LatLng searchFromLatLng) {
        typeLocations = dealers;
        typedLocationsSearchFromLocation = searchFromLatLng;
        if (!inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the filtered locations. The adapter refreshes only when they are the list on screen.
     */
    public void setTypedLocationsFiltered(ArrayList<? extends PelvizoLocationInterface> locations) {
        typeLocationsFiltered = locations;
        if (!inGeneralLocationsMode && useFilteredTypeLocations) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<? extends PelvizoLocationInterface> getTypedLocations(boolean filtered) {
        if (filtered) {
            return typeLocationsFiltered;
        } else {
            return typeLocations;
        }
    }

    /**
     * Forwards straight to the callback without looking up the list, so a prediction can be
     * selected without a row tap.
     */
    public void selectGeneralLocation(AutocompletePrediction location) {
        callback.onGeneralLocationClicked(location);
    }

    public void switchToGeneralLocationsMode() {
        inGeneralLocationsMode = true;
        notifyDataSetChanged();
    }

    public void switchToTypedLocationsMode(boolean filtered) {
        inGeneralLocationsMode = false;
        useFilteredTypeLocations = filtered;
        notifyDataSetChanged();
    }

    public boolean isInGeneralLocationsMode() {
        return inGeneralLocationsMode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_location_list, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final LocationsListAdapter.ViewHolder holder, int pos) {
        if (inGeneralLocationsMode) {
            final AutocompletePrediction location = generalLocations.get(pos);
            holder.title.setText(location.getPrimaryText(null));
            // General rows have no distance, icon or badge, so all three are hidden here. The
            // typed branch sets them again because holders are reused across modes.
            holder.distance.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.subTitle.setText(location.getSecondaryText(null));
            holder.ossBadge.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onGeneralLocationClicked(location);
                }
            });
        } else {
            final PelvizoLocationInterface location;
            // Picks the list with the same flag that getItemCount uses, so pos is always within
            // that list.
            if (useFilteredTypeLocations) {
                location = typeLocationsFiltered.get(pos);
            } else {
                location = typeLocations.get(pos);
            }

            //check for oss info
            PelvizoDealer dealer = null;
            // Only PelvizoDealer entries carry the badge flag. Any other location type fails the
            // cast, which leaves dealer null and hides the badge.
            try {
                dealer = (PelvizoDealer) location;
            } catch (Exception ex) {
            }

            if (dealer != null) {
                holder.ossBadge.setVisibility(dealer.supportsOSS() ? View.VISIBLE : View.GONE);
            } else {
                holder.ossBadge.setVisibility(View.GONE);
            }

            holder.title.setText(location.getLocationTitle());
            holder.distance.setVisibility(View.VISIBLE);
            // The location computes its own distance string from the stored search point. It is
            // then inserted into the localized miles format using US number formatting.
            if (typedLocationsSearchFromLocation != null) {
                String distance = location.getLocationDistanceMiles(typedLocationsSearchFromLocation.latitude, typedLocationsSearchFromLocation.longitude);
                holder.distance.setText(String.format(Locale.US, holder.itemView.getContext().getResources().getString(R.string.location_distance_miles), distance));
            } else {
                holder.distance.setVisibility(View.GONE);
            }
            // A null icon hides the image view. Otherwise the icon is looked up a second time to
            // set it.
            if (location.getLocationIcon(holder.itemView.getContext(), brand) == null) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageDrawable(location.getLocationIcon(holder.itemView.getContext(), brand));
            }
            holder.subTitle.setText(location.getLocationSubtitle());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Analytics records the tap twice, once as a plain action and once with the
                    // tapped row's title, before the callback runs.
                    AnalyticsUtil.adobeTrackAction("dealerSearchResultTap", "dealerSearchResultTap", "default", null);
                    PropsAndEvars pne = new PropsAndEvars();
                    pne.addBothEvarAndProp("dealerSearchResultTap", holder.title.getText().toString());
                    AnalyticsUtil.adobeTrackActionWithGlobals("dealerSearchResultTap", pne);
                    callback.onTypeLocationClicked(location);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Null lists count as empty, so the adapter can be attached before any data arrives.
        if (inGeneralLocationsMode) {
            return generalLocations != null ? generalLocations.size() : 0;
        } else {
            if (useFilteredTypeLocations) {
                return typeLocationsFiltered != null ? typeLocationsFiltered.size() : 0;
            } else {
                return typeLocations != null ? typeLocations.size() : 0;
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subTitle;
        TextView distance;
        ImageView icon;
        LinearLayout ossBadge;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.dealer_item_title);
            distance = itemView.findViewById(R.id.dealer_item_distance);
            icon = itemView.findViewById(R.id.dealer_item_icon);
            subTitle = itemView.findViewById(R.id.dealer_item_subtitle);
            ossBadge = itemView.findViewById(R.id.dealer_item_oss_badge);
        }
    }

    public interface LocationClickCallback {
        void onTypeLocationClicked(PelvizoLocationInterface location);

        void onGeneralLocationClicked(AutocompletePrediction location);
    }
}
