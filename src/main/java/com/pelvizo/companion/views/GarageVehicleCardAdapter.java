/*
 * Builds one card fragment per vehicle in the current user's garage, pages through them, and
 * tracks which card is the selected vehicle. The constructor sorts the garage's VINs, creates each
 * fragment with its VIN and host in the arguments, and registers this adapter as both callback and
 * selection tracker. Three structures share one order: the sorted list maps position to VIN, one
 * map goes from VIN to fragment, and the other maps VIN back to position. selectVehicle moves the
 * selection index and toggles the old and new cards, and cards ask isSelectedVehicle for their own
 * state.
 */
package com.pelvizo.companion.views;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.components.GarageVehicleCardFragment;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GarageVehicleCardAdapter extends FragmentStatePagerAdapter implements GarageVehicleCardFragment.Callback,
		GarageVehicleCardFragment.SelectedTracker {

	PelvizoApp pelvizoApp;
	/**
	 * Index into vehicleVINList of the selected card, or -1 when no vehicle in the garage reports
	 * itself as selected.
	 */
	int currentlySelectedPosition;
	ArrayMap<String, GarageVehicleCardFragment> vehicleCardFragmentByVINMap;
	ArrayMap<String, Integer> listPositionByVINMap;
	ArrayList<String> vehicleVINList;

	public GarageVehicleCardAdapter(FragmentManager fragmentManager, GarageVehicleCardFragment.Callback callback,int host) {
		super(fragmentManager);
		pelvizoApp = PelvizoApp.getInstance();
		currentlySelectedPosition = -1;
		vehicleCardFragmentByVINMap = new ArrayMap<>();
		listPositionByVINMap = new ArrayMap<>();
        vehicleVINList = new ArrayList<>();
		String selectedVIN = null;

		// Only hosts 1 and 2 are accepted; anything else falls back to 2
		if(host != 1 && host != 2){
			host = 2;
		}

		// Sort the VINs
		final ArrayMap<String, ? extends VehicleManagerInterface> garage = pelvizoApp.getCurrentUser().getGarage();
		ArrayList<String> vinList = new ArrayList<>(garage.keySet());

		// Orders by the "brand model" string using String.compareTo, which is lexical and
		// case-sensitive.
		Collections.sort(vinList, new Comparator<String>() {
			@Override
			public int compare(String vinOne, String vinTwo) {

				VehicleManagerInterface vehicleOne = garage.get(vinOne);
				VehicleManagerInterface vehicleTwo = garage.get(vinTwo);

				String oneFullName = vehicleOne.getBrandDisplay() + " " + vehicleOne.getModelDisplay();
				String twoFullName = vehicleTwo.getBrandDisplay() + " " + vehicleTwo.getModelDisplay();

				int retVal = oneFullName.compareTo(twoFullName);
				if(retVal == 0) {
					// On a name tie, the result is positive when vehicleTwo's year is larger, so
					// vehicleOne sorts after it and the newer vehicle comes first.
					retVal = Integer.valueOf(vehicleTwo.getYear()) - Integer.valueOf(vehicleOne.getYear());
				}

				return retVal;
			}
		});

		for(String vin : vinList) {
			GarageVehicleCardFragment fragment = new GarageVehicleCardFragment();
			Bundle args = new Bundle();
			args.putString("vin", vin);
			args.putInt("host", host);
			fragment.setArguments(args);
			// Registering this adapter routes card taps to selectVehicle; the outer callback, when
			// given, is notified alongside it.
			fragment.addCallback(this);
			if(callback != null) {
				fragment.addCallback(callback);
			}
			fragment.addSelectedTracker(this);
			// Appending in sorted order makes the sorted order the pager's page order.
			vehicleVINList.add(vin);
			vehicleCardFragmentByVINMap.put(vin, fragment);

			// Remember the VIN of the currently selected vehicle
			if(garage.get(vin).isCurrentlySelectedVehicle()) {
				// If several vehicles report themselves selected, the last one in sorted order
				// wins.
				selectedVIN = vin;
			}
		}

		// Second pass fills VIN to position and turns selectedVIN into an index; with no selected
		// vehicle the index stays -1.
		for(int index = 0; index < vehicleVINList.size(); index++) {
			listPositionByVINMap.put(vehicleVINList.get(index), index);
			if(!TextUtils.isEmpty(selectedVIN) && vehicleVINList.get(index).equals(selectedVIN)) {
				currentlySelectedPosition = index;
			}
		}
	}

	public int getCurrentlySelectedPosition() {
		return currentlySelectedPosition;
	}

	public String getCurrentlySelectedVIN() {
		try {
			return vehicleVINList.get(currentlySelectedPosition);
		} catch(IndexOutOfBoundsException e) {
			// Reached when the index is -1 or past the end: gives the first VIN, or the literal
			// text "null" for an empty garage.
			return vehicleVINList.size() > 0 ? vehicleVINList.get(0) : "null";
		}
	}

	@Override
	public GarageVehicleCardFragment getItem(int position) {
		// Hands back the fragment built in the constructor rather than a new one, so the pager
		// always sees the same instances.
		return vehicleCardFragmentByVINMap.get(vehicleVINList.get(position));
	}

	@Override
	public int getCount() {
		// Equals vehicleVINList's size, because both are filled in the same loop from the garage's
		// unique keys.
		return vehicleCardFragmentByVINMap.size();
	}

	@Override
	public void selectVehicle(String vin) {

		AnalyticsUtil.adobeTrackAction("selectVehicle", "selectVehicle", "default", null);
		GarageVehicleCardFragment oldSelected = null;
		if(currentlySelectedPosition != -1) {
			oldSelected = getItem(currentlySelectedPosition);
		}
		// The old card is captured before the index changes so both cards can be flipped; vin is
		// expected to be one of the adapter's VINs.
		currentlySelectedPosition = vehicleVINList.indexOf(vin);
		GarageVehicleCardFragment newSelected = getItem(currentlySelectedPosition);

		if(oldSelected != null) {
			oldSelected.toggleSelected();
		}
		newSelected.toggleSelected();
	}

	@Override
	public void editVehicle(String vin) {
		// Editing is not handled by the adapter
	}

	@Override
	public boolean isSelectedVehicle(String vin) {
		// The Integer from the map is unboxed for comparison with the int; the containsKey check
		// keeps unknown VINs from unboxing a missing value.
		return listPositionByVINMap.containsKey(vin) && listPositionByVINMap.get(vin) == currentlySelectedPosition;
	}

	@Override
	public Parcelable saveState() {
		// No state is saved
		return null;
	}
}
