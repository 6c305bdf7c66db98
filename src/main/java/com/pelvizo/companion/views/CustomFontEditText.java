/*
 * Extends an EditText with a chosen typeface, line modes, a default length limit, a right-hand
 * clear icon, a cursor tinted with the brand colour and state-driven backgrounds and colours.
 * Construction reads the XML attributes into font, lines, clearDrawable and shouldEnableSave, then
 * init applies the input type, line mode, typeface and clear-icon hooks in that order. The view
 * registers itself as its own touch and focus listener, and outside listeners passed to
 * setOnTouchListener and setOnFocusChangeListener are only stored and called after its own
 * handling. A DeactivationListener is told when the IME reports Next or Done, or when the back key
 * is pressed.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;

import java.lang.reflect.Field;

import org.apache.commons.lang3.ArrayUtils;

public class CustomFontEditText extends androidx.appcompat.widget.AppCompatEditText implements View.OnFocusChangeListener, View.OnTouchListener{

    public final static String TAG = CustomFontEditText.class.getName();

    public CustomFontEditText(@NonNull final Context context){
        super(context);
        init(null, 0);
    }

    public CustomFontEditText(@NonNull final Context context, @Nullable AttributeSet attrs){
        super(context, attrs);
        init(attrs, 0);
    }

    public CustomFontEditText(@NonNull final Context context, @Nullable AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * lines selects mode 1, 2 or 3 in handleLines and updateBackground, and any other value leaves
     * the XML settings alone; font is passed to Util.getTypefaceForDefFont; shouldEnableSave
     * defaults to true when read from XML.
     */
    private int lines, font;
    private boolean shouldEnableSave;
    /**
     * Order matters: the input type is set before handleLines so that mode 2 can replace it with a
     * multi-line type, and handleLines sets the padding before handleClearIcon so that
     * setupClearIcon counts that padding in its minimum height.
     */
    private void init(final AttributeSet attrs, final int defStyle){
        if(attrs != null){
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.pelvizoFont, defStyle, 0);
            // A missing font attribute gives 1; without any attributes font stays 0 and lines
            // stays 0.
            font = a.getInt(R.styleable.pelvizoFont_font, 1);
            a.recycle();

            final TypedArray b = getContext().obtainStyledAttributes(attrs, R.styleable.edit_text, defStyle, 0);
            lines = b.getInt(R.styleable.edit_text_lines, 0);
            clearDrawable = b.getDrawable(R.styleable.edit_text_clearDrawable);
            shouldEnableSave = b.getBoolean(R.styleable.edit_text_shouldEnableSave, true);
            b.recycle();
        }

        // Every field starts with the visible-password variation plus the no-suggestions flag;
        // addInputToNoSuggestions and mode 2 overwrite the whole value.
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        handleLines();
        handleTypeface();
        handleClearIcon();
        setSaveEnabled(shouldEnableSave);

        setCursorColor();

        setOnEditorActionListener(editorActionListener);
    }

    /**
     * Reads TextView's private cursor resource id and editor through reflection, tints a fresh
     * copy of that drawable with the brand's main colour, and writes it into the editor's cursor
     * drawable array. The field write is the last step, so any earlier failure, including a null
     * drawable, is caught and leaves the cursor as it was.
     */
    private void setCursorColor(){
        // Tint the cursor drawable with the current brand colour
        try{
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(this);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(this);

            int color = ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(PelvizoApp.getInstance().getCurrentBrand()));

            // Get the drawable and set a color filter
            Drawable drawable = ContextCompat.getDrawable(getContext(), drawableResId);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // Both slots of the editor's array receive the same tinted drawable.
            Drawable[] drawables = {drawable, drawable};

            // Set the drawables
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);

        } catch (NoSuchFieldException e){
            stacktrace(e);
        } catch (IllegalAccessException e){
            stacktrace(e);
        } catch (Exception e){
            stacktrace(e);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In multi-line mode the height is fixed to the baseline_eight dimension whatever the
        // content, while the width measured by super is kept.
        if(lines == 2){
            setMeasuredDimension(getMeasuredWidth(), getContext().getResources().getDimensionPixelSize(R.dimen.baseline_eight));
        }

    }

    /**
     * Replaces the whole input type, so the visible-password variation set in init is dropped; for
     * example TYPE_CLASS_NUMBER becomes a number type with no suggestions.
     */
    public void addInputToNoSuggestions(final int inputType){
        setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    public void setCustomFont(final int font){
        this.font = font;
        handleTypeface();
    }

    public void setLinesType(final int lines){
        this.lines = lines;
        // Running handleLines again adds no second length filter, because the first run already
        // added one.
        handleLines();
    }

    public void setClearDrawable(final int drawableId){
        this.clearDrawable = ContextCompat.getDrawable(getContext(), drawableId);
        // Only sets bounds and minimum height; the icon appears on the next text change or focus
        // gain.
        setupClearIcon();
    }

    /**
     * Also resets the hint and highlight colours, so setCustomFont overwrites any hint colour set
     * earlier.
     */
    private void handleTypeface(){
        setHintTextColor(ContextCompat.getColor(getContext(), R.color.coal_tr));
        setHighlightColor(ContextCompat.getColor(getContext(), R.color.coal_67));
        setTypeface(Util.getTypefaceForDefFont(font));
    }

    /**
     * Replaces the first filter whose class is exactly LengthFilter, or appends one if none
     * exists. For example, [LengthFilter(50)] becomes [LengthFilter(10)] after setMaxLength(10),
     * and an empty array becomes [LengthFilter(10)].
     */
    public void setMaxLength(final int length){
        InputFilter[] filters = getFilters();
        int index = -1;
        for(int i = 0 ; i < filters.length ; i ++){
            Class clazz = filters[i].getClass();
            if(clazz == InputFilter.LengthFilter.class){
                index = i;
                break;
            }
        }
        if(index >= 0){
            filters[index] = new InputFilter.LengthFilter(length);
        }else{
            filters = ArrayUtils.add(filters, new InputFilter.LengthFilter(length));
        }

        setFilters(filters);
    }

    private void handleLines(){
        final InputFilter[] filters = getFilters();
        boolean inputHasMax = false;
        for(final InputFilter filter : filters){
            if(filter.getClass() == InputFilter.LengthFilter.class){
                inputHasMax = true;
                break;
            }
        }
        // The default limit from baseline_inputFieldMax is added only when no LengthFilter is
        // present, so a maxLength from XML or an earlier setMaxLength is kept.
        if(!inputHasMax){
            setFilters(ArrayUtils.add(getFilters(), new InputFilter.LengthFilter(getResources().getInteger(R.integer.baseline_inputFieldMax))));
        }
        final int padding = getResources().getDimensionPixelSize(R.dimen.gutter);
        final int paddingBase = getResources().getDimensionPixelSize(R.dimen.baseline_two);
        setPadding(padding, padding, padding, padding);
        switch(lines){
            // 0 is the default, let the XML define.
            case 1:
                setSingleLine(true);
                setImeOptions(EditorInfo.IME_ACTION_DONE);
                setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // setBackground can replace the view's padding with the drawable's own padding;
                // mode 3 sets the gutter padding again after its background for this reason.
                setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_text_tri_state_one));
                break;
            case 2:
                setSingleLine(false);
                setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // Six lines matches the threshold in dispatchTouchEvent, beyond which the text
                // scrolls inside the view.
                setMaxLines(6);
                setHorizontallyScrolling(false);
                setGravity(Gravity.TOP | Gravity.START);
                setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_text_tri_state_multi));
                break;
            case 3:
                setSingleLine(true);
                setImeOptions(EditorInfo.IME_ACTION_DONE);
                setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_text_tri_state_two));
                setPadding(padding, padding, padding, padding);
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When multi-line content has more than six lines, the parent is asked not to intercept on
        // down and up, so a scrolling parent does not take the drag away from the text's own
        // scrolling.
        if(lines == 2){
            if(getLineCount() > 6) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent from intercepting touch events.
                        this.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        this.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    private OnEditorActionListener editorActionListener = new OnEditorActionListener(){
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event){
            // Masking removes the flag bits from actionId, so IME_ACTION_DONE combined with flags
            // still counts as Done.
            final int code = actionId & EditorInfo.IME_MASK_ACTION;
            final boolean shouldDismiss = code == EditorInfo.IME_ACTION_NEXT || code == EditorInfo.IME_ACTION_DONE;
            // The keyboard is hidden only when a deactivation listener is set; returning false
            // lets the default handling of the action, such as moving focus on Next, still run.
            if(shouldDismiss && deactivationListener != null){
                final InputMethodManager input = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(v.getWindowToken(), 0);
                deactivationListener.onDeactivate(code);
            }
            return false;
        }
    };

    // Clear EditText field

    private Drawable clearDrawable;
    /**
     * The outside listeners, stored by the overridden setters and called from onTouch and
     * onFocusChange.
     */
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;

    /*
     * Add text changed listener to EditText to add clear icon when user starts typing
     */
    private void handleClearIcon(){

        addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // The icon is toggled only while the view has focus, so text set from code on an
                // unfocused field does not show it.
                if(hasFocus()){setClearIconVisibility(!TextUtils.isEmpty(s.toString()));}
            }
        });
        // super is required here, because this class's setOnTouchListener and
        // setOnFocusChangeListener only store their argument.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        setupClearIcon();
    }

    /*
     * Sets the clear icon bounds and makes sure the view is tall enough to fit it
     */
    private void setupClearIcon(){
        if(clearDrawable != null) {
            // setCompoundDrawables needs bounds to draw. The minimum height is the icon height
            // plus the vertical padding: for example, a 24px icon with 16px top and bottom padding
            // needs 56px.
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
            int space = clearDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
            if (getSuggestedMinimumHeight() < space) {
                this.setMinimumHeight(space);
            }
        }
        return;
    }

    /* Set clear icon visibility*/
    private void setClearIconVisibility(boolean visible){
        if(clearDrawable != null) {
            Drawable[] compoundDrawables = getCompoundDrawables();
            // The left, top and bottom compound drawables are kept and only the right slot
            // changes.
            super.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], ((visible) ? clearDrawable : null), compoundDrawables[3]);
        }
        return;
    }

    /*
     * Override this method to prevent others from overriding the setOnTouchListener internally
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /*
     * Override this method to prevent others from overriding the setOnFocusChangeListener internally
     */
    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    /*
     * return true if touch was handled here and no further processing needed
     * return false if touch should be handled by other listener
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){
        if (clearDrawable != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (x >= (this.getWidth() - this.getPaddingRight() - clearDrawable.getIntrinsicWidth()) && x <= (this.getWidth()) && y >= 0 && y <= (this.getBottom() - this.getTop())) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Clearing fires the text watcher, which hides the icon while the view has
                    // focus because the text is now empty.
                    setText("");
                    if(clearListener != null){clearListener.onClear();}
                }
                return true;
            }
        }
        return (touchListener == null) ? false : touchListener.onTouch(v, event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus){
            setClearIconVisibility(!TextUtils.isEmpty(getText()));
        }else{
            setClearIconVisibility(false);
        }
        if(focusChangeListener != null){focusChangeListener.onFocusChange(v, hasFocus);}
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event){
        // Back key pressed
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            setActivated(false);
            if(deactivationListener != null){
                deactivationListener.onDeactivate(keyCode);
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnDeactivatedListener(final DeactivationListener listener){
        deactivationListener = listener;
    }

    private DeactivationListener deactivationListener;

    /**
     * Receives either the masked IME action code (Next or Done) or the back key code.
     */
    public interface DeactivationListener{
        void onDeactivate(int code);
    }

    public void setClearTextListener(ClearTextListener listener){
        clearListener = listener;
    }

    private ClearTextListener clearListener;

    /**
     * Called after the clear icon has emptied the text.
     */
    public interface ClearTextListener{
        void onClear();
    }

    /**
     * For the current line mode, chooses the warning drawable when state is 2 and the normal
     * drawable otherwise; with mode 0 the XML background stays in place.
     */
    private void updateBackground(final int state){
        switch(lines){
            case 1:
                if(state == 2) setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_text_warning_one));
                else setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_text_tri_state_one));
                break;
            case 2:
                if(state == 2) setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_text_warning_multi));
                else setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_text_tri_state_multi));
                break;
            case 3:
                if(state == 2) setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_text_warning_two));
                else setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_text_tri_state_two));
                break;
            default:
                break;
        }
    }

    /**
     * State 2 is warning, 3 is disabled, anything else is normal. textColorRes and hintColorRes
     * are colour resource ids, passed through getColor. The background is replaced first, so the
     * filters below apply to the new drawable.
     */
    public void setState(final int state, final int textColorRes, final int hintColorRes){
        updateBackground(state);
        switch(state){
            // The warning state ignores the colour arguments and uses coal_54 for both text and
            // hint.
            case 2:
                //warning
                setEnabled(true);
                getBackground().clearColorFilter();
                getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.sunglow), PorterDuff.Mode.SRC_ATOP);
                setEditTextColor(ContextCompat.getColor(getContext(), R.color.coal_54), ContextCompat.getColor(getContext(), R.color.coal_54));
                break;
            case 3:
                getBackground().clearColorFilter();
                getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.coal_67), PorterDuff.Mode.SRC_ATOP);
                // In the disabled state the colours are applied before setEnabled(false).
                setEditTextColor(ContextCompat.getColor(getContext(), textColorRes), ContextCompat.getColor(getContext(), hintColorRes));
                setEnabled(false);
                break;
            default:
                //normal
                setEnabled(true);
                getBackground().clearColorFilter();
                setEditTextColor(ContextCompat.getColor(getContext(), textColorRes), ContextCompat.getColor(getContext(), hintColorRes));
                break;
        }
    }

    //Set color on typed text, hint text, floating hint
    public void setEditTextColor(final int textColor, final int hintColor){
        try{
            // Acts only when the parent is a TextInputLayout: any other parent type throws on the
            // cast, and the exception is caught, so nothing changes.
            final TextInputLayout parent = (TextInputLayout) getParent();
            if(parent != null){
                // A ColorStateList is searched in order and the first matching spec gives the
                // colour.
                final int[][] states = { { -android.R.attr.state_empty }, { android.R.attr.state_empty }, { -android.R.attr.state_enabled }, { android.R.attr.state_enabled } };
                final int[] colors = { hintColor, textColor, textColor, textColor };
                final ColorStateList appliedColors = new ColorStateList(states, colors);

                //Typed Text
                Field field = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
                field.setAccessible(true);
                field.set(parent, appliedColors);

                //Floating Hint
                field = TextInputLayout.class.getDeclaredField("mFocusedTextColor");
                field.setAccessible(true);
                field.set(parent, appliedColors);

                refreshDrawableState();
            }
        }catch(final Exception ignored){
            stacktrace(ignored);
        }
    }

    private void stacktrace(final Exception ignored){
    }
}
