/*
 * Shows the signed-in user's vehicles as cards in a pager and lets the user make the picked card's
 * vehicle the current one, edit it, or add one. onViewCreated wires the toolbar, pager and
 * buttons, then calls fillGarage. fillGarage builds a fresh card adapter, moves the pager to the
 * adapter's selected position, writes the count and refreshes the switch button. The cards report
 * back through selectVehicle, which only re-evaluates the switch button, and editVehicle, which
 * hands the VIN to the host activity. A garage change event runs fillGarage again once the views
 * exist.
 */
package com.pelvizo.companion.features.more.garage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.GarageVehicleCardFragment;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.GarageVehicleCardAdapter;
import com.pelvizo.companion.views.PeekViewPager;

/**
 * Home page of the garage: the user's vehicles as cards of a peeking pager. Tapping a card picks
 * it, the switch button makes the picked vehicle the current one, the card's edit icon opens the
 * edit page (where the vehicle can also be removed), and the add link opens AddVehicleActivity.
 */
public class MoreFragmentGarageNew extends PelvizoFragment implements GarageVehicleCardFragment.Callback {

    /**
     * Implemented by the host activity.
     */
    public interface Callback {
        /**
         * Receives the VIN from a card's edit icon; the host decides how to show the edit page.
         */
        void onGarageEditVehicle(String vin);
    }

    /**
     * The adapter's host value for the garage screen (1 is the found-vehicles screen, which hides
     * the edit icon).
     */
    private static final int HOST_GARAGE = 2;

    /**
     * Set in onAttach from the host context; editVehicle forwards to it.
     */
    private Callback callback;
    private PelvizoApp pelvizoApp;
    private PeekViewPager viewPager;
    /**
     * Replaced by a new instance on each fillGarage, so the selection it reports belongs to the
     * latest rebuild.
     */
    private GarageVehicleCardAdapter adapter;
    private CallToActionButton switchButton;
    private CustomFontTextView countText;

    /**
     * A host that does not implement Callback fails at attach time with a ClassCastException
     * naming the context, not later when an edit icon is tapped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (Callback) context;
        } catch (Exception e) {
            throw new ClassCastException(context.toString() + " must implement MoreFragmentGarageNew.Callback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_garage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar belongs to the host activity, so this page sets the title, shows and wires
        // the back arrow to the activity's back handling, and hides both right-hand buttons it
        // does not use.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.garage), getString(R.string.garage), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        viewPager = view.findViewById(R.id.garage_view_pager);
        viewPager.setPeekMargin(getResources().getDimensionPixelSize(R.dimen.peek_margin));
        countText = view.findViewById(R.id.garage_vehicle_count);

        switchButton = view.findViewById(R.id.garage_switch_vehicle_button);
        switchButton.setButtonText(getString(R.string.garage_switch_vehicle));
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToSelectedVehicle();
            }
        });

        view.findViewById(R.id.garage_add_vehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add page slides in from the right; switching vehicles later leaves with the
                // reverse slide.
                startActivity(new Intent(getActivity(), AddVehicleActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // Runs only after all the views above are found, because fillGarage and updateSwitchButton
        // use viewPager, countText and switchButton.
        fillGarage();
    }

    /**
     * A vehicle added, removed or renamed rebuilds the cards from the garage as it is now.
     */
    @Override
    protected void onReceiveGarageChangeEvent(boolean garageChanged) {
        super.onReceiveGarageChangeEvent(garageChanged);
        // The buses replay their last event inside super.onViewCreated, before the views are found.
        if (getView() != null && viewPager != null) {
            fillGarage();
        }
    }

    /**
     * With no current user nothing is built and the pager keeps whatever adapter it had. Otherwise
     * the adapter is created anew so the cards match the garage at this moment.
     */
    private void fillGarage() {
        UserManagerInterface currentUser = pelvizoApp.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        adapter = new GarageVehicleCardAdapter(getChildFragmentManager(), this, HOST_GARAGE);
        viewPager.setAdapter(adapter);
        // An adapter position of -1 means no selection, and setCurrentItem is skipped.
        if (adapter.getCurrentlySelectedPosition() != -1) {
            viewPager.setCurrentItem(adapter.getCurrentlySelectedPosition());
        }
        // The first count picks the plural form and the second fills the text, e.g. 1 gives the
        // singular wording with 1 and 3 the plural wording with 3.
        countText.setText(getResources().getQuantityString(R.plurals.garage_vehicle_count,
                adapter.getCount(), adapter.getCount()));
        updateSwitchButton();
    }

    /**
     * The button is offered only when the picked card is not already the current vehicle.
     */
    private void updateSwitchButton() {
        UserManagerInterface currentUser = pelvizoApp.getCurrentUser();
        VehicleManagerInterface current = currentUser.getCurrentVehicle();
        // With no cards the adapter is not asked for a VIN, so picked stays null and the button
        // ends up disabled.
        String picked = adapter.getCount() > 0 ? adapter.getCurrentlySelectedVIN() : null;
        // E.g. a signed-in user whose current vehicle has VIN A and who picks card B, still in the
        // garage, gets true; picking A gets false; a guest gets false whatever is picked.
        boolean canSwitch = !currentUser.isGuestUser() && picked != null
                && currentUser.getGarage().containsKey(picked)
                && (current == null || !picked.equals(current.getVIN()));
        switchButton.setEnabled(canSwitch);
        // The button takes the picked vehicle's brand even while it stays disabled.
        if (picked != null && currentUser.getGarage().get(picked) != null) {
            switchButton.setBrand(currentUser.getGarage().get(picked).getBrand());
        }
    }

    /**
     * A VIN that is no longer in the garage does nothing. Otherwise the user's current vehicle is
     * switched and the activity is finished with the backward slide.
     */
    private void switchToSelectedVehicle() {
        String vin = adapter.getCurrentlySelectedVIN();
        UserManagerInterface currentUser = pelvizoApp.getCurrentUser();
        if (!currentUser.getGarage().containsKey(vin)) {
            return;
        }
        currentUser.switchCurrentlySelectedVehicleTo(vin);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void selectVehicle(String vin) {
        updateSwitchButton();
    }

    @Override
    public void editVehicle(String vin) {
        // Editing happens outside this fragment; the host activity receives the VIN.
        callback.onGarageEditVehicle(vin);
    }
}
