/*
 * Shows a brand icon on a round background whose look follows the selected state: each change of
 * brand, icon or selection calls applyStyle, which builds a fresh oval and recolours the icon. The
 * brand comes from the b attribute in XML or from the app's current brand. The content description
 * is reset to the brand's name on each restyle.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

/**
 * A round brand icon that can be selected, as in a row of brand choices: selected, the circle is
 * filled with the brand's main colour and the icon drawn in its foreground colour; not selected,
 * the circle is a grey ring with a grey icon. The brand's name is the button's description.
 */
public class BrandedSelectionIconButton extends ImageView {

    /**
     * Brand read by applyStyle for both colours and the description; set by init and setBrand.
     */
    int brand;

    public BrandedSelectionIconButton(Context context) {
        super(context);
        init(null, 0);
    }

    public BrandedSelectionIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BrandedSelectionIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(R.styleable.brand_b, PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }
        // Makes the view take taps even without a click listener of its own.
        setClickable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        applyStyle();
    }

    public void setBrand(int brand) {
        this.brand = brand;
        applyStyle();
    }

    public void setIcon(int drawableResId) {
        setImageDrawable(ContextCompat.getDrawable(getContext(), drawableResId));
        // The new drawable has no colour filter yet, so applyStyle runs again to tint it.
        applyStyle();
    }

    @Override
    public void setSelected(boolean selected) {
        // The super call comes first so that isSelected inside applyStyle already sees the new
        // state.
        super.setSelected(selected);
        applyStyle();
    }

    private void applyStyle() {
        // A new oval on every call means nothing carries over, for example the grey ring stroke
        // never stays on a selected circle.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        int iconColor;
        if (isSelected()) {
            circle.setColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brand)));
            iconColor = ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor(brand));
        } else {
            int grey = ContextCompat.getColor(getContext(), R.color.selection_icon_unselected);
            // A transparent fill leaves only the grey ring visible around the icon.
            circle.setColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            circle.setStroke(getResources().getDimensionPixelSize(R.dimen.selection_icon_ring_width), grey);
            iconColor = grey;
        }
        setBackground(circle);
        setContentDescription(BrandUtil.getBrandName(brand));
        // Without an icon only the background and description change; mutate keeps the filter from
        // reaching other drawables loaded from the same resource, and SRC_ATOP tints only the
        // icon's opaque pixels.
        if (getDrawable() != null) {
            getDrawable().mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
