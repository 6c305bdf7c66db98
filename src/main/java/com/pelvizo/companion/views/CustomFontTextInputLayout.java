/*
 * Extends TextInputLayout to apply a typeface chosen by an integer font attribute and to push an
 * EditText child down by a configurable top margin. init reads font (default 1) and
 * hintLayoutMargin (default 0) from XML, then sets the typeface through
 * Util.getTypefaceForDefFont. Without attributes, font stays 0 and is passed on unchanged.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.Util;

public class CustomFontTextInputLayout extends com.google.android.material.textfield.TextInputLayout {

    public CustomFontTextInputLayout(@NonNull final Context context){
        super(context);
        init(context, null, 0);
    }

    public CustomFontTextInputLayout(@NonNull final Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CustomFontTextInputLayout(@NonNull final Context context, AttributeSet attrs, final int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    int font, hintMargin;

    private void init(@NonNull final Context context, @Nullable AttributeSet attrs, final int defStyle){
        if(attrs != null){
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.pelvizoFont, defStyle, 0);
            font = a.getInt(R.styleable.pelvizoFont_font, 1);

            final TypedArray b = getContext().obtainStyledAttributes(attrs, R.styleable.text_input_layout, defStyle, 0);
            hintMargin = b.getDimensionPixelSize(R.styleable.text_input_layout_hintLayoutMargin, 0);
            b.recycle();

            a.recycle();
        }
        setFont();
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params){
        // The margin is written to the same params object after super.addView. This happens only
        // for EditText children that use LinearLayout params when the margin is positive.
        super.addView(child, index, params);
        if(child instanceof EditText){
            if(params instanceof LinearLayout.LayoutParams){
                final LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
                if(hintMargin > 0){
                    linearParams.topMargin = hintMargin;
                }
            }
        }
    }

    private void setFont(){
        setTypeface(Util.getTypefaceForDefFont(font));
    }
}
