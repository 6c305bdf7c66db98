/*
 * Draws its image through a matrix that applies the fit matrix and then the user's zoom matrix.
 * fitImage recomputes the fit when the image or view size changes. Pinches scale the zoom matrix
 * about the fingers, and drags translate it while zoomed. applyMatrix combines the two and shifts
 * the zoom matrix so the image is centred when smaller than the view and covers the view's edges
 * when larger. Every touch goes to the scale detector and the gesture detector, and to the base
 * view only if neither handled it.
 */
package com.pelvizo.companion.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image to the view and lets the user zoom it with two fingers (up
 * to the maximum zoom) and pan it while zoomed. A fling seen while not zoomed goes to the
 * callback, e.g. to close the screen with a downward swipe.
 */
public class TouchImageView extends AppCompatImageView {

    public interface TouchImageViewGestureCallback {
        void flingGesture(float velocityX, float velocityY);
    }

    /**
     * Zoom 1 is the fitted image; currentZoom is kept between this and maxZoom.
     */
    static final float MIN_ZOOM = 1f;

    private float maxZoom = 3f;
    private float currentZoom = 1f;
    /**
     * Fits the image to the view. zoomMatrix holds pinch and pan on top of it in view coordinates,
     * and drawMatrix is the combination passed to setImageMatrix.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private TouchImageViewGestureCallback callback;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The MATRIX scale type makes the view draw with the matrix given to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Example: at zoom 2.8 with max 3 and a factor of 1.2, the target clamps to 3. The
                // applied factor becomes 3/2.8, about 1.07, so zoomMatrix and currentZoom stay in
                // step.
                float target = Math.max(MIN_ZOOM, Math.min(maxZoom, currentZoom * factor));
                factor = target / currentZoom;
                currentZoom = target;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector follow the rest of the gesture and
                // report scrolls and flings.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (currentZoom > MIN_ZOOM) {
                    // Scroll distances point opposite to the finger's movement, so negating them
                    // moves the image with the finger.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings at zoom 1 go to the callback; while zoomed, they are not handled.
                if (currentZoom <= MIN_ZOOM && callback != null) {
                    callback.flingGesture(velocityX, velocityY);
                    return true;
                }
                return false;
            }
        });
    }

    public void setCallback(TouchImageViewGestureCallback callback) {
        this.callback = callback;
    }

    public void setMaxZoom(float maxZoom) {
        // Values below 1 are raised to 1. A current zoom above a lowered maximum stays until the
        // next pinch or setZoom.
        this.maxZoom = Math.max(MIN_ZOOM, maxZoom);
    }

    /**
     * Zooms about the centre of the view; 1 shows the whole image fitted to the view.
     */
    public void setZoom(float zoom) {
        currentZoom = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom));
        // Resetting discards any earlier pinch and pan before scaling about the view's centre.
        zoomMatrix.reset();
        zoomMatrix.postScale(currentZoom, currentZoom, getWidth() / 2f, getHeight() / 2f);
        applyMatrix();
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set an image before this class's fields exist.
        if (baseMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        // Both detectors see every event. Calling gestureDetector before the || keeps it running
        // even when scaling handled the event.
        handled = gestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    /**
     * The base matrix fits the image, centred, into the view.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        // With no drawable, no laid-out size or no intrinsic size, the base matrix stays the
        // identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // CENTER scales uniformly to fit and centres the image. Example: a 400x200 image in a
            // 200x200 view is scaled by 0.5 to 200x100, with its top at 50.
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * While zoomed the image may not be pulled away from the view's edges.
     */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(bounds);
            float dx = edgeCorrection(bounds.left, bounds.right, getWidth());
            float dy = edgeCorrection(bounds.top, bounds.bottom, getHeight());
            if (dx != 0 || dy != 0) {
                // The correction is also stored in zoomMatrix, so later gestures start from the
                // corrected position.
                zoomMatrix.postTranslate(dx, dy);
                drawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(drawMatrix);
    }

    private static float edgeCorrection(float start, float end, int viewSize) {
        // Example with a 100-pixel view: a span of 20 to 80 gives (100-60)/2-20 = 0. A span of 10
        // to 160 gives -10, pulling the edge back to 0. A span of -10 to 140 already covers the
        // view and gives 0.
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
