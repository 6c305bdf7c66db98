/*
 * Draws a row of ring-shaped dots, one per page, and fades the fill between the current dot and
 * the next as a ViewPager scrolls. Registered as the pager's change listener, onPageScrolled
 * stores position and offset and triggers a redraw, and onDraw reads them. onPageSelected records
 * a swipe analytics action. setPagesCount decides how many dots are measured and drawn.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;

public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {

    private int pagesCount = 1;
    private int position;
    private float positionOffset;

    private float donutRadius;
    private float dotStroke;
    private int dotSize;
    private int dotSpace;
    private Paint fillPaint;
    private Paint strokePaint;

    public PageIndicatorView(Context context) {
        super(context);
        init(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setPagesCount(int count) {
        pagesCount = count;
    }

    private void init(Context context){
        dotSize    = context.getResources().getDimensionPixelSize(R.dimen.page_indicator_dot_size);
        dotSpace   = context.getResources().getDimensionPixelSize(R.dimen.page_indicator_dot_space);
        dotStroke  = context.getResources().getDimension(R.dimen.page_indicator_dot_stroke);
        // Subtracting half the stroke keeps the stroke, which is centred on the circle edge,
        // inside the dot box; for example, size 12 and stroke 2 give a radius of 5.
        donutRadius = half((float)dotSize) - half(dotStroke);

        fillPaint   = new Paint();
        fillPaint.setColor(Color.WHITE);
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dotStroke);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Size comes only from dot metrics and ignores the parent's specs; for example, 3 pages
        // with size 10 and space 6 give 3*10 + 2*6 = 42 pixels wide and 10 high.
        int w = pagesCount*dotSize + (pagesCount-1)*dotSpace;
        int h = dotSize;
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for(int pos = 0; pos < pagesCount; ++pos) {
            // Each dot centre steps by size plus space, plus half a dot.
            float centerX = pos*(dotSize + dotSpace) + (float)dotSize/2.0f;
            int fillAlpha = 0;
            // Fill cross-fades from the current dot to the next: position 1 with offset 0.25 gives
            // dot 1 round(0.75*255)=191 and dot 2 round(0.25*255)=64, while other dots keep alpha
            // 0 and show only the outline.
            if(pos == position) fillAlpha = Math.round((1.0f - positionOffset)*255.0f);
            else if(pos == position+1) fillAlpha = Math.round(positionOffset*255.0f);
            fillPaint.setAlpha(fillAlpha);
            canvas.drawCircle(centerX, (float)dotSize/2.0f, donutRadius, fillPaint);
            // The outline is drawn after the fill so it sits on top.
            canvas.drawCircle(centerX, (float)dotSize/2.0f, donutRadius, strokePaint);
        }
    }

    private float half(float f) {
        return f/2.0f;
    }

    //-- OnPageChangeListener
    //----------------------------------------------------------------------------------------------
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position       = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position)
    {
        AnalyticsUtil.adobeTrackAction("swipe", "swipe", "default", null);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}
