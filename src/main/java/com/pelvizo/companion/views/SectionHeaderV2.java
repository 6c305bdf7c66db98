/*
 * Variant of the section header that uses the same layout, exposes its label publicly, skips
 * divider handling and tints the button with the brand's text colour. Attributes are read once in
 * init. setText and setButtonText refresh the label and the button visibility, and setBrand
 * recolours the button. The dark theme overlay wraps the context before inflation, as in the
 * constructors.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

public class SectionHeaderV2 extends LinearLayout {

    String text;
    String buttonText;
    int brand;
    public TextView textView;
    TextView button;

    public SectionHeaderV2(Context context) {
        super(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark));
        init(null, 0);
    }

    public SectionHeaderV2(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark), attrs);
        init(attrs, 0);
    }

    public SectionHeaderV2(Context context, AttributeSet attrs, int defStyle) {
        super(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark), attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setBrand(int brand) {
        this.brand = brand;
        style();
    }

    public void setText(String text) {
        this.text = text;
        showText();
    }

    public void setButtonText(String text) {
        this.buttonText = text;
        showText();
    }

    public void setButtonClickListener(OnClickListener clickListener) {
        button.setOnClickListener(clickListener);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Any divider in the shared layout keeps its layout-defined visibility, because this class
        // never looks it up.
        inflate(getContext(), R.layout.section_header, this);
        textView = (TextView) findViewById(R.id.label);
        button = (TextView) findViewById(R.id.button);

        // Load attributes
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.section_header, defStyle, 0);

            text = a.getString(R.styleable.section_header_sh_text);
            // Forces a measure pass bounded by the display width with unconstrained height; it
            // runs before showText, so the label still shows the layout's own text at that point.
            measure(View.MeasureSpec.makeMeasureSpec(getContext().getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            buttonText = a.getString(R.styleable.section_header_sh_buttonText);
            a.recycle();

            final TypedArray b = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            // Without a brand attribute the app's current brand is used and converted; the
            // attribute-less branch takes it unconverted.
            int fromXml = b.getInt(R.styleable.brand_def_brand, PelvizoApp.getInstance().getCurrentBrand());
            brand = FCABrandTools.getDefBrandFromInt(fromXml);
            b.recycle();

        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }

        // Update TextView with the attribute values
        showText();
        style();
    }

    private void showText() {
        textView.setText(text);
        // The button is shown only for non-empty text; otherwise it is GONE.
        if (!TextUtils.isEmpty(buttonText)) {
            button.setVisibility(VISIBLE);
            button.setText(buttonText);
        } else {
            button.setVisibility(GONE);
        }
        invalidate();
    }

    private void style() {
        // Uses the brand text colour rather than the main colour that SectionHeader uses.
        button.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(brand)));
    }

}
