/*
 * Circular icon button whose oval background and icon tint come from the app's current brand.
 * Styling waits for the first onMeasure so the circle can be sized from the measure specs. The
 * styled flag keeps it from running again, so later size or brand changes are not picked up.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;

import java.util.Map;

public class BrandedIconButton extends ImageView {


    /**
     * This is zero until the first measure, and createBackgroundDrawable reads it, so style must
     * not run earlier.
     */
    int circleDiameter;
    boolean styled;

    public BrandedIconButton(Context context) {
        super(context);
        init();
    }

    public BrandedIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BrandedIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!styled) {
            // Uses the spec sizes, not the measured size: a width of 120 and a height of 80 give a
            // diameter of 80.
            circleDiameter = Math.min(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
            style();
            styled = true;
        }
    }

    private void init() {
        this.setClickable(true);
        this.setScaleType(ScaleType.FIT_CENTER);

    }

    private void style() {
        setBackground(createBackgroundSelector());
        // An icon set after the first measure is not tinted, since style does not run again.
        if (getDrawable() != null) {
            getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private StateListDrawable createBackgroundSelector() {

        // keys: 0 = main, 1 = pressed, 2 = disabled
        Map<Integer, Integer> colors = BrandUtil.getBrandColors(PelvizoApp.getInstance().getCurrentBrand());
        StateListDrawable backgroundSelector = new StateListDrawable();
        // The first match wins, so disabled and pressed must come before enabled, which a pressed
        // button also satisfies.
        backgroundSelector.addState(new int[]{-android.R.attr.state_enabled}, createBackgroundDrawable(colors.get(2)));
        backgroundSelector.addState(new int[]{android.R.attr.state_pressed}, createBackgroundDrawable(colors.get(1)));
        backgroundSelector.addState(new int[]{android.R.attr.state_enabled}, createBackgroundDrawable(colors.get(0)));
        return backgroundSelector;
    }

    private GradientDrawable createBackgroundDrawable(@ColorRes int colorRes) {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.OVAL);
        backgroundDrawable.setColor(ContextCompat.getColor(getContext(), colorRes));
        // Sets the oval's intrinsic width and height to the diameter.
        backgroundDrawable.setSize(circleDiameter, circleDiameter);
        return backgroundDrawable;
    }
}
