/*
 * Feeds a RecyclerView in one of two modes: general mode lists place autocomplete predictions, and
 * typed mode lists dealer or autobody-shop locations from either a full or a filtered list. The
 * setters store their lists and refresh only when that list is the one currently on screen. The
 * switch methods change the mode flags and always refresh. onBindViewHolder and getItemCount read
 * the same active list, so they stay in step. Each bound row sends its taps to the callback, and
 * most taps are also reported to analytics first.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.networking.autobodylocator.AutobodyShop;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

public class OssLocationListAdapter extends RecyclerView.Adapter<OssLocationListAdapter.ViewHolder> {

    public static final String TAG = OssLocationListAdapter.class.getName();

    /**
     * Used both as the analytics action name and as the evar/prop key when a dealer row is tapped.
     */
    private static final String DEALER_SEARCH_RESULT_TAP = "dealerSearchResultTap";

    /**
     * Receives every user action raised by the rows. onGetEstimateClick is called with the shop's
     * shop id, body shop id and body shop location id, in that order.
     */
    public interface OssLocationListAdapterCallback {
        void onBookNowClick(PelvizoDealer dealer);
        void onGetEstimateClick(String locationId, String shopId, String bodyShopLocationId);
        void onPhoneNumberClick(String phone);
        void onGeneralLocationClicked(AutocompletePrediction place);
        void onTypeLocationClicked(PelvizoLocationInterface location);
    }
    /**
     * Set once in the constructor and read inside the click listeners when a tap happens.
     */
    OssLocationListAdapterCallback callback;

    private Context mContext;
    /**
     * Passed to getLocationIcon when a row is bound. It starts as the app's current brand and
     * changes through setBrand.
     */
    int brand;

    /**
     * Shown only in general mode. A null list counts as zero rows.
     */
    ArrayList<AutocompletePrediction> generalLocations;

    /**
     * Full typed list. useFilteredTypeLocations decides whether this list or typeLocationsFiltered
     * is shown.
     */
    ArrayList<? extends PelvizoLocationInterface> typeLocations;
    ArrayList<? extends PelvizoLocationInterface> typeLocationsFiltered;
    /**
     * Origin used for distance text. When it is null, the distance view is made visible but its
     * text is not set.
     */
    LatLng typedLocationsSearchFromLocation;

    /**
     * Defaults to false, so the adapter starts in typed mode showing the unfiltered list.
     */
    boolean inGeneralLocationsMode;
    /**
     * Read only while in typed mode.
     */
    boolean useFilteredTypeLocations;

    public OssLocationListAdapter(Context context, OssLocationListAdapterCallback callback) {
        this.mContext = context;
        this.callback = callback;
        this.brand = PelvizoApp.getInstance().getCurrentBrand();
    }

    /**
     * Refreshes every row so that the icons are looked up again with the new brand.
     */
    public void setBrand(int newBrand){
        this.brand = newBrand;
        notifyDataSetChanged();
    }

    /**
     * Refreshes only in general mode. Otherwise the list is kept until
     * switchToGeneralLocationsMode, which refreshes by itself.
     */
    public void setGeneralLocations(final ArrayList<AutocompletePrediction> generalLocations) {
        this.generalLocations = generalLocations;
        if (inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<AutocompletePrediction> getGeneralLocations() {
        return this.generalLocations;
    }

    /**
     * Refreshes in any typed mode, even when the filtered list is the one on screen.
     */
    public void setTypedLocations(final ArrayList<? extends PelvizoLocationInterface> typeLocations, final LatLng typedLocationsSearchFromLocation) {
        this.typeLocations = typeLocations;
        this.typedLocationsSearchFromLocation = typedLocationsSearchFromLocation;
        if (!inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    /**
     * Either list can be null if its setter was never called.
     */
    public ArrayList<? extends PelvizoLocationInterface> getTypedLocations(final boolean filtered){
        if(filtered){
            return typeLocationsFiltered;
        }else{
            return typeLocations;
        }
    }

    /**
     * Refreshes only when the filtered list is the one being shown, that is, typed mode with the
     * filtered flag set.
     */
    public void setTypedLocationsFiltered(final ArrayList<? extends PelvizoLocationInterface> typeLocationsFiltered ) {
        this.typeLocationsFiltered = typeLocationsFiltered;
        if (!inGeneralLocationsMode) {
            if(useFilteredTypeLocations){
                notifyDataSetChanged();
            }
        }
    }


    /**
     * Forwards the prediction to the callback with no analytics call, unlike the row tap paths.
     */
    public void selectGeneralLocation(AutocompletePrediction item) {
        callback.onGeneralLocationClicked(item);
    }

    /**
     * A full refresh is needed because both the row count and the row content change with the
     * mode.
     */
    public void switchToGeneralLocationsMode() {
        inGeneralLocationsMode = true;
        notifyDataSetChanged();
    }

    /**
     * Sets both flags before refreshing so that getItemCount and onBindViewHolder read the new
     * list.
     */
    public void switchToTypedLocationsMode(final boolean filtered) {
        inGeneralLocationsMode = false;
        useFilteredTypeLocations = filtered;
        notifyDataSetChanged();
    }

    public boolean isInGeneralLocationsMode() {
        return inGeneralLocationsMode;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // One layout serves every mode and row kind, so viewType is ignored. Each bind shows or
        // hides the parts it needs.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_location_simple_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        PelvizoLocationInterface location;
        // Marks the holder as not recyclable while this flag stays false, so it is not handed to
        // another position. Each branch below sets only the views it touches.
        holder.setIsRecyclable(false);
        if (inGeneralLocationsMode) {
            // The position indexes generalLocations directly, because getItemCount returns that
            // list's size in this mode.
            final AutocompletePrediction item = generalLocations.get(position);
            location = null;
            // Numbers rows from 1. For position 0 with primary text "Springfield", the title is "1
            // . Springfield". Passing null asks for the text without match styling.
            holder.title.setText(String.format("%s . %s", (position + 1), item.getPrimaryText(null)));
            holder.distance.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.subTitle.setText(item.getSecondaryText(null));
            holder.mTxvPhone.setVisibility(View.GONE);

            holder.mTxvOssBadge.setVisibility(View.GONE);
            holder.ossBadge.setVisibility(View.GONE);
            holder.mBtnBookNow.setVisibility(View.GONE);
            holder.mBtnGetEstimate.setVisibility(View.GONE);
            holder.mImgExpressLogo.setVisibility(View.GONE);
            holder.mImgPickUpNDrop.setVisibility(View.GONE);
            holder.mImgPowerBrokers.setVisibility(View.GONE);
            // Hides the container of buttons and badges, since predictions carry only two lines of
            // text.
            holder.mRlContainer.setVisibility(View.GONE);
            // The click listener reads the position back from the tag, and reads the list field at
            // click time, not at bind time.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onGeneralLocationClicked(generalLocations.get((int)holder.itemView.getTag()));
                }
            });
        } else {

            // Picks the list with the same flag that getItemCount uses, so the position stays
            // within bounds.
            if(useFilteredTypeLocations) {
                location = this.typeLocationsFiltered.get(position);
            }else {
                location = this.typeLocations.get(position);
            }
            String locationClassName = "";
            PelvizoDealer dealer = null;
            AutobodyShop autobodyShop = null;
            // The class name is compared with two exact fully qualified names, ignoring case, so a
            // subclass matches neither. If location is null, getClass throws inside the try, the
            // error is logged, and both references stay null. In that case neither branch below
            // runs and the row keeps its inflated state.
            try {
                locationClassName = location.getClass().getName();
                if(locationClassName.equalsIgnoreCase("com.pelvizo.companion.data.PelvizoDealer")) {
                    dealer = (PelvizoDealer) location;
                }else if(locationClassName.equalsIgnoreCase("com.pelvizo.companion.networking.autobodylocator.AutobodyShop")) {
                    autobodyShop = (AutobodyShop) location;
                }

            } catch (Exception e) {
                Log.e("ClassCastException", "Error while casting object");
            }

            if(dealer != null){

                // Only the badge text depends on OSS support. The visibility of the badge
                // container is not changed here.
                holder.mTxvOssBadge.setText(dealer.supportsOSS() ? mContext.getString(R.string.ace_oss) : mContext.getString(R.string.ace_moparapp));

                // Book Now is shown only for OSS dealers. Its listener first logs the start action
                // and then hands the dealer to the callback.
                if (dealer.supportsOSS()){
                    holder.mBtnBookNow.setVisibility(View.VISIBLE);
                    holder.mBtnBookNow.setPageName(mContext.getString(R.string.oss_location_details_title));
                    final PelvizoDealer finalDealer = dealer;
                    holder.mBtnBookNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                            callback.onBookNowClick(finalDealer);
                        }
                    });
                }else{
                    holder.mBtnBookNow.setVisibility(View.GONE);
                }
                if(dealer.hasExpressLube()){
                    holder.mImgExpressLogo.setVisibility(View.VISIBLE);
                }else{
                    holder.mImgExpressLogo.setVisibility(View.GONE);
                }
                if(dealer.hasPUDO()){
                    holder.mImgPickUpNDrop.setVisibility(View.VISIBLE);
                }else{
                    holder.mImgPickUpNDrop.setVisibility(View.GONE);
                }

                // The first non-empty number wins, checked in this order: main, sales, service,
                // parts, body shop. For example, an empty main phone with a set sales phone shows
                // the sales number. If all five are empty, the phone view is hidden.
                String dealerPhone = null;
                if(!TextUtils.isEmpty(dealer.getPhone())){
                    dealerPhone = dealer.getPhone();
                }else if(!TextUtils.isEmpty(dealer.getSalesPhone())){
                    dealerPhone = dealer.getSalesPhone();
                }else if(!TextUtils.isEmpty(dealer.getServicePhone())){
                    dealerPhone = dealer.getServicePhone();
                }else if(!TextUtils.isEmpty(dealer.getPartsPhone())){
                    dealerPhone = dealer.getPartsPhone();
                }else if(!TextUtils.isEmpty(dealer.getBodyShopPhone())){
                    dealerPhone = dealer.getBodyShopPhone();
                }

                if (dealerPhone != null) {
                    // The formatted number is underlined across its whole length. The click still
                    // passes the unformatted number to the callback.
                    SpannableString content = new SpannableString(Util.formatPhoneNumber(dealerPhone));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    holder.mTxvPhone.setText(content);
                    holder.mTxvPhone.setVisibility(View.VISIBLE);
                    final String finalDealerPhone = dealerPhone;
                    holder.mTxvPhone.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            AnalyticsUtil
                                .adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", "Phone Number",
                                    mContext.getString(R.string.oss_location_details_title));
                            callback.onPhoneNumberClick(finalDealerPhone);
                        }
                    });
                } else {
                    holder.mTxvPhone.setVisibility(View.GONE);
                }

                // The title uses the same numbering as general mode. Position 2 with the title
                // "Main Street" becomes an underlined "3 . Main Street".
                SpannableString shortDealerName = new SpannableString(String.format("%s . %s", (position + 1), dealer.getLocationTitle()));
                shortDealerName.setSpan(new UnderlineSpan(),0,shortDealerName.length(),0);
                holder.title.setText(shortDealerName);
                holder.distance.setVisibility(View.VISIBLE);
                if (typedLocationsSearchFromLocation != null){
                    // The distance string from the location is inserted into the
                    // dealer_miles_format resource, formatted with Locale.US.
                    String distance= dealer.getLocationDistanceMiles(typedLocationsSearchFromLocation.latitude, typedLocationsSearchFromLocation.longitude);
                    holder.distance.setText(String.format(Locale.US,holder.itemView.getContext().getResources().getString(R.string.dealer_miles_format), distance));
                }
                // getLocationIcon is called once to test for null and again to set the drawable.
                if (dealer.getLocationIcon(holder.itemView.getContext(),brand) == null) {
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(dealer.getLocationIcon(holder.itemView.getContext(),brand));
                }
                // The address is shown only when street, city, state and zip are all non-empty. It
                // is laid out as "street\ncity, state zip", with the zip passed through
                // Util.formatZipCode.
                if (TextUtils.isEmpty(dealer.getAddress()) ||
                        TextUtils.isEmpty(dealer.getCity()) ||
                        TextUtils.isEmpty(dealer.getState()) ||
                        TextUtils.isEmpty(dealer.getZipCode())) {
                    holder.subTitle.setVisibility(View.GONE);
                } else {
                    holder.subTitle.setVisibility(View.VISIBLE);
                    String addressInfo = dealer.getAddress()
                            + "\n"
                            + dealer.getCity()
                            + ", "
                            + dealer.getState()
                            + " "
                            + Util.formatZipCode(dealer.getZipCode());
                    holder.subTitle.setText(addressInfo);
                }

                final PelvizoDealer finalDealer = dealer;
                // A row tap logs the tap action, then logs again with the row title (for example
                // "1 . Main Street") as the evar/prop value, and then passes the dealer to the
                // callback.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtil.adobeTrackAction(DEALER_SEARCH_RESULT_TAP, DEALER_SEARCH_RESULT_TAP, "default", null);
                        PropsAndEvars linksData = new PropsAndEvars();
                        linksData.addBothEvarAndProp(DEALER_SEARCH_RESULT_TAP, holder.title.getText().toString());
                        AnalyticsUtil.adobeTrackActionWithGlobals(DEALER_SEARCH_RESULT_TAP, linksData);
                        callback.onTypeLocationClicked(finalDealer);
                    }
                });
            } else if (autobodyShop != null){

                // Autobody shops never show the OSS badge. Book Now is not touched in this branch.
                holder.mTxvOssBadge.setVisibility(View.GONE);
                holder.ossBadge.setVisibility(View.GONE);

                // Get Estimate appears only when the shop id, body shop id and body shop location
                // id are all non-empty, because the callback needs all three.
                if (!TextUtils.isEmpty(autobodyShop.getShopId()) && !TextUtils.isEmpty(autobodyShop.getBodyShopId()) && !TextUtils.isEmpty(autobodyShop.getBodyShopLocationId())){
                    holder.mBtnGetEstimate.setVisibility(View.VISIBLE);
                    holder.mBtnGetEstimate.setPageName(mContext.getString(R.string.page_title_oss_get_estimate));
                    holder.mBtnGetEstimate.setButtonRightIcon(ContextCompat.getDrawable(mContext, R.drawable.icn_arrow_right_bttn));
                    final AutobodyShop finalShop = autobodyShop;
                    holder.mBtnGetEstimate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onGetEstimateClick(finalShop.getShopId(), finalShop.getBodyShopId(), finalShop.getBodyShopLocationId());
                        }
                    });
                }else{
                    holder.mBtnGetEstimate.setVisibility(View.GONE);
                }
                holder.mImgExpressLogo.setVisibility(View.GONE);
                holder.mImgPickUpNDrop.setVisibility(View.GONE);
                holder.mImgPowerBrokers.setVisibility(View.GONE);

                // Shops have a single phone field, with no fallback chain as dealers have.
                if (!TextUtils.isEmpty(autobodyShop.getPhone())) {
                    final String finalDealerPhone = autobodyShop.getPhone();
                    SpannableString content = new SpannableString(Util.formatPhoneNumber(finalDealerPhone));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    holder.mTxvPhone.setText(content);
                    holder.mTxvPhone.setVisibility(View.VISIBLE);
                    holder.mTxvPhone.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            AnalyticsUtil
                                    .adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", "Phone Number",
                                            mContext.getString(R.string.page_title_oss_get_estimate));
                            callback.onPhoneNumberClick(finalDealerPhone);
                        }
                    });
                } else {
                    holder.mTxvPhone.setVisibility(View.GONE);
                }

                // Unlike a dealer, a shop with an empty title hides the title view instead of
                // showing only a number.
                if (!TextUtils.isEmpty(autobodyShop.getLocationTitle())) {
                    SpannableString shortDealerName = new SpannableString(String.format("%s . %s", (position + 1), autobodyShop.getLocationTitle()));
                    shortDealerName.setSpan(new UnderlineSpan(), 0, shortDealerName.length(), 0);
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(shortDealerName);
                } else {
                    holder.title.setVisibility(View.GONE);
                }
                holder.distance.setVisibility(View.VISIBLE);
                if (typedLocationsSearchFromLocation != null){
                    String distance= autobodyShop.getLocationDistanceMiles(typedLocationsSearchFromLocation.latitude, typedLocationsSearchFromLocation.longitude);
                    holder.distance.setText(String.format(Locale.US,holder.itemView.getContext().getResources().getString(R.string.dealer_miles_format), distance));
                }
                if (autobodyShop.getLocationIcon(holder.itemView.getContext(),brand) == null) {
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(autobodyShop.getLocationIcon(holder.itemView.getContext(),brand));
                }
                // Same four-part rule as for dealers, using address1 and getZipcode.
                if (TextUtils.isEmpty(autobodyShop.getAddress1()) ||
                        TextUtils.isEmpty(autobodyShop.getCity()) ||
                        TextUtils.isEmpty(autobodyShop.getState()) ||
                        TextUtils.isEmpty(autobodyShop.getZipcode())) {
                    holder.subTitle.setVisibility(View.GONE);
                } else {
                    holder.subTitle.setVisibility(View.VISIBLE);
                    String addressInfo = autobodyShop.getAddress1()
                            + "\n"
                            + autobodyShop.getCity()
                            + ", "
                            + autobodyShop.getState()
                            + " "
                            + Util.formatZipCode(autobodyShop.getZipcode());
                    holder.subTitle.setText(addressInfo);
                }

                // The cast back to AutobodyShop at click time holds because this branch runs only
                // when the location's class name matched AutobodyShop.
                final PelvizoLocationInterface finalLocation = location;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PropsAndEvars linksData = new PropsAndEvars();
                        linksData.addBothEvarAndProp("favoriteShop",
                                ((AutobodyShop) finalLocation).getCompanyName());
                        AnalyticsUtil.adobeTrackAction("favoriteShop", linksData);
                        callback.onTypeLocationClicked(finalLocation);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Follows the same mode and filter flags as onBindViewHolder. A list that was never set
        // gives zero rows.
        if (inGeneralLocationsMode) {
            return generalLocations != null ? generalLocations.size() : 0;
        } else {
            if(useFilteredTypeLocations) {
                return typeLocationsFiltered != null ? typeLocationsFiltered.size() : 0;
            } else {
                return typeLocations != null ? typeLocations.size() : 0;
            }
        }
    }

    /**
     * Caches every view the binder touches, looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subTitle;
        TextView distance;
        ImageView icon;
        LinearLayout ossBadge;
        CustomFontTextView mTxvOssBadge;
        CustomFontTextView mTxvPhone;
        CallToActionButton mBtnBookNow;
        CallToActionButton mBtnGetEstimate;
        ImageView mImgExpressLogo;
        ImageView mImgPickUpNDrop;
        ImageView mImgPowerBrokers;
        RelativeLayout mRlContainer;


        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            distance = (TextView) itemView.findViewById(R.id.distance);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            subTitle = (TextView) itemView.findViewById(R.id.subTitle);
            ossBadge = (LinearLayout) itemView.findViewById(R.id.ll_badge);
            // The badge text is looked up inside the ll_badge container, so that container must be
            // found first.
            mTxvOssBadge =  (CustomFontTextView) ossBadge.findViewById(R.id.txv_oss_badge);
            mTxvPhone = (CustomFontTextView) itemView.findViewById(R.id.dealer_phone_number);
            mBtnBookNow = (CallToActionButton) itemView.findViewById(R.id.btn_book_now);
            mBtnGetEstimate = (CallToActionButton) itemView.findViewById(R.id.btn_get_estimate);
            mImgExpressLogo = (ImageView) itemView.findViewById(R.id.img_express_logo);
            mImgPickUpNDrop = (ImageView) itemView.findViewById(R.id.img_pick_up_drop);
            mImgPowerBrokers = (ImageView) itemView.findViewById(R.id.img_power_broker_logo);
            mRlContainer = (RelativeLayout) itemView.findViewById(R.id.rl_container);
        }
    }

}
