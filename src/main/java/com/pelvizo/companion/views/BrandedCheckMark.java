/*
 * Shows a check-mark icon tinted with the main colour of a brand. The brand comes from the XML
 * brand attribute, or else from the app's current brand. Every constructor reaches init, which
 * loads the drawable and picks the brand before calling style. setBrand later re-tints the same
 * drawable.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

public class BrandedCheckMark extends ImageView {

    int brand;

    public BrandedCheckMark(Context context) {
        // The delegated constructors already run init, so on this path init runs a second time
        // with the same inputs.
        this(context, null);
        init(null, 0);
    }

    public BrandedCheckMark(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(attrs, 0);
    }

    public BrandedCheckMark(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    public void setBrand(int brand) {
        this.brand = brand;
        style();
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The drawable must be set before style, since style tints whatever getDrawable returns.
        setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_checked));
        setScaleType(ScaleType.FIT_CENTER);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(R.styleable.brand_b, PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }


        style();
    }

    private void style() {
        // SRC_ATOP paints the brand colour only where the icon is opaque, keeping its shape.
        getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brand)), PorterDuff.Mode.SRC_ATOP);
    }

}
