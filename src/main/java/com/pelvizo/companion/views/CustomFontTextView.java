/*
 * Extends TextView to apply a typeface chosen by an integer font code through
 * Util.getTypefaceForDefFont. The code comes from the XML attribute, from the theme's font
 * attribute when there is no XML, or from setCustomFont later.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.pelvizo.companion.R;
import com.pelvizo.companion.util.Util;

public class CustomFontTextView extends androidx.appcompat.widget.AppCompatTextView {

    public CustomFontTextView(@NonNull final Context context){
        super(context);
        init(context, null, 0);
    }

    public CustomFontTextView(@NonNull final Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CustomFontTextView(@NonNull final Context context, AttributeSet attrs, final int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    int font;

    private void init(@NonNull final Context context, @Nullable AttributeSet attrs, final int defStyle){
        if(attrs != null){
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.pelvizoFont, defStyle, 0);
            font = a.getInt(R.styleable.pelvizoFont_font, 1);
            a.recycle();
        }else{
            // Without XML attributes, reads androidx.core's font attribute from the context's
            // theme, using 1 when it is absent.
            final int[] attr = { androidx.core.R.attr.font };
            final TypedArray a = context.obtainStyledAttributes(attr);
            font = a.getInt(0, 1);
            a.recycle();
        }
        setFont();
    }

    public void setCustomFont(final int font){
        this.font = font;
        setFont();
    }

    private void setFont(){
        setTypeface(Util.getTypefaceForDefFont(font));
    }
}
