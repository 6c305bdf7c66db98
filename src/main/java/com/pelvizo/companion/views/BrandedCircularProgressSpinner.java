/*
 * Brand-coloured variant of BrandedProgressGif that recolours its paints on setBrand and keeps its
 * drawing bounds inset from the view edges.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;

public class BrandedCircularProgressSpinner extends BrandedProgressGif {

    public BrandedCircularProgressSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setBrand(int brand) {
        this.brand = brand;
        setUpPaintColors();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The inset is half the border plus half a pixel on each side, so the stroke stays inside
        // the view: a border of 4 and a width of 100 give left 2.5 and right 97.5.
        fBounds.left = mBorderWidth / 2f + 0.5f;
        fBounds.right = w - mBorderWidth / 2f - 0.5f;
        fBounds.top = mBorderWidth / 2f + 0.5f;
        fBounds.bottom = h - mBorderWidth / 2f - 0.5f;
    }
}
