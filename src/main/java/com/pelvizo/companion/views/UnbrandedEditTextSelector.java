/*
 * Inflates the shared text input layout into itself and keeps hint, icon drawable, error flag and
 * error colour in fields; every setter updates a field and then calls style, which repaints the
 * text colour, hint, underline and icon from those fields. onInterceptTouchEvent claims every
 * touch, so the inner edit text gets no taps and the whole view behaves as one clickable control.
 * setEnabled passes the flag to the edit text and fades the view instead of restyling it.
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

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.pelvizo.companion.R;

/**
 * The selector field of BrandedEditTextSelector in neutral colours: a text field with an icon
 * that works as one tappable selector. setErrorState marks it in a given colour while a choice is
 * missing; a disabled selector is drawn faded.
 */
public class UnbrandedEditTextSelector extends RelativeLayout {

    /**
     * Alpha of the whole view while disabled, so it shows at 40 percent opacity.
     */
    static final float DISABLED_ALPHA = 0.4f;

    CustomFontEditText editText;
    CustomFontTextInputLayout textInputLayout;
    ImageView iconButton;

    Drawable iconButtonDrawable;
    String hintText;
    /**
     * errorColor is only resolved while this is true, so setErrorState(false, 0) leaves style
     * using grey and never resolves id 0.
     */
    boolean error;
    @ColorRes
    int errorColor;

    public UnbrandedEditTextSelector(Context context) {
        super(context);
        init(null, 0);
    }

    public UnbrandedEditTextSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public UnbrandedEditTextSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.textinput, this);
        // Clickable plus FOCUS_BEFORE_DESCENDANTS lets this view, rather than the edit text, take
        // focus first.
        setClickable(true);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // These casts require the layout to hold these view types; any other type throws
        // ClassCastException here.
        editText = (CustomFontEditText) findViewById(R.id.text_input_edit_text);
        textInputLayout = (CustomFontTextInputLayout) findViewById(R.id.text_input_input_layout);
        iconButton = (ImageView) findViewById(R.id.text_input_icon_button);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.edit_text_selector, defStyle, 0);
            hintText = a.getString(R.styleable.edit_text_selector_hintText);
            iconButtonDrawable = a.getDrawable(R.styleable.edit_text_selector_iconButtonDrawable);
            a.recycle();
        }
        style();
    }

    public void setHintText(@StringRes int stringId) {
        // Id 0 stands for no hint, which style shows as an empty hint.
        hintText = stringId == 0 ? "" : getContext().getString(stringId);
        style();
    }

    public void setHintText(String text) {
        hintText = text;
        style();
    }

    public void setIconButtonDrawable(@DrawableRes int resId) {
        // Id 0 clears the icon, and style then sets a null image.
        iconButtonDrawable = resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId);
        style();
    }

    public CustomFontEditText getEditText() {
        return editText;
    }

    /**
     * While error holds, the underline, hint and icon take colorRes; otherwise the normal grey.
     */
    public void setErrorState(boolean error, @ColorRes int colorRes) {
        this.error = error;
        this.errorColor = colorRes;
        style();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        // Only alpha changes here; colours stay as style last set them.
        setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    private void style() {
        // Example: after setErrorState(true, colorRes) the hint, underline and icon all take
        // colorRes; after setErrorState(false, any) they return to grey.
        int accent = ContextCompat.getColor(getContext(), error ? errorColor : R.color.grey);

        editText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        editText.setHintTextColor(accent);
        // Tinting the edit text's background colours its underline.
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(accent));
        // A null hint becomes an empty string.
        textInputLayout.setHint(TextUtils.isEmpty(hintText) ? "" : hintText);

        iconButton.setImageDrawable(iconButtonDrawable);
        if (iconButtonDrawable != null) {
            // mutate keeps the tint on this icon only, not on other drawables from the same
            // resource.
            iconButton.getDrawable().mutate().setColorFilter(accent, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Returning true from the first down event sends the whole gesture to this view's own
     * onTouchEvent, where, being clickable, a tap becomes a click.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch goes to this view, so a tap anywhere is one click on the selector.
        return true;
    }
}
