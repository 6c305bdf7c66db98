/*
 * Shows a dealer's details for a coupon in a multi-position action sheet: it adds a
 * coupon-specific header (title, address, distance, phone, website, preferred-dealer toggle,
 * coupon list) beneath the base sheet's own children. Each public setter stores its value,
 * refreshes the matching views, then re-measures the header against the screen width and
 * recomputes the inherited minHeight and minMedBreakHeight, so the sheet's lowest stop follows the
 * header's real height. The close button and the find-another-dealer link both send the sheet to
 * position 0 and then notify the optional Listener. The nested scroll view reports whether it is
 * at its top, bottom or in between through PositionTrackingScrollingContent.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.features.offers.CouponListAdapter;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;

public class ActionSheetDealerDetailsForCoupon extends ActionSheetMultiPosition {

    TextView physicalLocationTV;
    TextView distanceTV;
    String physicalLocation;
    /**
     * Holds the display text with the unit suffix already appended, or null when no distance was
     * given.
     */
    String distance;
    TextView locationTitleTextView;
    public FrameLayout mCouponListProgressBar;
    public BrandedProgressGif mProgressBar;
    /**
     * Optional; both dismiss handlers check it for null before calling it.
     */
    ActionSheetDealerDetailsForCoupon.Listener listener;
    // Holds contentView, if provided.
    PositionTrackingScrollView scrollView;
    View headerWrapper;
    String locationTitle;
    TextView mTxvPhoneNumber;
    TextView mTxvWebsite;
    TextView mTxvYourDealer;
    TextView mTxvFindAnotherDealer;
    LinearLayout mLlContactContainer;
    ImageView mImgYourDealer;
    public PositionTrackingRecyclerView mCouponList;
    public CouponListAdapter mCouponAdapter;
    public LinearLayout mCouponNotFoundContainer;
    LinearLayout mLlYourDealerContainer;
    /**
     * Chooses between the "Your Dealer" heading with a filled star and the "make preferred"
     * heading with an empty star.
     */
    boolean mYourDealer;
    /**
     * Stores the formatted number, so the emptiness check in setContactDetails applies to the
     * formatter's output rather than the raw input.
     */
    String mPhoneNumber;
    String mWebsite;

    public ActionSheetDealerDetailsForCoupon(Context context) {
        super(context);

        init(null, 0);
    }

    public ActionSheetDealerDetailsForCoupon(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public ActionSheetDealerDetailsForCoupon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    public void setDismissListener(ActionSheetDealerDetailsForCoupon.Listener listener) {
        this.listener = listener;
    }

    /**
     * setTitle already re-measures when the title view exists; the second remeasure here runs
     * whether or not it does.
     */
    public void setLocationTitle(String newText) {
        // Replace the location title
        locationTitle = newText;

        setTitle();

        // Recalculate the view sizes.
        remeasure();
    }

    /**
     * Builds the label by plain concatenation, for example "2.4" becomes "2.4 Miles"; a null or
     * empty value stores null, which later hides the distance view.
     */
    public void setLocationAndDistance(String address, String dist) {
        physicalLocation = address;
        if (TextUtils.isEmpty(dist)) {
            distance = null;
        } else {
            distance = dist + " Miles";
        }
        setLocationDetails();
        if (headerWrapper == null) {
            return;
        }
    }

    public void setYourDealerViewText(boolean yourDealer) {
        mYourDealer = yourDealer;
        setDealerHeading();
    }

    public void showYourDealerView(int visibility) {
        mLlYourDealerContainer.setVisibility(visibility);
    }

    public void setPhoneNumberAndWebsite(String phoneNumber, String website) {
        mPhoneNumber = Util.formatPhoneNumber(phoneNumber);
        mWebsite = website;
        setContactDetails();
    }

    /**
     * x is the horizontal scroll target and y the vertical one.
     */
    public void scrollDetailsContent(int x, int y) {
        if (scrollView != null) {
            scrollView.smoothScrollTo(x, y);
        }
    }

    /**
     * Skips the update and the height recalculation while the title view hasn't been found.
     */
    private void setTitle() {
        if (locationTitleTextView != null) {
            locationTitleTextView.setText(locationTitle);

            // Update contained views.
            remeasure();

            // Update emergent property of min-height of the view.
            calculateMinHeight();
        }
    }

    /**
     * An empty or null address leaves the previous address text in place. A missing distance uses
     * INVISIBLE rather than GONE, so the view keeps its space in the layout.
     */
    private void setLocationDetails() {
        if (physicalLocation != null && !physicalLocation.isEmpty()) {
            physicalLocationTV.setText(physicalLocation);
        }
        if(distance != null && !distance.isEmpty()){
            distanceTV.setVisibility(VISIBLE);
            distanceTV.setText(distance);
        }else {
            distanceTV.setVisibility(INVISIBLE);
        }

        // Update contained views.
        remeasure();

        // Update emergent property of min-height of the view.
        calculateMinHeight();
    }

    /**
     * Missing contact values use GONE, so their rows collapse and the header's measured height
     * shrinks accordingly.
     */
    private void setContactDetails() {
        if (TextUtils.isEmpty(mPhoneNumber)) {
            mTxvPhoneNumber.setVisibility(GONE);
        } else {
            mTxvPhoneNumber.setVisibility(VISIBLE);
            SpannableString content = new SpannableString(mPhoneNumber);
            // The underline spans the whole formatted number, from index 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, mPhoneNumber.length(), 0);
            mTxvPhoneNumber.setText(content);
        }

        if (TextUtils.isEmpty(mWebsite)) {
            mTxvWebsite.setVisibility(GONE);
        } else {
            mTxvWebsite.setVisibility(VISIBLE);
            // The link colour comes from the brand of the current user's current vehicle, through
            // a chain of calls on the app instance.
            mTxvWebsite.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand())));
        }

        // Update contained views.
        remeasure();

        // Update emergent property of min-height of the view.
        calculateMinHeight();
    }

    /**
     * The star drawable is picked from the app's current brand, not from the vehicle brand used
     * for the website colour.
     */
    private void setDealerHeading(){
        if (mYourDealer) {
            mTxvYourDealer.setText(getContext().getString(R.string.button_label_Your_Dealer));
            mImgYourDealer.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandStarLargeFilled(PelvizoApp.getInstance().getCurrentBrand())));
        } else {
            mTxvYourDealer.setText(getContext().getString(R.string.button_label_make_your_preferred_dealer));
            mImgYourDealer.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandStarLargeEmpty(PelvizoApp.getInstance().getCurrentBrand())));
        }

        // Update contained views.
        remeasure();

        // Update emergent property of min-height of the view.
        calculateMinHeight();
    }
    /**
     * Remeasure the contained views against the available screen width.
     */
    private void remeasure() {

        // Remeasure contained views.
        int maxWidth = getContext().getResources().getDisplayMetrics().widthPixels - getContext().getResources().getDimensionPixelSize(R.dimen.action_sheet_padding_spaces_total_width) - getContext().getResources().getDimensionPixelSize(R.dimen.action_sheet_padding_sides);
        // AT_MOST caps each view at the usable width so long text wraps; for example, a 1080 px
        // screen minus 96 px and 48 px of padding allows at most 936 px.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        // UNSPECIFIED lets each view report its natural wrapped height; headerWrapper's resulting
        // measured height is what calculateMinHeight reads.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        locationTitleTextView.measure(widthSpec, heightSpec);

        // Constrain the width to force wrapping.
        headerWrapper.measure(widthSpec, heightSpec);
        distanceTV.measure(widthSpec, heightSpec);
        physicalLocationTV.measure(widthSpec, heightSpec);
        mTxvFindAnotherDealer.measure(widthSpec, heightSpec);
        mLlContactContainer.measure(widthSpec, heightSpec);
        mLlYourDealerContainer.measure(widthSpec, heightSpec);
    }

    /**
     * Recalculate the minimum height and the min/med break point.
     */
    private void calculateMinHeight() {

        // Constrain resize to when we have some idea of what we're drawing.
        if (headerWrapper == null || medHeight == 0) {
            // medHeight is inherited and stays 0 until the base class sets it, so until then the
            // break points are left unchanged.
            return;
        }

        // Reset the minimum (bottom) position based on the new content.
        minHeight = getContext().getResources().getDimensionPixelSize(R.dimen.action_sheet_padding_top) + headerWrapper.getMeasuredHeight();

        // Enforce minimum size
        final int minimumMinHeight = getContext().getResources().getDimensionPixelSize(R.dimen.action_sheet_height_minimum);
        // Clamps to the minimum-height dimension, so a very short header never makes the lowest
        // stop smaller than that.
        if (minHeight < minimumMinHeight) {
            minHeight = minimumMinHeight;
        }

        // Puts the break halfway between the two stops using integer division; for example,
        // minHeight 301 and medHeight 800 give 301 + 499 / 2 = 301 + 249 = 550.
        minMedBreakHeight = minHeight + ((medHeight - minHeight) / 2);


        // Adjust the view's position according to the updated dimensions, if we need to.
        if (currentPosition == 1) {
            // Re-applies position 1 with the new minHeight so the sheet matches it; this passes
            // false, while the dismiss handlers pass true.
            goToPosition(1, false);
        }
    }

    /**
     * Runs after the superclass constructors have finished, so the base sheet's close view already
     * exists when its click handler is replaced here.
     */
    private void init(AttributeSet attrs, int defStyle) {
        Resources res = getContext().getResources();

        //
        // Members
        //

        // Replace the default click handler for the base close.
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to position 0 before notifying, so the listener sees the sheet already
                // sent to its lowest stop.
                goToPosition(0, true);
                if (listener != null) {
                    listener.onLocationDetailsDismissed();
                }
            }
        });

        // Inflate view.
        headerWrapper = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_sheet_header_coupon, null);

        // The header was inflated with no parent, so its XML root layout parameters aren't
        // applied; full width and wrapped height are set here instead, with side and top margins
        // and no bottom margin.
        RelativeLayout.LayoutParams headerWrapperParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerWrapperParameters.setMargins(
                res.getDimensionPixelSize(R.dimen.action_sheet_padding_sides),
                res.getDimensionPixelSize(R.dimen.action_sheet_padding_sides),
                res.getDimensionPixelSize(R.dimen.action_sheet_padding_sides),
                0);
        headerWrapper.setLayoutParams(headerWrapperParameters);

        locationTitleTextView = headerWrapper.findViewById(R.id.location_title);

        physicalLocationTV = headerWrapper.findViewById(R.id.physicalAddress);
        distanceTV = headerWrapper.findViewById(R.id.distanceFromYouDealer);
        mTxvPhoneNumber = headerWrapper.findViewById(R.id.txvPhoneNumberContactContainer);
        mTxvWebsite = headerWrapper.findViewById(R.id.txvWebsiteContactContainer);
        mTxvFindAnotherDealer = headerWrapper.findViewById(R.id.txvFindAnotherDealer);
        mLlYourDealerContainer = headerWrapper.findViewById(R.id.llYourDealerContainer);
        mImgYourDealer = headerWrapper.findViewById(R.id.imgYourDealerContainer);
        mLlContactContainer = headerWrapper.findViewById(R.id.llContactContainer);
        mTxvYourDealer = headerWrapper.findViewById(R.id.txvYourDealerContainer);
        mCouponList = headerWrapper.findViewById(R.id.couponList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // A RecyclerView lays out no items until it has a layout manager, so the vertical one is
        // attached before any adapter is used.
        mCouponList.setLayoutManager(layoutManager);

        mCouponNotFoundContainer = headerWrapper.findViewById(R.id.llCouponNotFoundContainer);

        mCouponListProgressBar = headerWrapper.findViewById(R.id.fl_coupon_list_progressbar);
        mProgressBar = headerWrapper.findViewById(R.id.coupon_progress_bar);

        mTxvFindAnotherDealer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the call-to-action analytics event before dismissing, then runs the same
                // dismiss sequence as the close button.
                AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", getContext().getString(R.string.omniture_changepage), getContext().getString(R.string.button_label_findAnotherDealer));
                goToPosition(0, true);
                if (listener != null) {
                    listener.onLocationDetailsDismissed();
                }
            }
        });

        // Added after the base layout's children, so in the RelativeLayout it draws above them
        // unless rules say otherwise.
        addView(headerWrapper);

        if (!TextUtils.isEmpty(locationTitle)) {
            // Update contained views.
            remeasure();
        }

        // Hands the scroll view to the superclass as the sheet's scrolling child.
        setScrollingChild(scrollView);
    }

    /**
     * Scroll view that tracks whether it is at its top, its bottom or in between.
     */
    public static class PositionTrackingScrollView extends ScrollView implements PositionTrackingScrollingContent {
        /**
         * Holds 6 at the top, 4 at the bottom and 5 in between, as assigned in onScrollChanged.
         */
        int svCurrentPosition;

        @Override
        public int getCurrentPosition() {
            return svCurrentPosition;
        }

        @Override
        public void scrollToPosTop() {
            smoothScrollTo(0, 0);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Try to discover how we are positioned.
            boolean atTop = false;
            boolean atBottom = false;

            View view = getChildAt(getChildCount() - 1);

            // Compares the last child's bottom with the visible bottom edge (height plus scroll
            // offset); zero or less means the end of the content is in view.
            if (view.getBottom() - (getHeight() + getScrollY()) <= 0) {
                // At the bottom.
                svCurrentPosition = 4;
                atBottom = true;
            }
            view = getChildAt(0);
            // Checked after the bottom test, so when the content fits entirely and both tests
            // hold, the value ends as 6 (top).
            if (getScrollY() - view.getTop() <= 0) {
                // At the top.
                svCurrentPosition = 6;
                atTop = true;
            }
            // Only when neither edge test matched does the view count as being in between.
            if (atBottom == false && atTop == false) {
                // In between.
                svCurrentPosition = 5;
            }
            super.onScrollChanged(l, t, oldl, oldt);
        }

        public PositionTrackingScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    public interface Listener {
        public void onLocationDetailsDismissed();
    }

    public void setPhoneNumberClickListener(OnClickListener onClickListener) {
        mTxvPhoneNumber.setOnClickListener(onClickListener);
    }

    public void setWebsiteClickListener(OnClickListener onClickListener) {
        mTxvWebsite.setOnClickListener(onClickListener);
    }

    public void setMakeYourPreferredDealer(OnClickListener onClickListener) {
        mLlYourDealerContainer.setOnClickListener(onClickListener);
    }

    /**
     * Unlike the base version, places the inflated layout inside the scroll view instead of adding
     * it to the sheet directly.
     */
    @Override
    protected void addContent() {
        // Inflate view.
        try {
            // A layout whose root isn't a ViewGroup fails the cast and is rethrown with a clearer
            // message.
            contentView = (ViewGroup) inflate(getContext(), contentLayoutId, null);
        } catch (ClassCastException ex) {
            throw new ClassCastException("Content view must be a ViewGroup.");
        }
        if (contentView == null) {
            return;
        }

        // Clears the scroll view first, so calling setContent again replaces the earlier content
        // instead of stacking a second child.
        if (scrollView != null) {
            scrollView.removeAllViews();
            scrollView.addView(contentView);
        }
    }

}
