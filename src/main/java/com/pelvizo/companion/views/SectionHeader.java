/*
 * Horizontal header row with a label, an optional text button tinted by brand colour and an
 * optional divider. Values come from XML attributes in init or from later setters: setText and
 * setButtonText rerun showText, and setBrand reruns style. The constructors wrap the context in a
 * dark AppCompat theme overlay, so the inflated children resolve their styles against it.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

public class SectionHeader extends LinearLayout {

    String text;
    String buttonText;
    int brand;
    TextView textView;
    TextView button;
    private View divider;
    /**
     * Stays false when the header is built without attributes, so headers created in code have no
     * divider; from XML it defaults to true.
     */
    private boolean showDividier;
    private int width;
    private int height;

    public SectionHeader(Context context) {
        super(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark));
        init(null, 0);
    }

    public SectionHeader(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark), attrs);
        init(attrs, 0);
    }

    public SectionHeader(Context context, AttributeSet attrs, int defStyle) {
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

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Records the first non-zero size from each spec and keeps it through later measure
        // passes.
        if (this.width == 0) {
            this.width = MeasureSpec.getSize(widthMeasureSpec);
        }
        if(this.height==0) {
            this.height = MeasureSpec.getSize(heightMeasureSpec);
        }
    }

    /**
     * Replaces any click listener on the button only, not on the whole row.
     */
    public void setButtonClickListener(OnClickListener clickListener) {
        button.setOnClickListener(clickListener);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.section_header, this);
        textView = (TextView) findViewById(R.id.label);
        divider = findViewById(R.id.divider);
        button = (TextView) findViewById(R.id.button);

        // Load attributes
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.section_header, defStyle, 0);

            text = a.getString(R.styleable.section_header_sh_text);
            buttonText = a.getString(R.styleable.section_header_sh_buttonText);
            showDividier = a.getBoolean(R.styleable.section_header_sh_showDivider,true);
            a.recycle();

            final TypedArray b = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            // A missing brand attribute falls back to the app's current brand, and either way the
            // int is converted by FCABrandTools.getDefBrandFromInt; the no-attribute path below
            // uses the current brand without conversion.
            int fromXml = b.getInt(R.styleable.brand_def_brand, PelvizoApp.getInstance().getCurrentBrand());
            brand = FCABrandTools.getDefBrandFromInt(fromXml);
            b.recycle();

        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }

        // Update TextView with the attribute values
        showText();
        // style and showDivider depend on the button and divider found above, just as showText
        // before them needs textView.
        style();
        showDivider();
    }

    private void showText() {
        textView.setText(text);
        // A null or empty button text sets the button to GONE, so it takes no room in the row.
        if (!TextUtils.isEmpty(buttonText)) {
            button.setVisibility(VISIBLE);
            button.setText(buttonText);
        } else {
            button.setVisibility(GONE);
        }
        invalidate();
    }

    private void showDivider(){
        if(showDividier)
            divider.setVisibility(VISIBLE);
        else
            divider.setVisibility(GONE);
    }

    private void style() {
        // The colour comes from the brand's main colour resource, resolved against the themed
        // context.
        button.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brand)));
    }

    public void setButtonIcon(ImageView buttonIcon) {
    }

}
