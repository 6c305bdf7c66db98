/*
 * Shows the downloaded how-to videos in a two-column grid and hands a tapped video to the hosting
 * activity. onViewCreated reads an OfflineData object from the fragment arguments, flattens every
 * video of every vehicle into VideoCellData entries, and shows either the grid or the empty-state
 * layout. The inner adapter binds each entry's title and local thumbnail. Its view holder turns
 * the tapped video's file path into a display name before calling Callback.selectedVideo. The
 * hosting activity must implement Callback, since it is cast when the view is created.
 */
package com.pelvizo.companion.features.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.offline.data.model.OfflineData;
import com.pelvizo.companion.features.offline.data.model.OfflineVehicle;
import com.pelvizo.companion.features.offline.data.model.OfflineVideo;

import java.io.File;
import java.util.ArrayList;

public class OfflineVideosFragment extends PelvizoFragment {

    private LayoutInflater inflater;
    private Callback callback;
    private OfflineData data;
    /**
     * Flat list shared by the adapter's binding, its item count and the click handler; it is
     * filled once in onViewCreated before the adapter is set.
     */
    private ArrayList<VideoCellData> videos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offline_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast throws ClassCastException if the host activity does not implement Callback.
        callback = (Callback) getActivity();
        inflater = LayoutInflater.from(getContext());

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.title_offline_how_to_videos), getString(R.string.title_offline_how_to_videos_subtitle), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.content_desc_back_btn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        RecyclerView mVideoGrid = view.findViewById(R.id.video_grid);
        mVideoGrid.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Starts empty, so missing arguments or missing data lead to the empty-state layout rather
        // than a null list.
        videos = new ArrayList<>();
        Bundle bundle = getArguments();
        if(bundle != null){
            data = (OfflineData) bundle.getSerializable("offline_data_key");
            if(data != null) {
                for (OfflineVehicle v : data.getVehicles()) {
                    for(OfflineVideo vid: v.getVideos()){
                        // Each cell takes its vehicle's getYmm value as its title, so all videos
                        // of one vehicle share the same label.
                        videos.add(new VideoCellData(vid.getThumbPath(), v.getYmm(),vid.getVideoPath()));
                    }
                }
            }
        }

        RelativeLayout noVideos = view.findViewById(R.id.offline_education_no_vids);
        // Exactly one of the empty-state layout and the grid is visible.
        noVideos.setVisibility(videos.isEmpty()? View.VISIBLE: View.GONE);
        mVideoGrid.setVisibility(videos.isEmpty()?View.GONE: View.VISIBLE);

        mVideoGrid.setAdapter(new OfflineVideoAdapter());
    }

    public interface Callback{
        void selectedVideo(String path, String name);
    }

    private class VideoCellData{
        public String thumbNailPath;
        public String name;
        public String videoPath;

        public VideoCellData(String thumbNailPath, String name, String videoPath){
            this.thumbNailPath = thumbNailPath;
            this.name = name;
            this.videoPath = videoPath;
        }
    }

    private class OfflineVideoAdapter extends RecyclerView.Adapter<OfflineVideoAdapter.ViewHolder> {

        OfflineVideoAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the inflater field set in onViewCreated, which runs before the adapter is
            // attached.
            View itemView = inflater.inflate(R.layout.item_offline_video, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            VideoCellData vid = videos.get(position);
            holder.title.setText(vid.name);
            // Cells without a thumbnail path skip the Glide load; otherwise Glide reads the image
            // from local storage and crops it to fill the view.
            if(vid.thumbNailPath != null) {
                Glide.with(holder.itemView.getContext())
                        .load(new File(vid.thumbNailPath))
                        .centerCrop()
                        .into(holder.thumbnail);
            }
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView thumbnail;
            private TextView title;

            public ViewHolder(final View itemView) {
                super(itemView);
                this.thumbnail = itemView.findViewById(R.id.thumbnail_img);
                this.title = itemView.findViewById(R.id.title_tv);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the list entry at the holder's layout position at click time, not
                        // a position captured when the holder was bound.
                        String videoPath = videos.get(getLayoutPosition()).videoPath;
                        // Drops the last four characters, an extension such as .mp4, and splits on
                        // dashes, which the downloader writes in place of spaces; for example
                        // 2019-Car-Jack-Use.mp4 gives the parts 2019, Car, Jack and Use.
                        String[] nameParts = videoPath.substring(0, videoPath.length() - 4).split("-");
                        String videoName = "";
                        // Once a part containing tire or jack is seen, that part and every later
                        // one are kept, so the example above becomes Jack Use; parts before the
                        // keyword, including any directory prefix, are dropped.
                        Boolean keywordFound = false;
                        for(String part: nameParts){
                            String lower = part.toLowerCase();
                            if(lower.contains("tire") || lower.contains("jack")){
                                keywordFound = true;
                            }
                            if(keywordFound) videoName += part + " ";
                        }
                        // Removes the trailing space left by the loop; if no part held a keyword,
                        // the name stays empty and is passed as is.
                        callback.selectedVideo(videoPath, videoName.isEmpty() ? videoName : videoName.substring(0, videoName.length() - 1));
                    }
                });
            }
        }
    }
}
