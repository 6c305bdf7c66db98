/*
 * Shows a full-screen promotional banner whose texts come from intent extras and whose background
 * image is loaded from a URL string resource. Closing it, tapping its call-to-action button, or
 * tapping the special-offer link all finish the activity with a slide animation. Each one also
 * writes a close count and, for the close and button paths, a close time to shared preferences.
 * Only the special-offer link returns RESULT_OK with a "btnClick" extra.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.SubscriptSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.SharedPreferenceManager;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Calendar;
import java.util.Date;

public class Buy3BannerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra keys for the banner texts, read once in onCreate.
     */
    public static final String BUY_3_BANNER_HEADING = "buy3_banner_heading";
    public static final String BUY_3_BANNER_SUB_HEADING = "buy3_banner_sub_heading";
    public static final String BUY_3_BANNER_CONTENT = "buy3_banner_content";
    public static final String BUY_3_BANNER_SUB_CONTENT = "buy3_banner_sub_content";
    public static final String BUY_3_BANNER_VIEW_SPECIAL_OFFER = "buy3_banner_view_special_offer";

    private CustomFontTextView mTxvBuy3Heading;
    private CustomFontTextView mTxvBuy3SubHeading;
    private CustomFontTextView mTxvBuy3Content;
    private CustomFontTextView mTxvBuy3SubContent;
    private CustomFontTextView mTxvViewSpecialOffer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy3_banner);

        mTxvBuy3Heading = findViewById(R.id.txvBuy3Heading);
        mTxvBuy3SubHeading = findViewById(R.id.txvBuy3SubHeading);
        mTxvBuy3Content = findViewById(R.id.txvBuy3Content);
        mTxvBuy3SubContent = findViewById(R.id.txvBuy3SubContent);
        mTxvViewSpecialOffer = findViewById(R.id.txvViewSpecialOffer);
        ImageView imvBackgroundImage = findViewById(R.id.imvBackgroundImage);

        ImageView imvCloseIcon = findViewById(R.id.imvCloseIcon);
        Intent intent = getIntent();
        if (null != intent) {
            mTxvBuy3Heading.setText(intent.getStringExtra(BUY_3_BANNER_HEADING));
            mTxvBuy3SubHeading.setText(intent.getStringExtra(BUY_3_BANNER_SUB_HEADING));
            // The content text goes through setSubScript so that a registered-mark character after
            // the first position is shown as subscript.
            setSubScript(mTxvBuy3Content,intent.getStringExtra(BUY_3_BANNER_CONTENT));
            mTxvBuy3SubContent.setText(intent.getStringExtra(BUY_3_BANNER_SUB_CONTENT));
            mTxvViewSpecialOffer.setText(intent.getStringExtra(BUY_3_BANNER_VIEW_SPECIAL_OFFER));
        }

        handleViewSpecialOffer();


        // The same color is shown while loading, when the load fails, and when the URL is null, so
        // the background never stays blank.
        Glide.with(this).load(getString(R.string.buy3_banner_url))
                .placeholder(R.color.bg330)
                .error(R.color.bg330)
                .fallback(R.color.bg330)
                .into(imvBackgroundImage);

        CallToActionButton mCallToActionButton = findViewById(R.id.calltoactionbutton);
        mCallToActionButton.setButtonText(getString(R.string.buy3_banner_view_offer));
        mCallToActionButton.setPageName(getString(R.string.buy3_banner_page_name));

        imvCloseIcon.setOnClickListener(this);

        mCallToActionButton.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.imvCloseIcon) {
            AnalyticsUtil.adobeTrackAction("ctaClick",true,
                    "ctaClick","close | Buy3 Offer banner",getString(R.string.buy3_banner_page_name));
            // The close and button branches share the same bookkeeping. Before the time from
            // Util.getParticularTime the stored count goes up by one, for example 1 becomes 2.
            // From that time on it is set straight to 3. The current time is stored either way.
            int closeCount = SharedPreferenceManager.getDirectConnectionBannerCloseCount(this);

            Date date = Calendar.getInstance().getTime();
            long currentTime = date.getTime();

            if (currentTime >= Util.getParticularTime()) {
                SharedPreferenceManager.setDirectConnectionBannerCloseCount(this,3);
            } else {
                SharedPreferenceManager.setDirectConnectionBannerCloseCount(this,closeCount+1);
            }

            SharedPreferenceManager.setDirectConnectionBannerCloseTime(this,
                    new Date().getTime());
            finish();
            overridePendingTransition(R.anim.slide_out_up,R.anim.slide_in_down);

        } else if (viewId == R.id.calltoactionbutton) {
            // Same count and time update as the close icon, but without the analytics call or a
            // result for the caller.
            int closeCount = SharedPreferenceManager.getDirectConnectionBannerCloseCount(this);
            Date date = Calendar.getInstance().getTime();
            long currentTime = date.getTime();

            if (currentTime >= Util.getParticularTime()) {
                SharedPreferenceManager.setDirectConnectionBannerCloseCount(this,3);
            } else {
                SharedPreferenceManager.setDirectConnectionBannerCloseCount(this,closeCount+1);
            }

            SharedPreferenceManager.setDirectConnectionBannerCloseTime(this,
                    new Date().getTime());
            finish();
            overridePendingTransition(R.anim.slide_out_up,R.anim.slide_in_down);

        }
    }


    private void handleViewSpecialOffer() {
        // Makes the first 19 characters of the special-offer string a clickable link, underlined
        // and drawn in the current brand's main color.
        SpannableString specialOffer = new SpannableString(getString(R.string.buy_save_special));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AnalyticsUtil.adobeTrackAction("ctaClick",true,
                        "ctaClick","View Special Offers | Buy3 Offer banner",getString(R.string.buy3_banner_page_name));
                // The close runs 200 ms after the tap. It sets the count to 3 and returns
                // RESULT_OK with "btnClick" true, but does not update the close time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferenceManager.setDirectConnectionBannerCloseCount(Buy3BannerActivity.this,3);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("btnClick",true);
                        setResult(Activity.RESULT_OK,returnIntent);
                        finish();
                        overridePendingTransition(R.anim.slide_out_up,R.anim.slide_in_down);
                    }
                }, 200);
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setUnderlineText(true);
                textPaint.setColor(ContextCompat.getColor(Buy3BannerActivity.this,BrandUtil.getBrandColorMain(PelvizoApp.getInstance().getCurrentBrand())));
            }
        };

        // Because the span is EXCLUSIVE_INCLUSIVE, text inserted at its end is also covered by the
        // link.
        specialOffer.setSpan(clickableSpan,0,
                19,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mTxvViewSpecialOffer.setText(specialOffer);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        mTxvViewSpecialOffer.setMovementMethod(LinkMovementMethod.getInstance());
    }


    private void setSubScript(CustomFontTextView txvBuy3Content, String stringExtra) {
        SpannableString spannableString = new SpannableString(stringExtra);
        // Only the first '®' is styled, and only when it is not the first character. For "Brand®
        // offer" the mark at index 5 becomes subscript, while a string without one, or starting
        // with one, is set as plain text.
        int position = stringExtra.indexOf('®');
        if (position > 0) {
            spannableString.setSpan(new SubscriptSpan(), position, position + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txvBuy3Content.setText(spannableString);
        } else {
            txvBuy3Content.setText(stringExtra);
        }

    }

}
