/*
 * Shows the modal for a user with no preferred dealer. The close icon finishes with the default
 * RESULT_CANCELED. The find-dealer button returns RESULT_OK with NO_PREFERRED_RESULT_KEY set to
 * FIND_A_DEALER_RESULT, so the launching activity can tell the two exits apart.
 */
package com.pelvizo.companion.features.more.dealer.oss.servicemodals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class OSSActivityModalNoPreferred extends AppStateListenerActivity {

    /**
     * Callers read the result intent's extra under NO_PREFERRED_RESULT_KEY and compare it with
     * FIND_A_DEALER_RESULT; the close path sends no intent, so the extra is absent there.
     */
    public static final String NO_PREFERRED_RESULT_KEY = "no_preferred_result_key";
    public static final String FIND_A_DEALER_RESULT = "find_a_dealer_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oss_modal_no_preferred);
        CustomFontTextView title = (CustomFontTextView) findViewById(R.id.custom_dialog_title);
        title.setText(R.string.oss_modal_title);
        final ImageView closeButton = (ImageView) findViewById(R.id.custom_dialog_x_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_modal));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final CallToActionButton findDealerButton = (CallToActionButton) findViewById(R.id.button_find_dealer);
        findDealerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(NO_PREFERRED_RESULT_KEY, FIND_A_DEALER_RESULT);
                // The result must be set before finish, because finish is what delivers the
                // current result to the caller.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
