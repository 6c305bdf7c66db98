/*
 * Adapts a list of dealer coupons to RecyclerView rows. setCouponList replaces the list and dealer
 * code and redraws everything, and clear empties the list. Each row shows a category and an expiry
 * line, then either a Glide-loaded coupon image or, when there is no image URL, a text block with
 * a heading and up to four price lines. Tapping a row hands that coupon and the current dealer
 * code to CouponListAdapterCallback.
 */
package com.pelvizo.companion.features.offers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdaren.fcaclient.data.dealer_coupon.ListOfCouponResponse;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.ViewHolder> {

    public static final String TAG = CouponListAdapter.class.getName();

    /**
     * Starts empty, so getItemCount is 0 before the first setCouponList.
     */
    private ArrayList<ListOfCouponResponse> mCouponList = new ArrayList<>();
    private Context mContext;
    private CouponListAdapterCallback mCallback;
    private String mDealerCode;

    public CouponListAdapter(Context context, CouponListAdapterCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
    }

    /**
     * Stores the caller's list object itself, not a copy, so later changes to it, or a clear()
     * here, affect both sides. couponList must be non-null, because getItemCount calls size() on
     * it.
     */
    public void setCouponList(ArrayList<ListOfCouponResponse> couponList, String dealerCode) {
        this.mCouponList = couponList;
        this.mDealerCode = dealerCode;
        notifyDataSetChanged();
    }

    @Override
    public CouponListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_offers_coupon, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CouponListAdapter.ViewHolder holder, final int position) {
        // Holders are not reused. The image branch never hides the text container and the text
        // branch never touches the image, so a reused holder could keep the visibility left by an
        // earlier coupon.
        holder.setIsRecyclable(false);
        holder.mTxvCouponHeader.setText(mCouponList.get(position).category);
        // Produces "<offers_expires text> - <expires value>".
        holder.mTxvOfferExpiry.setText(String.format("%s - %s", mContext.getString(R.string.offers_expires), mCouponList.get(position).expires));
        if (mCouponList.get(position).couponImageUrl != null) {
            holder.mImgCoupon.setVisibility(View.VISIBLE);
            // The same app logo is used while loading, on load error, and when the model gives no
            // source.
            Glide.with(mContext).load(mCouponList.get(position).couponImageUrl)
                    .placeholder(R.drawable.app_logo_transparent)
                    .error(R.drawable.app_logo_transparent)
                    .fallback(R.drawable.app_logo_transparent)
                    .into(holder.mImgCoupon);
        } else {
            holder.mLlCouponContainer.setVisibility(View.VISIBLE);
            // In this branch header must be non-null. Each "<br>" becomes a newline, so
            // "Oil<br>Change" shows on two lines.
            holder.mTxvCouponHeading.setText((mCouponList.get(position).header).replaceAll("<br>", "\n"));
            // Each of the four price slots is shown only when its price is non-empty. Its text is
            // the price header, the price passed through Util.removeZeroAddDollar, and the
            // post-price text, joined by single spaces. A null header or post-price shows as
            // "null" through String.format.
            if (!TextUtils.isEmpty(mCouponList.get(position).price1)) {
                holder.mTxvCouponPriceHeader1.setVisibility(View.VISIBLE);
                holder.mTxvCouponPriceHeader1.setText(String.format("%s %s %s", mCouponList.get(position).priceHeader1, Util.removeZeroAddDollar(mCouponList.get(position).price1), mCouponList.get(position).postPrice1));
            } else {
                holder.mTxvCouponPriceHeader1.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mCouponList.get(position).price2)) {
                holder.mTxvCouponPriceHeader2.setVisibility(View.VISIBLE);
                holder.mTxvCouponPriceHeader2.setText(String.format("%s %s %s", mCouponList.get(position).priceHeader2, Util.removeZeroAddDollar(mCouponList.get(position).price2), mCouponList.get(position).postPrice2));
            } else {
                holder.mTxvCouponPriceHeader2.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mCouponList.get(position).price3)) {
                holder.mTxvCouponPriceHeader3.setVisibility(View.VISIBLE);
                holder.mTxvCouponPriceHeader3.setText(String.format("%s %s %s", mCouponList.get(position).priceHeader3, Util.removeZeroAddDollar(mCouponList.get(position).price3), mCouponList.get(position).postPrice3));
            } else {
                holder.mTxvCouponPriceHeader3.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mCouponList.get(position).price4)) {
                holder.mTxvCouponPriceHeader4.setVisibility(View.VISIBLE);
                holder.mTxvCouponPriceHeader4.setText(String.format("%s %s %s", mCouponList.get(position).priceHeader4, Util.removeZeroAddDollar(mCouponList.get(position).price4), mCouponList.get(position).postPrice4));
            } else {
                holder.mTxvCouponPriceHeader4.setVisibility(View.GONE);
            }
        }
        // The click handler captures the bound position and reads the list and mDealerCode at tap
        // time, so it reports whatever item sits at that index when tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onCouponClick(mCouponList.get(position), mDealerCode);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCouponList.size();
    }

    /**
     * Empties the same list object that setCouponList received.
     */
    public void clear() {
        mCouponList.clear();
        notifyDataSetChanged();
    }

    public interface CouponListAdapterCallback {
        void onCouponClick(ListOfCouponResponse item, String dealerCode);
    }

    /**
     * Caches row views. The heading and the four price views are looked up inside the coupon
     * container, so their ids only need to be unique under it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView mTxvCouponHeader;
        ImageView mImgCoupon;
        CustomFontTextView mTxvOfferExpiry, mTxvCouponHeading;
        CustomFontTextView mTxvCouponPriceHeader1, mTxvCouponPriceHeader2,
                mTxvCouponPriceHeader3, mTxvCouponPriceHeader4;
        LinearLayout mLlCouponContainer;


        ViewHolder(View view) {
            super(view);

            mTxvCouponHeader = view.findViewById(R.id.coupon_header);
            mImgCoupon = view.findViewById(R.id.image_coupon);
            mTxvOfferExpiry = view.findViewById(R.id.txv_offer_valid);
            mLlCouponContainer = view.findViewById(R.id.container_coupon_content);
            mTxvCouponHeading = mLlCouponContainer.findViewById(R.id.txv_coupon_header);
            mTxvCouponPriceHeader1 = mLlCouponContainer.findViewById(R.id.coupon_price_header1);
            mTxvCouponPriceHeader2 = mLlCouponContainer.findViewById(R.id.coupon_price_header2);
            mTxvCouponPriceHeader3 = mLlCouponContainer.findViewById(R.id.coupon_price_header3);
            mTxvCouponPriceHeader4 = mLlCouponContainer.findViewById(R.id.coupon_price_header4);
        }
    }

}
