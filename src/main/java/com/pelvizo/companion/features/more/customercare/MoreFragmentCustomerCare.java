/*
 * Shows the customer-care screen: a sentence containing the brand's care phone number, plus a
 * contact button and Twitter and Facebook buttons. onAttach keeps the host CustomerCareActivity,
 * which also serves as the Callback that the contact button notifies to open the contact form.
 * onCreateView logs an analytics action, inflates the layout and builds the phone sentence.
 * onViewCreated sets the toolbar and wires the three buttons. setPhoneTextColor rebuilds the
 * sentence in the current brand's color at view creation and on each brand change, so it needs the
 * phone TextView that onCreateView finds.
 */
package com.pelvizo.companion.features.more.customercare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.SocialButtonForCustomerCare;

public class MoreFragmentCustomerCare extends PelvizoFragment {

    /**
     * Application singleton, fetched in onCreate and read for the current brand each time the
     * phone sentence is rebuilt.
     */
    PelvizoApp pelvizoApp;
    private View rootview;
    private TextView     customerCarePhoneText;
    private CustomerCareActivity activity;
    private Callback             callback;
    private String               brandColorHex;
    private CallToActionButton contactButton;
    private SocialButtonForCustomerCare twitterButton;
    private SocialButtonForCustomerCare facebookButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a CustomerCareActivity fails here with a ClassCastException
            // carrying a clear message. The rest of the fragment can then use activity without
            // type checks.
            activity = (CustomerCareActivity) context;
        }catch (Exception e){
            throw new ClassCastException("Must be hosted by CustomerCareActivity");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
    }

    @Override
    protected void onReceiveBrandChangeEvent(int brand) {
        super.onReceiveBrandChangeEvent(brand);
        // Recolors the phone sentence for the new brand. This relies on onCreateView having
        // already found customerCarePhoneText.
        setPhoneTextColor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("section", "sectionOptions");
        params.put("subsection", "subSectionCustomerCare");
        // Reports one subsection view each time the fragment's view is created.
        AnalyticsUtil.adobeTrackAction("subsection",params);

        // The host activity is the Callback. This assignment compiles only because
        // CustomerCareActivity is a Callback.
        callback = activity;
        // Inflate the layout for this fragment
        rootview = inflater.inflate(R.layout.more_fragment_customer_care, container, false);

        customerCarePhoneText = rootview.findViewById(R.id.customer_care_phone_text);
        setPhoneTextColor();


        return rootview;
    }

    /**
     * Lets the fragment ask its host to switch to the contact form without knowing how the host
     * does it.
     */
    public interface Callback {
        void onEnterForm();
    }

    private View.OnClickListener contactButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            callback.onEnterForm();
        }
    };

    private View.OnClickListener twitterButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent  intent;

            try{
             String twitterId = BrandUtil.getTwitterIdByBrand();
             // Throws when the Twitter app is not installed. The catch block then builds the
             // brand's web profile URL instead of the app deep link; any other exception in this
             // block takes the same path.
             activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
             intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id="
                                    + twitterId));
             intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            catch (Exception e){
             String twitterUrl = BrandUtil.getTwitterUrlByBrand();
             intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
            }

            // Starts the intent only if some app can handle it; otherwise the tap does nothing.
            if(intent.resolveActivity(activity.getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener facebookButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + BrandUtil.getFacebookProfileIdByCurrentBrand()));
                startActivity(intent);
            } catch(Exception e) {
                String facebookUrl = BrandUtil.getFacebookUrlByBrand();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(facebookUrl));
                if(intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // pelvizoFragmentCallback comes from the base fragment. Here it sets the toolbar titles
        // and a back button labelled for the More section, which simply hands off to the host's
        // back handling.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.toolbar_more), getString(R.string.more_customer_care), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.navigation_label_more), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        // Hides both kinds of right-side toolbar control on this screen.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);


        contactButton = view.findViewById(R.id.customer_care_contact_btn);
        contactButton.setOnClickListener(contactButtonListener);

        twitterButton = view.findViewById(R.id.twitter_button);
        twitterButton.setOnClickListener(twitterButtonListener);

        facebookButton = view.findViewById(R.id.facebook_button);
        facebookButton.setOnClickListener(facebookButtonListener);

    }

    private void setPhoneTextColor(){

        // Builds a hex color string for the HTML font tag. An opaque color such as 0xFF336699
        // gives "ff336699", so the string is "#ff336699", and the next line strips the alpha to
        // leave "#336699".
        brandColorHex = "#" + Integer.toHexString(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        brandColorHex = brandColorHex.replace("#ff", "#");
        final String phoneNumber = BrandUtil.getCustomerCareBrandNumber();

        // A bold, brand-colored number, e.g. <b><font color=#336699>NUMBER</font></b>.
        String coloredPhoneNumber = "<b>" + getColoredSpanned(phoneNumber, brandColorHex) + "</b>";

        // The two string resources surround the number. The cast lets spans be added to the parsed
        // text below.
        final Spannable html = (Spannable) Html.fromHtml(getString(R.string.customer_care_text1)
                + " " + coloredPhoneNumber + " " + getString(R.string.customer_care_text2));

        NoUnderlineClickableSpan clickableSpan = new NoUnderlineClickableSpan() {

            @Override
            public void onClick(View widget) {
                // Tapping the number hands it to the call utility, with a dialog title formatted
                // from the number.
                Util.makePhoneCallIntent(phoneNumber, activity, String.format(getString(R.string.phone_call_customer_care_number_dialog_title), phoneNumber), null);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        // Both spans cover the number's measured position in the rendered text.
        int phoneStart = html.toString().indexOf(phoneNumber);
        // indexOf searches the rendered text with its tags removed and finds the first place the
        // number appears. If the number is absent (-1), the sentence is shown without the tappable
        // span.
        if (phoneStart >= 0) {
            int phoneEnd = phoneStart + phoneNumber.length();
            html.setSpan(clickableSpan, phoneStart, phoneEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            html.setSpan(new StyleSpan(Typeface.BOLD), phoneStart, phoneEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        customerCarePhoneText.setClickable(true);
        customerCarePhoneText.setText(html);

        customerCarePhoneText.setLinkTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpan.
        customerCarePhoneText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private String getColoredSpanned(String text, String color) {

        // e.g. ("555", "#336699") returns <font color=#336699>555</font>.
        return "<font color=" + color + ">" + text + "</font>";
    }
}
