/*
 * Lists the manuals of one vehicle when it has more than one.
 * OfflineTabManager.drillDownToMultipleManuals passes the manuals and the vehicle name as fragment
 * arguments. Each row shows a name taken from the PDF file name and opens that local file in
 * PdfDownloadActivity.
 */
package com.pelvizo.companion.features.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.offline.data.model.OfflineManual;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;

import java.util.ArrayList;

public class OfflineManualsForVehicle extends PelvizoFragment  {

    private ArrayList<OfflineManual> offlineManuals;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recyclerview, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Filled by OfflineTabManager.drillDownToMultipleManuals under the same keys.
            offlineManuals = (ArrayList<OfflineManual>) bundle.getSerializable(OfflineTabManager.KEY_OFFLINE_MANUALS);
            // The title is the vehicle name, and the subtitle is that name plus a suffix.
            // getString works here because the name was stored as a String through
            // putSerializable.
            pelvizoFragmentCallback.setToolbarTitle(bundle.getString(OfflineTabManager.KEY_OFFLINE_VEHICLE_NAME,""), bundle.getString(OfflineTabManager.KEY_OFFLINE_VEHICLE_NAME)+getString(R.string.offline_manuals_title_suffix), true);
        }

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.button_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });


        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SimpleListDecoration(DividerItemDecoration.VERTICAL, ContextCompat.getDrawable(getActivity(), R.drawable.divider)));
        recyclerView.setAdapter(new OfflineManualAdapter());
    }

    /**
     * Takes the last path segment, cuts its last 4 characters as the extension, splits it on "-",
     * and keeps every word from the first one that contains "owner" or "srt". For example,
     * ".../2019-Make-Model-Owner-Manual.pdf" gives "Owner Manual". A name with neither word gives
     * "".
     */
    private String manualNameFromPath(String path) {
        String[] components = path.split("/");
        String manualName = "";
        if (components.length > 0) {
            String textToSplit = components[components.length-1].substring(0, components[components.length-1].length() -4);
            String [] words = textToSplit.split("-");
            boolean keywordFound = false;
            for (String word : words) {
                String lowercaseWord = word.toLowerCase();
                if (lowercaseWord.contains(OfflineActivity.OWNER_WORD) || lowercaseWord.contains(OfflineActivity.SRT_WORD)) {
                    // The flag is never reset, so every word after the first match is kept,
                    // whether or not it matches.
                    keywordFound = true;
                }

                if (keywordFound) {
                    manualName += word + " ";
                }
            }
        }

        if (manualName.isEmpty()) {
            return manualName;
        }
        return manualName.substring(0, manualName.length() -1); // remove last space
    }

    private class OfflineManualAdapter extends RecyclerView.Adapter<OfflineManualAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView manualName;

            public ViewHolder(View itemView) {
                super(itemView);

                manualName = (TextView) itemView.findViewById(R.id.more_item_text);
                // The view is looked up by id in the more_item layout, so styling only happens
                // when it is found.
                if (manualName != null) {
                    manualName.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
                    manualName.setTextColor(ContextCompat.getColor(getContext(), R.color.iron));
                }
            }
        }

        @Override
        public OfflineManualAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.more_item, parent, false);
            return new OfflineManualAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(OfflineManualAdapter.ViewHolder holder, int position) {

            final OfflineManual offlineManual = offlineManuals.get(position);
            holder.manualName.setText(manualNameFromPath(offlineManual.getManualPath()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the file already on disk by its absolute path under the "file_path"
                    // extra.
                    Intent intent = new Intent(getActivity(), PdfDownloadActivity.class);
                    intent.putExtra("file_path", offlineManual.getManualPath());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return offlineManuals.size();
        }
    }
}
