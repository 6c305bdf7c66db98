/*
 * Lists the vehicles that have at least one offline manual, newest first by year/make/model text.
 * It builds the list from the OfflineData passed in the arguments. Tapping a vehicle with one
 * manual opens it in PdfDownloadActivity. Tapping one with several asks the host, through
 * Callback, to drill down to OfflineManualsForVehicle. An empty list shows the non-connectivity
 * view instead of the list.
 */
package com.pelvizo.companion.features.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.offline.data.model.OfflineData;
import com.pelvizo.companion.features.offline.data.model.OfflineManual;
import com.pelvizo.companion.features.offline.data.model.OfflineVehicle;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OfflineVehiclesWithManuals extends PelvizoFragment {

    private ArrayList<OfflineVehicle> offlineVehicles;
    private Callback callback;

    public interface Callback {
        void drillDownToMultipleManuals(ArrayList<OfflineManual> manuals, String vehicleName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recyclerview, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must implement Callback. OfflineActivity does and forwards the call to
        // OfflineTabManager.
        callback = (Callback) getActivity();

        Bundle bundle = getArguments();
        if (bundle != null) {
            OfflineData fullOfflineData = (OfflineData) bundle.getSerializable(OfflineTabManager.KEY_OFFLINE_DATA);
            if (fullOfflineData != null) {
                offlineVehicles = new ArrayList<>();
                // Vehicles that only have videos are left out, so every listed vehicle has at
                // least one manual.
                for (OfflineVehicle offlineVehicle : fullOfflineData.getVehicles()) {
                    if (!offlineVehicle.getManuals().isEmpty()) {
                        offlineVehicles.add(offlineVehicle);
                    }
                }
                // Negates compareTo to sort descending by string. For example, "2020 Make Model"
                // comes before "2019 Make Model". This is text order, so the year sorts right only
                // while years have the same number of digits.
                Collections.sort(offlineVehicles, new Comparator<OfflineVehicle>() {
                    @Override
                    public int compare(OfflineVehicle lhs, OfflineVehicle rhs) {
                        return -lhs.getYmm().compareTo(rhs.getYmm());
                    }
                });
            }
        }
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.offline_title_manual),getString(R.string.offline_subtitle_manual), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.button_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        ((RelativeLayout)view.findViewById(R.id.non_connectivity_view)).setVisibility(offlineVehicles.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(!offlineVehicles.isEmpty() ? View.VISIBLE : View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SimpleListDecoration(DividerItemDecoration.VERTICAL, ContextCompat.getDrawable(getActivity(), R.drawable.divider)));
        recyclerView.setAdapter(new OfflineManualAdapter());
    }

    private class OfflineManualAdapter extends RecyclerView.Adapter<OfflineManualAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView ymm;

            public ViewHolder(View itemView) {
                super(itemView);
                ymm = (TextView) itemView.findViewById(R.id.more_item_text);
                if (ymm != null) {
                    ymm.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
                    ymm.setTextColor(ContextCompat.getColor(getContext(), R.color.iron));
                }
            }
        }

        @Override
        public OfflineManualAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.more_item, parent, false);
            return new OfflineManualAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final OfflineManualAdapter.ViewHolder holder, int position) {
            final OfflineVehicle offlineVehicle = offlineVehicles.get(position);
            holder.ymm.setText(offlineVehicle.getYmm());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A vehicle with more than one manual drills down. A vehicle with exactly one
                    // opens it directly, and get(0) is valid because the filter kept only vehicles
                    // with at least one manual.
                    if (offlineVehicle.getManuals().size() > 1) {
                        // The row text was set from getYmm, so this passes the year/make/model as
                        // the vehicle name that becomes the next screen's title.
                        callback.drillDownToMultipleManuals(offlineVehicle.getManuals(), holder.ymm.getText().toString());
                    } else {
                        OfflineManual offlineManual = offlineVehicle.getManuals().get(0);
                        Intent intent = new Intent(getActivity(), PdfDownloadActivity.class);
                        intent.putExtra("file_path", offlineManual.getManualPath());

                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return offlineVehicles.size();
        }
    }
}
