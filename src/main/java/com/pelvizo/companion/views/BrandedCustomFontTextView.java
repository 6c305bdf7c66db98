/*
 * Text view that colours its text with a brand's text colour. The brand comes from the XML brand
 * attribute, or else from the app's current brand. init picks the brand once, after the font view
 * is built; setBrand replaces it and repaints.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

public class BrandedCustomFontTextView extends CustomFontTextView {

    int brand;

    public BrandedCustomFontTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public BrandedCustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);

    }

    public BrandedCustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setBrand(int brand) {
        this.brand = brand;
        style();
    }

    private void init(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            // When the attribute is absent, the current brand is used, and the chosen value goes
            // through getDefBrandFromInt. The branch without attributes skips that call.
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(R.styleable.brand_b, PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }


        style();

    }

    private void style() {
        setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(brand)));
    }

}
