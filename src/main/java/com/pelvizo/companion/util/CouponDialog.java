/*
 * Displays one coupon's details in a non-cancelable popup and lets the user share it, copy its id
 * or close it. The constructor stores the coupon, dealer code and callback. onCreate fills the
 * views from the coupon, showing either a banner image or a text block of up to four price rows,
 * and wires the clicks. onClick forwards sharing to the CouponDialogCallback with the stored
 * dealer code, copies the id to the clipboard, or dismisses.
 */
package com.pelvizo.companion.util;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.obdaren.fcaclient.data.dealer_coupon.ListOfCouponResponse;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class CouponDialog extends Dialog implements View.OnClickListener {

    private CouponDialogCallback mCallback;
    private ListOfCouponResponse mCoupon;
    private String mDealerCode;
    private ClipboardManager mClipboard;
    private Context mContext;

    /**
     * mContext is kept for the Glide, icon and clipboard lookups in onCreate. incomingDealerCode
     * is only passed back through onShareCoupon.
     */
    public CouponDialog(@NonNull Context context, CouponDialogCallback callback, ListOfCouponResponse coupon, String incomingDealerCode) {
        super(context, 0);
        this.mContext = context;
        this.mCallback = callback;
        this.mCoupon = coupon;
        this.mDealerCode = incomingDealerCode;
    }

    public CouponDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dealer_coupon_details_popup);
        ImageView mImgBanner = findViewById(R.id.imgBanner);
        ImageView mImgClose = findViewById(R.id.imgClose);

        // Detail text views are looked up inside the description container, which is made visible
        // only when the coupon has no image URL.
        LinearLayout mLLDesc = findViewById(R.id.LLDescription);
        CustomFontTextView mTxtPakageDetails = mLLDesc.findViewById(R.id.txvPakageDetails);
        CustomFontTextView mtxvDetails1 = mLLDesc.findViewById(R.id.txvDetails1);
        CustomFontTextView mtxvDetails2 = mLLDesc.findViewById(R.id.txvDetails2);
        CustomFontTextView mtxvDetails3 = mLLDesc.findViewById(R.id.txvDetails3);
        CustomFontTextView mtxvDetails4 = mLLDesc.findViewById(R.id.txvDetails4);
        CustomFontTextView mTxvCouponId = findViewById(R.id.txvCouponID);
        CallToActionButton mBtnCouponShare = findViewById(R.id.btnShareCoupon);

        // A current brand value of 4 picks the red share icon; every other value picks the blue
        // one.
        if(4 == PelvizoApp.getInstance().getCurrentBrand()){
            mBtnCouponShare.setButtonIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_shareicon_red));
        } else {
            mBtnCouponShare.setButtonIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_shareicon_blue));
        }
        CustomFontTextView mTxvMultiIncludes = findViewById(R.id.txvMultipleItemsIncluded);
        // The includes text is parsed as HTML and can scroll within its own text view.
        mTxvMultiIncludes.setText(Html.fromHtml(mCoupon.includes));
        mTxvMultiIncludes.setMovementMethod(new ScrollingMovementMethod());

        // A present image URL shows the banner; Glide shows the placeholder while loading, on
        // error, and when the loaded model is null. Without a URL the description block is shown
        // instead.
        if (mCoupon.couponImageUrl != null) {
            mImgBanner.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load(mCoupon.couponImageUrl)
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .fallback(R.drawable.img_placeholder)
                    .into(mImgBanner);
        } else {
            mLLDesc.setVisibility(View.VISIBLE);
            // The header is set as plain text, so its <br> tags are turned into newlines.
            mTxtPakageDetails.setText(mCoupon.header.replaceAll("<br>", "\n"));

            // Each of the four rows is shown only when its price is non-empty, and it reads
            // "header price postPrice" with the price passed through Util.removeZeroAddDollar. A
            // row with an empty or null price is hidden.
            if(!TextUtils.isEmpty(mCoupon.price1)) {
                mtxvDetails1.setVisibility(View.VISIBLE);
                mtxvDetails1.setText(String.format("%s %s %s", mCoupon.priceHeader1, Util.removeZeroAddDollar(mCoupon.price1), mCoupon.postPrice1));
            } else {
                mtxvDetails1.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(mCoupon.price2)) {
                mtxvDetails2.setVisibility(View.VISIBLE);
                mtxvDetails2.setText(String.format("%s %s %s", mCoupon.priceHeader2, Util.removeZeroAddDollar(mCoupon.price2), mCoupon.postPrice2));
            } else {
                mtxvDetails2.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(mCoupon.price3)) {
                mtxvDetails3.setVisibility(View.VISIBLE);
                mtxvDetails3.setText(String.format("%s %s %s", mCoupon.priceHeader3, Util.removeZeroAddDollar(mCoupon.price3), mCoupon.postPrice3));
            } else {
                mtxvDetails3.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(mCoupon.price4)) {
                mtxvDetails4.setVisibility(View.VISIBLE);
                mtxvDetails4.setText(String.format("%s %s %s", mCoupon.priceHeader4, Util.removeZeroAddDollar(mCoupon.price4), mCoupon.postPrice4));
            } else {
                mtxvDetails4.setVisibility(View.GONE);
            }
        }
        // The label already ends in a space and the format adds another, so an id "A1" displays as
        // "Coupon ID :  A1" with two spaces.
        String couponID = String.format("%s %s", "Coupon ID : ", mCoupon.id);
        mTxvCouponId.setText(couponID);
        mBtnCouponShare.setOnClickListener(this);
        mTxvCouponId.setOnClickListener(this);
        mImgClose.setOnClickListener(this);
        // Fetched once here and reused by every copy click.
        mClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Not cancelable by back press or outside tap; the close icon or the share button
        // dismisses it.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnShareCoupon:
                mCallback.onShareCoupon(mCoupon, mDealerCode);
                dismiss();
                break;
            case R.id.imgClose:
                dismiss();
                break;
            // Copying leaves the dialog open and confirms with a long toast, whereas share
            // dismisses after invoking the callback.
            case R.id.txvCouponID:
                ClipData clip = ClipData.newPlainText("simple text", mCoupon.id);
                mClipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), R.string.coupon_id_copied, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public interface CouponDialogCallback {
         void onShareCoupon(ListOfCouponResponse coupon, String incomingDealerCode);
    }
}
