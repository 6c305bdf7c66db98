/*
 * Shows the add-vehicle screen for a user who is not signed in. Title and body text can be
 * supplied through the fragment arguments, and the single button leaves through
 * NavigationUtil.signOutToLanding.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class AddVehicleFragmentNotSignedIn extends PelvizoFragment {

    /**
     * Argument keys read in onViewCreated. A missing key, or a missing text view in the layout,
     * keeps the layout's own text for that view.
     */
    public static final String TITLE_KEY = "not_signed_in_title_key";
    public static final String BODY_KEY = "not_signed_in_body_key";
    private View mRoot;
    private CallToActionButton signInButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.add_vehicle_no_signin, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        signInButton = mRoot.findViewById(R.id.addVehicleSignInCallToActionButton);
        // The label is set in code and replaces whatever text the layout defines for the button.
        signInButton.setButtonText("SIGN IN / REGISTER");
        signInButton.setOnClickListener(signInListener);

        // getArguments is null when the fragment was created without a Bundle. In that case both
        // text views keep their layout text.
        Bundle args = getArguments();

        CustomFontTextView title = mRoot.findViewById(R.id.titleTV);
        CustomFontTextView body = mRoot.findViewById(R.id.bodyTV);

        if (args != null) {
            // Each key is checked on its own, so a caller can override only the title, only the
            // body, or both.
            if (args.containsKey(AddVehicleFragmentNotSignedIn.TITLE_KEY) && title != null) {
                title.setText(args.getString(AddVehicleFragmentNotSignedIn.TITLE_KEY));
            }

            if (args.containsKey(AddVehicleFragmentNotSignedIn.BODY_KEY) && body != null) {
                body.setText(args.getString(AddVehicleFragmentNotSignedIn.BODY_KEY));
            }
        }

    }

    private View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NavigationUtil.signOutToLanding(getActivity());
        }
    };

}
