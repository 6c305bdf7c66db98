/*
 * Draws a busy indicator: a faint full ring with a quarter arc in the brand's main colour on top,
 * and spins the arc with an endlessly repeating animator. The brand comes from the b attribute
 * when the view is inflated from XML, otherwise from the app's current brand, and setBrand
 * rebuilds both paints from a new one. Attaching, detaching and visibility changes all pass
 * through updateRotation, which runs the animator only while the view is attached and shown and
 * cancels it otherwise. Each animation frame stores the angle in startAngle and invalidates, and
 * onDraw reads that angle.
 */
package com.pelvizo.companion.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;

/**
 * Busy indicator: an arc in the brand's main colour that turns round a faint ring for as long as
 * the view is attached and visible.
 */
public class BrandedProgressGif extends View {

    /**
     * Milliseconds for one full turn, since the animator runs from 0 to 360 degrees over this
     * time.
     */
    static final long ROTATION_DURATION = 1000;
    /**
     * Arc length in degrees, a quarter of the ring.
     */
    static final float SWEEP_ANGLE = 90f;

    protected int brand;
    /**
     * Stroke width in pixels, set once in init; setUpPaintColors and onSizeChanged both read it.
     */
    protected float mBorderWidth;
    /**
     * Oval used by both arcs, inset by half the stroke width so the stroke stays inside the view.
     */
    protected final RectF fBounds = new RectF();
    protected Paint arcPaint;
    protected Paint ringPaint;
    /**
     * Current start of the arc in degrees, from 0 to 360, written on each animation frame.
     */
    float startAngle;
    /**
     * Null whenever no rotation runs; updateRotation uses null as "not started", so repeated calls
     * never start a second animator.
     */
    ValueAnimator rotation;

    public BrandedProgressGif(Context context) {
        super(context);
        init(null, 0);
    }

    public BrandedProgressGif(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BrandedProgressGif(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            // An XML value, or the current brand when the attribute is absent, passes through
            // getDefBrandFromInt, which the no-attrs branch below skips.
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(R.styleable.brand_b, PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }
        // Must be set before setUpPaintColors, which copies it into the stroke width.
        mBorderWidth = Util.dpToPx(getContext(), 4);
        setUpPaintColors();
    }

    public void setBrand(int brand) {
        this.brand = brand;
        setUpPaintColors();
        // The new paints show on the next draw, which invalidate requests.
        invalidate();
    }

    /**
     * Builds the paints from the current brand.
     */
    protected void setUpPaintColors() {
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(mBorderWidth);
        arcPaint.setColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brand)));

        // The copy keeps the stroke style, round cap, width and colour; setAlpha must follow the
        // copy, and 60 of 255 makes the ring faint behind the arc.
        ringPaint = new Paint(arcPaint);
        ringPaint.setAlpha(60);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: with an 8 px stroke on a 48 by 48 view, the oval spans 4 to 44, so the stroke's
        // outer edge lands exactly on the view's edge.
        float inset = mBorderWidth / 2f;
        fBounds.set(inset, inset, w - inset, h - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is drawn first so the coloured arc lies on top of it.
        canvas.drawArc(fBounds, 0, 360, false, ringPaint);
        canvas.drawArc(fBounds, startAngle, SWEEP_ANGLE, false, arcPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRotation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateRotation();
    }

    private void updateRotation() {
        // isShown is false when this view or any ancestor is not visible, so a hidden parent also
        // stops the rotation.
        if (isAttachedToWindow() && isShown()) {
            if (rotation == null) {
                rotation = ValueAnimator.ofFloat(0f, 360f);
                rotation.setDuration(ROTATION_DURATION);
                rotation.setRepeatCount(ValueAnimator.INFINITE);
                // A linear rate with infinite repeats keeps the speed even through the jump from
                // 360 back to 0.
                rotation.setInterpolator(new LinearInterpolator());
                rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        startAngle = (Float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                rotation.start();
            }
        } else {
            stopRotation();
        }
    }

    private void stopRotation() {
        if (rotation != null) {
            rotation.cancel();
            rotation = null;
        }
    }
}
