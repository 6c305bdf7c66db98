/*
 * Feeds one RecyclerView from one of two sources, chosen by a mode flag: place autocomplete
 * predictions, or typed locations that are bound as PelvizoDealer rows. getItemCount and
 * onBindViewHolder branch on the same two flags, inGeneralLocationsMode and
 * useFilteredTypeLocations, so they always read the same list. Each setter stores its list, and
 * refreshes only when that list is the one on screen. The mode switches always refresh. Taps on
 * rows, phone numbers and coupon buttons all leave through DealerListAdapterCallback. Phone and
 * coupon taps record an analytics action before the callback runs.
 */
package com.pelvizo.companion.features.offers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * RecyclerView adapter showing either general location predictions or a list of dealers
 */
public class DealerListAdapter extends RecyclerView.Adapter<DealerListAdapter.ViewHolder> {

    // Static fields
    public static final String TAG = DealerListAdapter.class.getName();
    private static final String DEALER_SEARCH_RESULT_TAP = "dealerSearchResultTap";

    // Adapter data
    private boolean inGeneralLocationsMode;
    /**
     * Read only in general mode. A null list is allowed and counts as zero rows.
     */
    private ArrayList<AutocompletePrediction> generalLocations;
    private ArrayList<?extends PelvizoLocationInterface> typeLocations; // Dealers are of this type right now
    /**
     * Never derived from typeLocations here. Callers supply it through setTypedLocationsFiltered,
     * and it is read instead of typeLocations only while useFilteredTypeLocations is set.
     */
    private ArrayList<?extends PelvizoLocationInterface> typeLocationsFiltered;
    /**
     * Origin for the distance text on each dealer row. When it is null, the distance view is left
     * as inflated.
     */
    private LatLng typedLocationsSearchFromLocation;
    /**
     * Set only by switchToTypedLocationsMode, and ignored while in general mode.
     */
    private boolean useFilteredTypeLocations;

    // Miscellaneous
    private Context mContext;
    /**
     * Receives every tap event. The click handlers call it without a null check.
     */
    private DealerListAdapterCallback callback;
    /**
     * Passed to getLocationIcon, so the preferred-dealer icon can differ per brand. It starts from
     * the app's current brand.
     */
    private int brand;

    public DealerListAdapter(Context context, DealerListAdapterCallback callback) {

        mContext = context;
        this.callback = callback;

        // Get starting brand from global app
        this.brand = PelvizoApp.getInstance().getCurrentBrand();
    }

    /**
     * Every row is rebound because each dealer icon depends on the brand.
     */
    public void setBrand(final int brand) {
        this.brand = brand;
        notifyDataSetChanged(); // TODO Maybe use more selective calls to notifyDataSetChanged()...
    }

    /**
     * Stores the reference as given. If typed mode is showing, no refresh happens here; the new
     * list appears when switchToGeneralLocationsMode refreshes.
     */
    public void setGeneralLocations(ArrayList<AutocompletePrediction> locations) {
        generalLocations = locations;

        if (inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<AutocompletePrediction> getGeneralLocations() {
        return generalLocations;
    }

    /**
     * The list and the search origin are replaced together, so distances are measured from the
     * origin that came with the current list.
     */
    public void setTypedLocations(ArrayList<?extends PelvizoLocationInterface> locations, LatLng searchFromLocation) {
        typeLocations = locations;
        typedLocationsSearchFromLocation = searchFromLocation;

        if (!inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the stored reference, which is null if that list was never set.
     */
    public ArrayList<?extends PelvizoLocationInterface> getTypedLocations(boolean filtered) {
        if (filtered) {
            return typeLocationsFiltered;
        } else {
            return typeLocations;
        }
    }

    /**
     * Refreshes only when the filtered typed list is the one currently shown.
     */
    public void setTypedLocationsFiltered(ArrayList<?extends PelvizoLocationInterface> locations) {
        typeLocationsFiltered = locations;

        if (!inGeneralLocationsMode && useFilteredTypeLocations) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sends the prediction to the callback exactly as a row tap would, without needing a bound
     * row.
     */
    public void selectGeneralLocation(AutocompletePrediction location){
        callback.onGeneralLocationClicked(location);
    }

    public void switchToGeneralLocationsMode() {
        inGeneralLocationsMode = true;
        notifyDataSetChanged();
    }

    /**
     * useFilteredList decides whether rows come from typeLocationsFiltered or from typeLocations.
     */
    public void switchToTypedLocationsMode(boolean useFilteredList) {
        inGeneralLocationsMode = false;
        useFilteredTypeLocations = useFilteredList;
        notifyDataSetChanged();
    }

    public boolean isInGeneralLocationsMode() {
        return inGeneralLocationsMode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false so the RecyclerView attaches the row itself. Both modes share this
        // layout and hide the views they do not use.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.offers_list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        // Rows are not recycled
        viewHolder.setIsRecyclable(false);

        if (inGeneralLocationsMode) {

            // GENERAL LOCATIONS LIST

            final AutocompletePrediction location = generalLocations.get(position);

            // For position 0 with primary text "Paris", the row reads "1 . Paris". Passing null
            // gets the text without any style span.
            viewHolder.mTxvDealerName.setText(String.format("%s . %s", (position + 1), location.getPrimaryText(null)));
            // Dealer-only views are hidden here. The open/close timing view is not touched in this
            // branch.
            viewHolder.mTxvDealerDistance.setVisibility(View.GONE);
            viewHolder.mImgPreferredDealerIcon.setVisibility(View.GONE);
            viewHolder.mTxvDealerAddress.setText(location.getSecondaryText(null));
            viewHolder.mTxvPhone.setVisibility(View.GONE);
            viewHolder.mBtnViewCoupon.setVisibility(View.GONE);
            viewHolder.mImgExpressLogo.setVisibility(View.GONE);
            viewHolder.mImgPickUpNDrop.setVisibility(View.GONE);

            // Set click listener on the view so we can inform the activity that user click on it.
            viewHolder.itemView.setTag(position);
            // At tap time the listener reads the index from the tag set just above, then looks it
            // up in the current generalLocations.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onGeneralLocationClicked(generalLocations.get((int)viewHolder.itemView.getTag()));
                }
            });

        } else {

            // TYPED LOCATIONS LIST (dealers in the offers tab)

            final PelvizoDealer location = (PelvizoDealer) (useFilteredTypeLocations ? typeLocationsFiltered.get(position) : typeLocations.get(position));

            // The cast above requires every typed entry to be a PelvizoDealer. A null entry leaves
            // the row as inflated, with no click listeners.
            if (location != null) {

                // The whole numbered title is underlined; position 2 gives "3 . " followed by the
                // title.
                SpannableString content = new SpannableString(String.format("%s . %s", (position + 1), location.getLocationTitle()));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                viewHolder.mTxvDealerName.setText(content);

                if (typedLocationsSearchFromLocation != null) {
                    String distance = location.getLocationDistanceMiles(typedLocationsSearchFromLocation.latitude, typedLocationsSearchFromLocation.longitude);
                    // Locale.US keeps the formatting the same on any device locale. The distance
                    // string comes preformatted from getLocationDistanceMiles.
                    viewHolder.mTxvDealerDistance.setText(String.format(Locale.US, viewHolder.itemView.getContext().getResources().getString(R.string.NON_TRANSLATABLE_DISTANCE_MILES), distance));
                }

                // A null icon for this brand hides the image. Otherwise the icon is fetched again
                // and shown.
                if (location.getLocationIcon(viewHolder.itemView.getContext(), brand) == null) {
                    viewHolder.mImgPreferredDealerIcon.setVisibility(View.GONE);
                } else {
                    viewHolder.mImgPreferredDealerIcon.setVisibility(View.VISIBLE);
                    Drawable locationIcon = location.getLocationIcon(viewHolder.itemView.getContext(), brand);
                    viewHolder.mImgPreferredDealerIcon.setImageDrawable(locationIcon);
                }

                viewHolder.mTxvDealerAddress.setText(location.getDealerAddress());

                // The timing line is shown only when the text is non-empty, and hidden otherwise.
                if(!TextUtils.isEmpty(location.getServiceTiming())) {
                    viewHolder.mTxvOpenCloseTiming.setText(location.getServiceTiming());
                    viewHolder.mTxvOpenCloseTiming.setVisibility(View.VISIBLE);
                }
                else{
                    viewHolder.mTxvOpenCloseTiming.setVisibility(View.GONE);
                }

                // The phone line and its tap handler are set only when a number exists.
                if (!TextUtils.isEmpty(location.getDealerPhoneNumber())) {

                    viewHolder.mTxvPhone.setVisibility(View.VISIBLE);
                    // The raw number goes to the callback. The formatted, underlined copy is used
                    // only for display.
                    final String dealerPhone = location.getDealerPhoneNumber();
                    String phoneNumber = Util.formatPhoneNumber(dealerPhone);
                    content = new SpannableString(phoneNumber);
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    viewHolder.mTxvPhone.setText(content);

                    viewHolder.mTxvPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Records the phone tap as a call-to-action before handing the raw
                            // number to the callback.
                            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick",
                                                            "Phone Number", mContext.getString(R.string.REEF_OFFERS));
                            callback.onPhoneNumberClick(dealerPhone);
                        }
                    });
                } else {
                    viewHolder.mTxvPhone.setVisibility(View.GONE);
                }

                // The express and pickup badges each simply follow one boolean on the dealer.
                if (location.hasExpressLube()) {
                    viewHolder.mImgExpressLogo.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mImgExpressLogo.setVisibility(View.GONE);
                }

                if (location.hasPUDO()) {
                    viewHolder.mImgPickUpNDrop.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mImgPickUpNDrop.setVisibility(View.GONE);
                }

                // Uses the same offers page name that the phone-tap analytics uses.
                viewHolder.mBtnViewCoupon.setPageName(mContext.getString(R.string.REEF_OFFERS));
                viewHolder.mBtnViewCoupon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the coupon selection, then passes the dealer bound to this row.
                        AnalyticsUtil.adobeTrackAction("viewCouponSelect", "viewCouponSelect", "default", null);
                        callback.onViewCouponClick(location);
                    }
                });

                // A tap anywhere else on the row reports the dealer. The phone line and coupon
                // button have their own listeners.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onTypeLocationClicked(location);
                    }
                });
            }
        }
    }

    /**
     * The count follows the same mode and list choice as onBindViewHolder, and the two must agree
     * or get(position) goes out of range. A null list counts as 0, so the adapter can be attached before
     * data arrives.
     */
    @Override
    public int getItemCount() {
        if (inGeneralLocationsMode) {
            return generalLocations != null
                ? generalLocations.size()
                : 0;

        } else {
            if (useFilteredTypeLocations) {
                return typeLocationsFiltered != null
                    ? typeLocationsFiltered.size()
                    : 0;
            } else {
                return typeLocations != null
                    ? typeLocations.size()
                    : 0;
            }
        }
    }

    /**
     * The adapter raises all four events. onGeneralLocationClicked comes from both row taps and
     * selectGeneralLocation.
     */
    public interface DealerListAdapterCallback {
        //Dealer/Coupon list callback
        void onGeneralLocationClicked(final AutocompletePrediction location);
        void onTypeLocationClicked(final PelvizoLocationInterface location);
        void onViewCouponClick(final PelvizoLocationInterface location);
        void onPhoneNumberClick(final String phoneNumber);

    }

    /**
     * Finds all nine views once per inflated row. Each cast requires the layout ids to have these
     * widget types.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTxvDealerName;
        TextView mTxvDealerDistance;
        ImageView mImgPreferredDealerIcon;
        TextView mTxvDealerAddress;
        CustomFontTextView mTxvPhone;
        CustomFontTextView mTxvOpenCloseTiming;
        CallToActionButton mBtnViewCoupon;
        ImageView mImgExpressLogo;
        ImageView mImgPickUpNDrop;

        ViewHolder(View view) {
            super(view);

            mTxvDealerName = (TextView)view.findViewById(R.id.txv_dealer_name);
            mTxvDealerDistance = (TextView)view.findViewById(R.id.txv_dealer_distance);
            mImgPreferredDealerIcon = (ImageView)view.findViewById(R.id.img_main_dealer_icon);
            mTxvDealerAddress = (TextView)view.findViewById(R.id.txv_dealer_address);
            mTxvPhone = (CustomFontTextView)view.findViewById(R.id.txv_phone);
            mTxvOpenCloseTiming = (CustomFontTextView) view.findViewById(R.id.txv_close_open_service);
            mBtnViewCoupon = (CallToActionButton)view.findViewById(R.id.btn_view_specials_coupons);
            mImgExpressLogo = (ImageView)view.findViewById(R.id.img_express_lube_logo);
            mImgPickUpNDrop = (ImageView)view.findViewById(R.id.img_pick_up_and_drop_logo);
        }
    }
}
