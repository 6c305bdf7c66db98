/*
 * Lists how-to videos with titles and thumbnails and supports live title search. The constructor
 * sorts the given list once, keeping its first entry in front, and copies it into filteredData.
 * filterData rebuilds filteredData from the full list on each call, and binding, item count and
 * getItem all read that filtered list. Click positions reported to the listener therefore index
 * filteredData and resolve through getItem.
 */
package com.pelvizo.companion.viewmanagement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdaren.tweddleclient.data.Videos;
import com.pelvizo.companion.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HowToVideoMSXIAdapter
        extends RecyclerView.Adapter<HowToVideoMSXIAdapter.VideoItem> {

    private final LayoutInflater inflater;
    private final ArrayList<Videos> data;
    private final ArrayList<Videos> filteredData;
    private final VideoItem.OnHowToVideoClickListener listener;

    public HowToVideoMSXIAdapter(Context context, VideoItem.OnHowToVideoClickListener listener, ArrayList<Videos> data) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        // The caller's list is kept, not copied, and the sort below reorders it in place through
        // the subList view.
        this.data = data;
        // the first entry keeps its place, the rest is sorted by title
        Collections.sort(this.data.subList(Math.min(1, this.data.size()), this.data.size()), new Comparator<Videos>() {
            @Override
            public int compare(Videos vid1, Videos vid2) {
                return vid1.getTitle().compareToIgnoreCase(vid2.getTitle());
            }
        });
        filteredData = new ArrayList<>(this.data);
    }

    @Override
    public VideoItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_how_to_video_msxi, parent, false);
        return new VideoItem(itemView, listener);
    }

    @Override
    public void onBindViewHolder(VideoItem holder, int position) {
        Videos video = filteredData.get(position);
        holder.title.setText(video.getTitle());
        // Glide fetches the thumbnail from YouTube's image host using the video's id and
        // center-crops it into the row.
        Glide.with(holder.itemView.getContext())
                .load("http://img.youtube.com/vi/" + video.getYoutubeId() + "/mqdefault.jpg")
                .centerCrop()
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return filteredData == null ? 0 : filteredData.size();
    }

    public void filterData(String filterString) {
        filteredData.clear();
        // An empty query restores every video. Otherwise matching is a case-insensitive substring
        // test, so "oil" matches a title "Checking Oil Level".
        if (filterString.isEmpty()) {
            filteredData.addAll(data);
        } else {
            filterString = filterString.toLowerCase();
            for (Videos video : data) {
                if (video.getTitle().toLowerCase().contains(filterString)) {
                    filteredData.add(video);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Throws IllegalArgumentException for positions outside the filtered list, such as a stale
     * click position after the list shrank.
     */
    public Videos getItem(int position) {
        if (position < 0 || filteredData == null || position >= filteredData.size()) {
            throw new IllegalArgumentException();
        }
        return filteredData.get(position);
    }

    public static class VideoItem extends RecyclerView.ViewHolder {

        private final ImageView thumbnail;
        private final TextView title;

        VideoItem(View itemView, OnHowToVideoClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getLayoutPosition is the position as currently drawn, which indexes the
                    // filtered list the user sees.
                    listener.onHowToVideoClick(getLayoutPosition());
                }
            });
            thumbnail = itemView.findViewById(R.id.webview_video_image);
            title = itemView.findViewById(R.id.webview_video_text);
        }

        public interface OnHowToVideoClickListener {
            void onHowToVideoClick(int position);
        }
    }
}
