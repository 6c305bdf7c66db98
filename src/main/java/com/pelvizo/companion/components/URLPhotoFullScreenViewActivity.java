/*
 * Downloads an image from a URL with Glide and shows it full screen in a zoomable view, with a
 * loading indicator until it arrives. The photo is dismissed by the close button or a fast
 * downward fling. Zoom is capped at 2.5 and reset to 1 when the drawable arrives.
 */
package com.pelvizo.companion.components;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;

public class URLPhotoFullScreenViewActivity extends DebugLoggingActivity {

    private String url;

    private TouchImageView photo;
    private ImageView close;
    private LinearLayout loadingLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_screen_photo_url);

        if (getIntent() != null) {
            url = getIntent().getStringExtra("arg_url");
        }

        loadingLayout = (LinearLayout) findViewById(R.id.llLoading);
        photo = (TouchImageView) findViewById(R.id.image);
        // Caps pinch zoom at 2.5 times the fitted size.
        photo.setMaxZoom(2.5f);
        photo.setCallback(new TouchImageView.TouchImageViewGestureCallback() {
            @Override
            public void flingGesture(float velocityX, float velocityY) {
                // Closes only on a mostly vertical downward fling faster than 5000: for example,
                // 6000 down and 2000 sideways closes, while 6000 down and 7000 sideways does not.
                if(velocityY > 5000 && velocityY > Math.abs(velocityX)) {
                    finish();
                }
            }
        });

        close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With no URL, the method returns before the loading indicator is shown and leaves the
        // image empty.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        loadingLayout.setVisibility(View.VISIBLE);

        Glide.with(this)
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure as usual; the loading
                        // indicator stays visible, because only onResourceReady hides it.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Hides the indicator once the image is ready; returning false still lets
                        // the target receive the drawable.
                        loadingLayout.setVisibility(View.GONE);
                        return false;
                    }
                })
                .fitCenter()
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(Drawable resource,  Transition<? super Drawable> transition) {
                        photo.setImageDrawable(resource);
                        // Resets zoom so each delivered image starts at its fitted size.
                        photo.setZoom(1.0f);
                    }
                });

    }
}
