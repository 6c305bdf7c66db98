/*
 * Shows a rating prompt with yes, no and don't-ask-again buttons and reports the choice to a
 * callback. The callback arrives as a Parcelable in the arguments bundle under CALLBACK_KEY.
 * onCreate reads it, and onCreateView builds the view and wires each button. Every button
 * dismisses the dialog first and then calls its matching callback method, skipping the call when
 * no callback was supplied.
 */
package com.pelvizo.companion.features.rating;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

public class RatingPromptDialog extends DialogFragment {

    public static final String CALLBACK_KEY = "callback";

    private RatingPromptCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
        // getArguments() must be non-null here, so the dialog has to be created with an arguments
        // bundle. A missing key leaves callback null, and the buttons then only dismiss.
        callback = getArguments().getParcelable(CALLBACK_KEY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_rating_prompt, container, false);

        // A tap outside would close the dialog without reaching any callback, so it is turned off.
        getDialog().setCanceledOnTouchOutside(false);

        // A transparent window background lets the layout's own background show. If this fails,
        // the exception is logged through the app instance when one exists, and the dialog is
        // still built.
        try {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().stacktrace("caught_exception", RatingPromptDialog.class.getName(), e);
            }
        }

        TextView messageTextView = (TextView)view.findViewById(R.id.text_rating_prompt_message);
        messageTextView.setText(getString(R.string.rating_prompt_message, BrandUtil.getBrandedAppName()));

        final View noButton = view.findViewById(R.id.btn_rating_prompt_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(callback != null) {
                    callback.onNo();
                }
            }
        });
        final View yesButton = view.findViewById(R.id.btn_rating_prompt_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(callback != null) {
                    callback.onYes();
                }
            }
        });
        final View dontAskAgainButton = view.findViewById(R.id.btn_rating_prompt_dont_ask_again);
        dontAskAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(callback != null) {
                    callback.onDontAskAgain();
                }
            }
        });

        return view;
    }

    public interface RatingPromptCallback extends Parcelable {
        void onYes();
        void onNo();
        void onDontAskAgain();
    }
}
