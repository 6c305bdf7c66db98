/*
 * Wraps an inflated text input layout, edit text and side icon in one container. The container
 * takes every touch and takes focus first, so it acts as a tappable selector rather than an
 * editable field. Hint, icon and brand come from XML or from setters, and each setter ends in
 * style, which pushes the current values into the child views. setEditTextColor reaches into
 * private TextInputLayout fields by reflection to recolour it.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

import java.lang.reflect.Field;

public class BrandedEditTextSelector extends RelativeLayout {
    CustomFontEditText editText;
    CustomFontTextInputLayout textInputLayout;
    ImageView iconButton;

    Drawable iconButtonDrawable;
    String hintText;

    int brand;


    public BrandedEditTextSelector(Context context) {
        super(context);
        init(null, 0);
    }

    public BrandedEditTextSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BrandedEditTextSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setBrand(int brand) {
        this.brand = brand;
        style();

    }

    public void setHintText(@StringRes int stringId) {
        // A zero id clears the hint to an empty string instead of looking up a resource.
        if (stringId == 0) {
            this.hintText = "";
        } else {
            this.hintText = getContext().getString(stringId);
        }
        style();
    }

    public void setHintText(String text) {
        this.hintText = text;
        style();
    }

    public void setIconButtonDrawable(@DrawableRes int resId) {
        // A zero id clears the icon; style then sets a null drawable and skips the tint.
        if (resId == 0)
            this.iconButtonDrawable = null;
        else
            this.iconButtonDrawable = ContextCompat.getDrawable(getContext(), resId);
        style();
    }

    public CustomFontEditText getEditText() {
        return editText;
    }

    public CustomFontTextInputLayout getTextInputLayout() {
        return textInputLayout;
    }

    public ImageView getIconButton() {
        return iconButton;
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Inflating and looking up the children comes first, since style at the end of init writes
        // into them.
        inflate(getContext(), R.layout.textinput, this);
        this.setClickable(true);
        // With clickable set and focus taken before descendants, the container rather than the
        // edit text receives focus and clicks.
        this.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        editText = (CustomFontEditText) findViewById(R.id.text_input_edit_text);
        textInputLayout = (CustomFontTextInputLayout) findViewById(R.id.text_input_input_layout);
        iconButton = (ImageView) findViewById(R.id.text_input_icon_button);


        if (attrs != null) {

            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.edit_text_selector, defStyle, 0);
            hintText = a.getString(R.styleable.edit_text_selector_hintText);
            iconButtonDrawable = a.getDrawable(R.styleable.edit_text_selector_iconButtonDrawable);
            a.recycle();
            a = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(R.styleable.brand_b, PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }
        style();
    }

    private void style() {
        iconButton.setImageDrawable(iconButtonDrawable);
        // Text and hint colours are fixed; only the icon tint follows the brand.
        editText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        editText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.grey));

        // A null or empty hint is replaced by an empty string, so an earlier hint is cleared.
        if (!TextUtils.isEmpty(hintText)) {
            textInputLayout.setHint(hintText);
        } else {
            textInputLayout.setHint("");

        }
        // The null check matters because getDrawable would return null when no icon is set.
        if (iconButtonDrawable != null)
            iconButton.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brand)), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes every touch to this container, so the children, the edit text
        // included, never see touch events directly.
        return true;
    }

    public void setEditTextColor(@ColorInt int color) {
        try {
            Field defaultTextColorField = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
            defaultTextColorField.setAccessible(true);
            // A state set of {0} matches every state, so the label uses this one colour whether
            // focused or not.
            ColorStateList defaultTextColor = new ColorStateList(new int[][]{new int[]{0}}, new int[]{color});
            defaultTextColorField.set(textInputLayout, defaultTextColor);
            Field focusedTextColorField = TextInputLayout.class.getDeclaredField("mFocusedTextColor");
            focusedTextColorField.setAccessible(true);
            ColorStateList focusedTextColor = new ColorStateList(new int[][]{new int[]{0}}, new int[]{color});
            focusedTextColorField.set(textInputLayout, focusedTextColor);
            editText.refreshDrawableState();
        } catch (Exception e) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().stacktrace("caught_exception", BrandedEditTextSelector.class.getName(), e);
            }
        }
    }


}
