/*
 * Shows a local image file full screen, scaled to fit, with a close button that finishes the
 * activity and slides it down.
 */
package com.pelvizo.companion.components;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;

import java.io.File;

public class PhotoFullScreenViewActivity extends DebugLoggingActivity {

    String filePath;

    ImageView photo;
    ImageView close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_screen_photo);

        if (getIntent() != null) {
            // The file path comes from the "arg_file_path" extra.
            filePath = getIntent().getStringExtra("arg_file_path");
        }

        photo = (ImageView) findViewById(R.id.image);
        close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.hold, R.anim.transition_slide_down);
            }
        });

        // With no path or a missing file, the screen stays open with an empty image; close still
        // works because its listener is set first.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        File f = new File(filePath);
        if (!f.exists()) {
            return;
        }

        // Glide ties the load to this activity's lifecycle and scales the image to fit inside the
        // view.
        Glide.with(this)
                .load(f)
                .fitCenter()
                .into(photo);

    }
}
