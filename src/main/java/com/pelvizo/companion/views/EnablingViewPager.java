/*
 * Extends ViewPager so that swiping can be switched off through setEnabled. The override only
 * stores the flag and does not call super, so the view's own enabled state is unchanged. While
 * disabled, both touch hooks return false, so the pager neither intercepts nor consumes touches.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class EnablingViewPager extends ViewPager {

    public EnablingViewPager(@NonNull Context context){
        super(context);
    }

    public EnablingViewPager(@NonNull Context context, AttributeSet attrs){
        super(context, attrs);
    }

    boolean enabled = true;

    @Override
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if(!this.enabled){
                return false;
            }
            return super.onInterceptTouchEvent(event);
        } catch(IllegalArgumentException e){
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if(!this.enabled){
                return false;
            }
            return super.onTouchEvent(event);
        } catch(IllegalArgumentException e){
            return false;
        }
    }
}
