/*
 * Shows preview thumbnails of image files, given by path, each with a remove button. The adapter
 * holds the caller's path list and replaces it as a whole through setImages. Binding loads each
 * file with Glide into a center-cropped, rounded image and shows a progress view until the load
 * ends, whether it succeeds or fails. Taps on the photo or its remove button pass that row's path
 * to PhotoPreviewCallback; the adapter never changes the list itself.
 */
package com.pelvizo.companion.viewmanagement;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelvizo.companion.R;
import com.pelvizo.companion.views.BrandedIconButton;

import java.io.File;
import java.util.ArrayList;

public class PhotoPreviewAdapter extends RecyclerView.Adapter<PhotoPreviewAdapter.ViewHolder> {

    ArrayList<String> imageFilePaths;
    PhotoPreviewCallback callback;

    public PhotoPreviewAdapter(ArrayList<String> images, PhotoPreviewCallback photoCallback) {
        callback = photoCallback;
        // The list is stored by reference, not copied. Changes the caller makes appear only after
        // a refresh such as setImages.
        imageFilePaths = images;
    }

    public void setImages(ArrayList<String> images) {
        imageFilePaths = images;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_photo_preview, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final String imageFilePath = imageFilePaths.get(position);
        // Progress is shown before each load and hidden by the listener below on success or
        // failure.
        viewHolder.progress.setVisibility(View.VISIBLE);
        // The application context ties the Glide request to the app's lifetime rather than the
        // hosting screen's.
        RequestBuilder<Drawable> builder = Glide.with(viewHolder.itemView.getContext().getApplicationContext())
                .load(new File(imageFilePath))
                .centerCrop();

        // transform sets an explicit center crop followed by corner rounding, so the image is
        // cropped to the view size before the rounded mask is applied.
        builder.transform(new CenterCrop(), new RoundedCornersTransformation(viewHolder.itemView.getContext()))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        viewHolder.progress.setVisibility(View.GONE);
                        // Returning false from both callbacks lets Glide carry on with its normal
                        // handling of the result.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        viewHolder.progress.setVisibility(View.GONE);
                        return false;
                    }
                }).into(viewHolder.photo);

        // These listeners capture the path at bind time and are replaced on each bind, so a reused
        // holder always reports its current path. A null callback makes taps do nothing.
        viewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onPhotoClicked(imageFilePath);
                }
            }
        });
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onPhotoDeleted(imageFilePath);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return imageFilePaths != null ? imageFilePaths.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        BrandedIconButton button;
        View progress;

        ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.recovery_flow_photo);
            button = itemView.findViewById(R.id.recovery_flow_remove_photo_button);
            // The remove icon is set in code on the branded button rather than taken from the
            // layout.
            button.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.photo_preview_remove));
            progress = itemView.findViewById(R.id.recovery_flow_photo_progress);
            // Progress starts hidden until a bind begins a load.
            progress.setVisibility(View.GONE);
        }
    }

    public interface PhotoPreviewCallback {
        void onPhotoDeleted(String imageFilePath);

        void onPhotoClicked(String imageFilePath);
    }
}
