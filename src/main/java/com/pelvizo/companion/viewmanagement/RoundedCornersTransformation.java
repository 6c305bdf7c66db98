/*
 * Glide bitmap transformation that returns the image with rounded corners, with the radius taken
 * from a dimension resource. transform reuses a pooled bitmap of the output size when one is
 * available. It draws an anti-aliased rounded rectangle as a mask and then draws the source
 * through it with SRC_IN.
 */
package com.pelvizo.companion.viewmanagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.pelvizo.companion.R;

import java.security.MessageDigest;

public class RoundedCornersTransformation extends BitmapTransformation {

    Context context;

    public RoundedCornersTransformation(Context context) {
        this.context = context;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap sourceBitmap, int outWidth, int outHeight) {
        // The pool may return null, in which case a new bitmap is created. ARGB_8888 keeps an
        // alpha channel so the cut-off corners can be transparent.
        Bitmap pooledBitmap = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (pooledBitmap == null) {
            pooledBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }
        Canvas bitmapCanvas = new Canvas(pooledBitmap);
        Paint mPaint = new Paint();
        Rect bitmapSourceRect = new Rect(0, 0, outWidth, outHeight);
        RectF bitmapTargetRect = new RectF(bitmapSourceRect);
        float radius = context.getResources().getDimensionPixelSize(R.dimen.photo_corner_radius);

        // draw the rounded mask, then the source bitmap into it
        mPaint.setAntiAlias(true);
        // Pixels outside the rounded mask keep this fully transparent value.
        bitmapCanvas.drawARGB(0, 0, 0, 0);
        bitmapCanvas.drawRoundRect(bitmapTargetRect, radius, radius, mPaint);


        // SRC_IN keeps source pixels only where the mask is opaque. The null source rect scales
        // the whole source bitmap into the output size.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        bitmapCanvas.drawBitmap(sourceBitmap, null, bitmapSourceRect, mPaint);

        return pooledBitmap;
    }

    @Override
    public boolean equals(Object other) {
        // All instances compare equal and share one hash, so Glide treats any two as the same
        // transformation when keying cached results.
        return other instanceof RoundedCornersTransformation;
    }

    @Override
    public int hashCode() {
        return RoundedCornersTransformation.class.getName().hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // nothing is added to the disk cache key
    }
}
