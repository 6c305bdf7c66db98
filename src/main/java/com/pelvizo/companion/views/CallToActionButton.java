/*
 * Builds a clickable horizontal row that shows a text view between two optional icons, styled as
 * one of four call-to-action levels whose backgrounds are state selectors built from brand
 * colours. Construction inflates the child views and reads level, text, icons and brand from XML
 * attributes, falling back to the app's current brand. It then runs styleLevel. styleLevel runs
 * again on every measure, on setBrand and on setActionLevel, so the background and colours are
 * rebuilt each time from brand, level, icon, rightIcon and the enabled state. Clicks go through a
 * wrapper that sends an analytics action before calling the caller's listener.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.util.BrandUtil;

public class CallToActionButton extends LinearLayout {
    CustomFontTextView textView;
    ImageView imageView;
    ImageView imageViewRightIcon;
    /**
     * brand is the value passed to the BrandUtil colour lookups. level selects the style in
     * styleLevel, where any value outside 1 to 4 is rewritten to 1.
     */
    int brand;
    int level;
    /**
     * text is also the label that click analytics send. icon and rightIcon are the drawables that
     * styleLevel tints at level 1.
     */
    String text;
    Drawable icon;
    Drawable rightIcon;

    /**
     * Pixel sizes read once in init from dimension resources. buttonHeight overrides the measured
     * height, and cornerRadius rounds every background built here.
     */
    int buttonHeight;
    float cornerRadius;

    /**
     * Page name sent with click analytics; it stays null until setPageName is called.
     */
    private String mPageName;

    /**
     * Restyles at once so the background and text colours follow the new brand.
     */
    public void setBrand(int brand) {
        this.brand = brand;
        styleLevel();
    }

    /**
     * Only the label changes, with no restyling; the new text is also what later click analytics
     * report.
     */
    public void setButtonText(String text) {
        this.text = text;
        textView.setText(text);
    }

    public void setPageName(String pageName){
        mPageName = pageName;
    }

    /**
     * A null icon hides its image view (GONE, so it takes no space). A new icon is not tinted
     * here; level 1 tints it on the next styleLevel run, such as the next measure.
     */
    public void setButtonIcon(Drawable icon) {
        this.icon = icon;
        if (icon == null) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setVisibility(VISIBLE);
            imageView.setImageDrawable(icon);
        }
    }

    public void setButtonRightIcon(Drawable icon) {
        this.rightIcon = icon;
        if (icon == null) {
            imageViewRightIcon.setVisibility(GONE);
        } else {
            imageViewRightIcon.setVisibility(VISIBLE);
            imageViewRightIcon.setImageDrawable(icon);
        }
    }

    /**
     * Every constructor ends in init. This one has no attributes, so level keeps its default 0
     * (styleLevel rewrites it to 1) and the brand is the app's current brand.
     */
    public CallToActionButton(Context context) {
        super(context);
        init(null, 0);
    }

    public CallToActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CallToActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The layout is inflated into this view first so the findViewById calls below find the
        // text and image views.
        inflate(getContext(), R.layout.view_call_to_action_button, this);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // Load attributes
        textView = (CustomFontTextView) findViewById(R.id.text);
        imageView = (ImageView) findViewById(R.id.image);
        imageViewRightIcon = (ImageView) findViewById(R.id.right_image);
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.call_to_action_button, defStyle, 0);
            // Level defaults to 1 when the attribute is absent.
            level = a.getInt(R.styleable.call_to_action_button_action_level, 1);
            text = a.getString(R.styleable.call_to_action_button_text);
            icon = a.getDrawable(R.styleable.call_to_action_button_icon);
            rightIcon = a.getDrawable(R.styleable.call_to_action_button_right_icon);
            // Each TypedArray is recycled right after reading, before the second styled attribute
            // set is obtained.
            a.recycle();
            final TypedArray brandArray = getContext().obtainStyledAttributes(
                    attrs, R.styleable.brand, defStyle, 0);
            // Without a brand_type attribute, the app's current brand is the default that is
            // passed through FCABrandTools.getDefBrandFromInt.
            brand = FCABrandTools.getDefBrandFromInt(brandArray.getInt(R.styleable.brand_brand_type, PelvizoApp.getInstance().getCurrentBrand()));
            brandArray.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }

        // These are read before the styleLevel call below, because the background drawables use
        // cornerRadius.
        buttonHeight = getContext().getResources().getDimensionPixelSize(R.dimen.call_to_action_button_height);
        cornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.call_to_action_button_rounded_corner_radius);

        // An empty or missing text attribute leaves whatever text the inflated layout holds.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
        if (icon != null) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageDrawable(icon);
        } else {
            imageView.setVisibility(GONE);
        }

        if (rightIcon != null) {
            imageViewRightIcon.setVisibility(VISIBLE);
            imageViewRightIcon.setImageDrawable(rightIcon);
        } else {
            imageViewRightIcon.setVisibility(GONE);
        }

        styleLevel();
    }

    /**
     * Keeps the width that LinearLayout measured but forces the height to buttonHeight, whatever
     * the parent asked. Restyling here rebuilds the backgrounds on each measure pass, which also
     * reapplies brand colours after setEnabled or setButtonIcon.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), buttonHeight);
        styleLevel();
    }

    /**
     * invalidate requests a redraw after the new background and colours are set.
     */
    public void setActionLevel(int level) {
        this.level = level;
        styleLevel();
        invalidate();
    }

    /**
     * Only level 1 (and the fallback) tints icons, using MULTIPLY with the brand foreground color,
     * or its disabled form while the button is disabled.
     * mutate() keeps the filter off other users of the same drawable. Levels 2 to 4 never clear a
     * filter that level 1 set earlier.
     */
    private void styleLevel() {
        // A disabled button keeps the disabled colours that setEnabled gave it.
        int foreground = isEnabled() ? BrandUtil.getBrandForegroundTextColor(brand) : BrandUtil.getBrandForegroundDisabledTextColor(brand);
        // Level 3 text uses a ColorStateList, so it follows the enabled state by itself. Levels 1
        // and 4 pick a single colour at call time, and level 2 is always white.
        switch (level) {
            case 1:
                setBackground(createSolidBackgroundSelector());
                textView.setTextColor(ContextCompat.getColor(getContext(), foreground));
                if (icon != null)
                    icon.mutate().setColorFilter(ContextCompat.getColor(getContext(), foreground),PorterDuff.Mode.MULTIPLY);
                if (rightIcon != null)
                    rightIcon.mutate().setColorFilter(ContextCompat.getColor(getContext(), foreground),PorterDuff.Mode.MULTIPLY);
                break;
            case 2:
                setBackground(createSolidBackgroundSelector());
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.foreground_text_color_white));
                break;
            case 3:
                setBackground(createStrokeBackgroundSelector());
                textView.setTextColor(createTertiaryColors());
                break;
            case 4:
                setBackground(createStrokeWhiteBackgroundSelector());
                textView.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brand)));
                break;
            default:
                // Level is rewritten to 1 before the selector is built because
                // createSolidBackgroundSelector switches on this field and adds entries only for
                // levels 1 and 2.
                level = 1;
                setBackground(createSolidBackgroundSelector());
                textView.setTextColor(ContextCompat.getColor(getContext(), foreground));
                if (icon != null)
                    icon.mutate().setColorFilter(ContextCompat.getColor(getContext(), foreground),PorterDuff.Mode.MULTIPLY);
                if (rightIcon != null)
                    rightIcon.mutate().setColorFilter(ContextCompat.getColor(getContext(), foreground),PorterDuff.Mode.MULTIPLY);
                break;
        }
    }

    /**
     * A StateListDrawable picks the first entry whose states match, so the order is disabled, then
     * pressed, then enabled. For example, a pressed, enabled button fails the first entry, which
     * needs not-enabled, and takes the pressed colour. Only an enabled, unpressed button reaches
     * the shadowed entry.
     */
    private StateListDrawable createSolidBackgroundSelector() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        switch(level) {
            case 1:
                stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, createSolidBackgroundDrawable(BrandUtil.getBrandColorMainDisabled(brand)));
                stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, createSolidBackgroundDrawable(BrandUtil.getBrandColorMainPressed(brand)));
                stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, createSolidBackgroundDrawableWithShadow(BrandUtil.getBrandColorMain(brand)));

                break;
            case 2:
                // Level 2 uses fixed greys instead of brand colours.
                stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, createSolidBackgroundDrawable(R.color.color_grey_10));
                stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, createSolidBackgroundDrawable(R.color.color_grey_06));
                stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, createSolidBackgroundDrawableWithShadow(R.color.color_grey_08));
                break;
        }
        return stateListDrawable;
    }

    private GradientDrawable createSolidBackgroundDrawable(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setColor(ContextCompat.getColor(getContext(), color));
        return gradientDrawable;
    }

    /**
     * Stacks two rounded rectangles: a grey one underneath and the given colour on top. The top
     * layer is inset 4 pixels from the bottom, so a 4-pixel grey strip shows below it. On a
     * 48-pixel button the face covers rows 0 to 43 and the grey strip rows 44 to 47.
     */
    private LayerDrawable createSolidBackgroundDrawableWithShadow(int color) {
        GradientDrawable shadowGradientDrawable = new GradientDrawable();
        shadowGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        shadowGradientDrawable.setCornerRadius(cornerRadius);
        shadowGradientDrawable.setColor(ContextCompat.getColor(getContext(), R.color.color_grey_13));

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setColor(ContextCompat.getColor(getContext(), color));

        Drawable[] layers = new Drawable[2];
        layers[0] = shadowGradientDrawable;
        layers[1] = gradientDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, 0, 0, 0, 4);
        return layerDrawable;
    }

    /**
     * Uses the same state order as the solid selector, with outline-only rectangles in greys; only
     * the enabled state gets the grey bottom layer.
     */
    private StateListDrawable createStrokeBackgroundSelector() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, createStrokeBackgroundDrawable(R.color.color_grey_10));
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, createStrokeBackgroundDrawable(R.color.color_grey_06));
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, createStrokeBackgroundDrawableWithShadow(R.color.color_grey_08));
        return stateListDrawable;
    }

    /**
     * All three states use the brand main colour, so the level 4 outline looks the same in every
     * state.
     */
    private StateListDrawable createStrokeWhiteBackgroundSelector() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, createStrokeWhiteBackgroundDrawable(BrandUtil.getBrandColorMain(brand)));
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, createStrokeWhiteBackgroundDrawable(BrandUtil.getBrandColorMain(brand)));
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, createStrokeWhiteBackgroundDrawable(BrandUtil.getBrandColorMain(brand)));
        return stateListDrawable;
    }

    /**
     * No fill colour is set, so only the stroke is drawn, in the given colour and at the width of
     * the stroke dimension.
     */
    private GradientDrawable createStrokeBackgroundDrawable(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.getBounds().top = 2;
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.call_to_action_button_stroke), ContextCompat.getColor(getContext(), color));
        return gradientDrawable;
    }

    /**
     * Returns one stroke-only rounded rectangle, not a selector. It uses the white stroke width
     * dimension.
     */
    private GradientDrawable createStrokeWhiteBackgroundDrawable(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.getBounds().top = 2;
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.call_to_action_button_stroke_white), ContextCompat.getColor(getContext(), color));
        return gradientDrawable;
    }

    /**
     * Like the solid version, but the top layer is an unfilled outline, so the grey bottom layer
     * shows through the whole inside, not only the 4-pixel bottom strip.
     */
    private LayerDrawable createStrokeBackgroundDrawableWithShadow(int color) {
        GradientDrawable shadowGradientDrawable = new GradientDrawable();
        shadowGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        shadowGradientDrawable.setCornerRadius(cornerRadius);
        shadowGradientDrawable.setColor(ContextCompat.getColor(getContext(), R.color.color_grey_13));

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.getBounds().top = 2;
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.call_to_action_button_stroke), ContextCompat.getColor(getContext(), color));

        Drawable[] layers = new Drawable[2];
        layers[0] = shadowGradientDrawable;
        layers[1] = gradientDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, 0, 0, 0, 4);
        return layerDrawable;
    }

    @Override
    public void setEnabled(boolean enabled){
        // Text color comes from the brand foreground colors at every level. Above level 1 it stays
        // until the next styleLevel call, such as the next measure.
        int color = ContextCompat.getColor(getContext(),enabled? BrandUtil.getBrandForegroundTextColor(brand) : BrandUtil.getBrandForegroundDisabledTextColor(brand));
        textView.setTextColor(color);
        // Icons are tinted here only at level 1, as in styleLevel.
        if (icon != null && level== 1) {
            icon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
        }
        if (rightIcon != null && level== 1) {
            rightIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
        }
        // super.setEnabled runs last and changes the enabled state, which the background selectors
        // and the level 3 text colours read to choose their disabled or enabled entries.
        super.setEnabled(enabled);
    }

    /**
     * The two entries are checked in order: not enabled gives grey 10, and enabled gives the
     * on-light enabled colour. No pressed colour is set.
     */
    private ColorStateList createTertiaryColors() {
        final Context context = getContext();
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_enabled} // enabled
        };
        int[] colors = new int[]{
                ContextCompat.getColor(context, R.color.color_grey_10), //disabled - on light
                ContextCompat.getColor(context, R.color.cta_text_enabled_on_light) // enabled - on light
        };
        return new ColorStateList(states, colors);
    }

    /**
     * A wrapper is installed even for a null listener, so every click is tracked. The wrapper
     * reads text at click time, so it reports the label current at that moment.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An exact, case-sensitive match on the label. That CTA is reported with a " |
                // Direct Connection" suffix under the direct connection page name instead of
                // mPageName.
                if("SHOP DIRECT CONNECTION".equals(text)) {
                    AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", text + " | Direct Connection", getContext().getString(R.string.direct_connection_page_name));
                } else {
                    AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", text, mPageName);
                }
                // The caller's listener runs after the analytics call.
                if (l != null) {
                    l.onClick(view);
                }
            }
        });
    }
}
