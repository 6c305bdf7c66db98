/*
 * Customizes the account-information tab after the inherited view setup: it shows a toolbar back
 * button and a Save text button using the inherited listeners, retitles the personal-information
 * heading and relabels the main button as Save.
 */
package com.pelvizo.companion.features.more.account;

import android.os.Bundle;
import android.view.View;

import com.pelvizo.companion.R;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class YourAccountAccountInformationFragmentTab extends UpdateAccountInformationBaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Called first so the inherited setup runs before this tab's text is applied.
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back_default_content_description), backListener);
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.all_save), saveListener);

        CustomFontTextView informationTitle = (CustomFontTextView) view.findViewById(R.id.update_account_information_personal_information_title);
        // Null checks let the shared layout omit either view without crashing.
        if(informationTitle != null) {
            informationTitle.setText(getString(R.string.more_account_title_personal_information));
        }

        CallToActionButton saveButton = (CallToActionButton) view.findViewById(R.id.update_account_information_main_button);
        if(saveButton != null) {
            saveButton.setButtonText(getString(R.string.all_save));
        }
    }
}
