/*
 * Builds a vertical button from an inflated layout that holds an icon over a text label, coloured
 * by a brand. init reads the text, icon, background style and brand from XML, inflates the layout,
 * then calls style. style builds a state-dependent oval behind the icon and a state-dependent text
 * colour. setImageEnabled keeps the icon's own tint in step with the enabled and touch state, and
 * both setEnabled and onTouchEvent call it. The setters for text, icon and brand restyle at once,
 * while setIconBackground only stores its value until the next restyle.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

public class BrandedCommandButton extends LinearLayout {


    ImageView imageView;
    TextView textView;


    Drawable icon;

    String buttonText;
    /**
     * Background style code: 1 fills the oval and 2 draws only its outline. Any other value, such
     * as the 0 left when no attributes are given, yields an oval with neither.
     */
    int background;
    int brand;


    public BrandedCommandButton(Context context) {
        super(context);
        init(null, 0);
    }

    public BrandedCommandButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BrandedCommandButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setText(String text) {
        this.buttonText = text;

            // Unlike init, this shows the label whatever the text, so an empty string leaves a
            // visible empty label.
            textView.setText(buttonText);
            textView.setVisibility(VISIBLE);
            style();

    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        imageView.setImageDrawable(icon);
        style();
    }

    public void setIconBackground(int background) {
        // There is no restyle here, so a new value only shows after a later setText, setIcon or
        // setBrand.
        this.background = background;
    }

    public void setBrand(int brand) {
        this.brand = brand;
        style();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setOrientation(LinearLayout.VERTICAL);

        // All attribute values are read before style runs at the end. Without attributes the brand
        // falls back to the app's current one and background stays 0.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.icon_button, defStyle, 0);
            buttonText = a.getString(R.styleable.icon_button_text);
            icon = a.getDrawable(R.styleable.icon_button_android_src);
            background = a.getInt(R.styleable.icon_button_background, 1);
            a.recycle();
            a = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(R.styleable.brand_b, PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }
        inflate(getContext(), R.layout.branded_icon_button, this);

        imageView = (ImageView) findViewById(R.id.icon_button_image);
        textView = (TextView) findViewById(R.id.icon_button_text);



        setClickable(true);
        // setEnabled is overridden to retint the icon, so this call must come after imageView is
        // looked up.
        setEnabled(true);
        if (TextUtils.isEmpty(buttonText)) {
            textView.setVisibility(GONE);
        }
        style();
    }

    private void style() {
        // Without an icon, neither the oval background nor any tint is applied.
        if (icon != null) {
            imageView.setImageDrawable(icon);
            imageView.setBackground(createBackgroundSelector());
            imageView.setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor(brand)));
            setImageEnabled();
        }
        if (!TextUtils.isEmpty(buttonText)) {
            textView.setText(buttonText);
            textView.setTextColor(createTextColors());
        }


    }

    private StateListDrawable createBackgroundSelector() {
        StateListDrawable backgroundSelector = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so order matters. A pressed button is
        // also enabled, so with the enabled entry first the pressed colour would never show.
        backgroundSelector.addState(new int[]{-android.R.attr.state_enabled}, createBackgroundDrawable(BrandUtil.getBrandColorMainDisabled(brand)));
        backgroundSelector.addState(new int[]{android.R.attr.state_pressed}, createBackgroundDrawable(BrandUtil.getBrandColorMainPressed(brand)));
        backgroundSelector.addState(new int[]{android.R.attr.state_enabled}, createBackgroundDrawable(BrandUtil.getBrandColorMain(brand)));
        return backgroundSelector;
    }

    private GradientDrawable createBackgroundDrawable(@ColorRes int colorRes) {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.OVAL);

        switch (background) {
            case 1:
                backgroundDrawable.setColor(ContextCompat.getColor(getContext(), colorRes));
                break;
            case 2:
                backgroundDrawable.setStroke(getContext().getResources().getDimensionPixelSize(R.dimen.icon_button_stroke_juice), ContextCompat.getColor(getContext(), colorRes));
                break;
        }

        return backgroundDrawable;
    }

    private ColorStateList createTextColors() {

        final Context context = getContext();
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{android.R.attr.state_enabled}, // enabled
        };

        // Colours pair with the states by index. Pressed and enabled share the text colour, so the
        // label changes only when the button is disabled.
        int[] colors = new int[]{
                ContextCompat.getColor(context, BrandUtil.getBrandColorMainDisabled(brand)),
                ContextCompat.getColor(context, BrandUtil.getBrandTextColor(brand)),
                ContextCompat.getColor(context, BrandUtil.getBrandTextColor(brand)),
        };

        return new ColorStateList(states, colors);

    }

    private void setImageEnabled() {
        if (icon == null) {
            return;
        }
        // A filled oval keeps the foreground tint set in style. Only the outline style switches
        // the icon between the text colour and the disabled text colour.
        if (background == 1) {
            return;
        }
        if (isEnabled()) {
            imageView.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(brand)), PorterDuff.Mode.SRC_ATOP);
        } else {
            imageView.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandDisabledTextColor(brand)), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits, so multi-touch actions compare as plain action
        // codes.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // While pressed, an outline-style icon that is enabled and not activated takes the
                // pressed brand colour. MOVE repeats this as the finger moves.
                if (icon != null && isEnabled() && !isActivated() && background == 2) {
                    imageView.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMainPressed(brand)), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                setImageEnabled();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (icon != null && isEnabled() && !isActivated() && background == 2) {
                    imageView.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMainPressed(brand)), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            }

            // Any other action, such as a cancel, restores the resting tint just as UP does.
            default: {
                setImageEnabled();
                break;
            }
        }
        // Passing the event on keeps the normal click and pressed-state handling.
        return super.onTouchEvent(event);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setImageEnabled();
    }
}
