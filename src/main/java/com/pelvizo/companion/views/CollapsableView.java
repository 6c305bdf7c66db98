/*
 * Shows a header row that expands and collapses a child container with a 300 ms height animation,
 * rotating an arrow between 0 and 180 degrees. The view starts closed with the container GONE, and
 * after the first layout its height is set to the closed-height dimension. A header tap flips the
 * closed flag, sends dealer-info analytics when opening, and animates the layout params height
 * through resizeView. resizeView reports each step's change to an optional AnimatingCallback. The
 * one-argument addView and removeAllViews act on the child container, so content added that way
 * sits inside the collapsible area.
 */
package com.pelvizo.companion.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.util.BrandUtil;

public class CollapsableView extends LinearLayout {
    private RelativeLayout collapsableHeaderLayout;
    private CustomFontTextView collapsableHeaderText;
    private ImageView arrowImage;
    private boolean closed;
    /**
     * Optional; it receives the height change of each resize step.
     */
    private AnimatingCallback callback;

    private LinearLayout childLayout;

    /**
     * Holds only the title read from XML. setTitle changes the shown text but not this field,
     * which the analytics branch compares.
     */
    private String title;
    private int currentBrand;

    /**
     * Called after each resize with the signed change in pixels: positive while opening, negative
     * while closing.
     */
    public interface AnimatingCallback {
        void viewAnimating(CollapsableView self, int deltaY);
    }

    public CollapsableView(Context context) {
        super(context);
        init(null, 0);
    }

    public CollapsableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CollapsableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setCallback(AnimatingCallback callback) {
        this.callback = callback;
    }

    /**
     * A null title leaves the header text unchanged.
     */
    public void setTitle(String title) {
        if (title != null)
            collapsableHeaderText.setText(title);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.view_collapsable, this);
        // The view starts closed, so the first header tap opens it.
        closed = true;

        collapsableHeaderLayout = (RelativeLayout) findViewById(R.id.collapsable_layout);
        collapsableHeaderText = (CustomFontTextView) findViewById(R.id.collapsable_text);
        arrowImage = (ImageView) findViewById(R.id.collapsable_arrow);

        childLayout = (LinearLayout) findViewById(R.id.child_layout);
        childLayout.setVisibility(View.GONE);

        // Collapse to the header height once the first layout pass is done
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeView((int) getResources().getDimension(R.dimen.collapsable_view_closed_height));
                // Removing the listener after its first call stops later layouts from collapsing
                // the view again.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.collapsable_view, defStyle, 0);
            title = a.getString(R.styleable.collapsable_view_collapsable_title);
            // A fallback label is used when the attribute is missing.
            collapsableHeaderText.setText(title != null ? title : "Collapsable Title");
            a.recycle();
        }

        collapsableHeaderLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closed) {
                    AnalyticsUtil.adobeTrackAction("dealerInfo", "dealerInfo", "default", null);
                    PropsAndEvars pae = new PropsAndEvars();
                    // The title is matched case-insensitively against two tab names; any other
                    // title, or a null one, is reported with the internal campaigns string.
                    if(title != null &&  title.equalsIgnoreCase(getResources().getString(R.string.dealer_overview_info_tab))){
                        pae.addBothEvarAndProp("dealerInfo",getResources().getString(R.string.dealer_overview_info_tab));
                    }else if(title != null &&  title.equalsIgnoreCase(getResources().getString(R.string.service_info_tab))) {
                        pae.addBothEvarAndProp("dealerInfo",getResources().getString(R.string.service_info_tab));
                    } else {
                        pae.addBothEvarAndProp("dealerInfo",getResources().getString(R.string.fca_dodge_dealerLocators_internalCampaigns_inner));
                    }
                    AnalyticsUtil.adobeTrackActionWithGlobals("dealerInfo", pae);
                    closed = false;
                    childLayout.setVisibility(View.VISIBLE);
                    // The width is fixed to the current width and the height left unspecified, so
                    // getMeasuredHeight returns the full height with the child container visible.
                    // For example, a 56 px header and 200 px of children animate from 56 to 256.
                    measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    ValueAnimator anim = ValueAnimator.ofFloat(getHeight(), getMeasuredHeight());
                    anim.setDuration(300);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The arrow angle follows the animated fraction; halfway, 0.5 × 180
                            // gives 90 degrees.
                            float value = animation.getAnimatedFraction() * 180;
                            arrowImage.setRotation(value);
                            int val = ((Float) animation.getAnimatedValue()).intValue();
                            resizeView(val);
                        }
                    });
                    anim.start();
                } else {
                    // The flag flips before the animation starts, so a tap during the close starts
                    // an open. The end listener below then sees closed as false and leaves the
                    // children visible.
                    closed = true;
                    ValueAnimator anim = ValueAnimator.ofFloat(getHeight(), getResources().getDimension(R.dimen.collapsable_view_closed_height));
                    anim.setDuration(300);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = 180 - animation.getAnimatedFraction() * 180;
                            arrowImage.setRotation(value);
                            int val = ((Float) animation.getAnimatedValue()).intValue();
                            resizeView(val);
                        }
                    });
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (closed)
                                childLayout.setVisibility(View.GONE);
                        }
                    });
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            // A cancel hides the children whatever the flag says.
                            childLayout.setVisibility(View.GONE);
                        }
                    });
                    anim.start();
                }
            }
        });

    }

    public void setBrand(int brand) {
        currentBrand = brand;
        // The arrow is tinted with SRC_ATOP using the colour from
        // BrandUtil.getCurrentBrandColor(); the brand argument is only stored.
        arrowImage.setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getCurrentBrandColor()), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void removeAllViews() {
        childLayout.removeAllViews();
    }

    @Override
    public void addView(View view) {
        childLayout.addView(view);
    }

    private void resizeView(int height) {
        // The delta is measured against the current layout params height, which is then replaced
        // by height.
        int deltaY = height - getLayoutParams().height;
        // This needs layout params, so it works only once the view is in a parent. Example: a
        // params height of 56 and a new height of 80 give a deltaY of 24.
        getLayoutParams().height = height;
        requestLayout();
        if (callback != null)
            callback.viewAnimating(this, deltaY);
    }
}
