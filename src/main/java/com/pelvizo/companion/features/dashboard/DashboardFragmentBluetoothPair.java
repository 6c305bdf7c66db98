package com.pelvizo.companion.features.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.views.CallToActionButton;

/**
 * The base bluetooth instructions page for the dashboard
 */
public class DashboardFragmentBluetoothPair extends MainActivityFragment implements View.OnClickListener
{
	/**
	 * To be implemented by the DashboardFragmentBluetoothPair's parent. Provides callbacks for when the back button
	 * is pressed or when the user clicks the pairing instruction button.
	 */
	public interface Callback
	{
		void onClickBluetoothPairingInstruction();
		void onGoBackDashboardBluetooth(boolean itemSelected);
	}

	// parent that implements Callback
	DashboardFragmentBluetoothPair.Callback callback;

	/**
	 * Default constructor
	 */
	public DashboardFragmentBluetoothPair() { }

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_dashboard_bluetooth_pair, container, false);
	}

	/**
	 * The callback is the activity's tab at index 1, which must implement Callback or the cast
	 * throws. It is assigned here, so the toolbar back button and the pairing button only work
	 * once the view exists.
	 */
	@Override
	public void onViewCreated(final View v, final Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);

		// Grab the callback from the root activity (dashboard tab)
		callback = (Callback) activity.getTabs().get(1);

		// Set toolbar back button
		pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.go_back), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The back button reports true, meaning the user picked a menu item to leave this
				// page.
				callback.onGoBackDashboardBluetooth(true);
			}
		});

		// Set title
		pelvizoFragmentCallback.setToolbarTitle(getString(R.string.dashboard_bluetooth_title),
			getString(R.string.dashboard_bluetooth_pair_message), true);

		// Listen for button events
		CallToActionButton button = v.findViewById(R.id.fragment_bluetooth_pair_btn);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		// The ID check keeps this listener from reacting to any other view it is attached to.
		if(view.getId() == R.id.fragment_bluetooth_pair_btn)
		{
			callback.onClickBluetoothPairingInstruction();
		}
	}
}
