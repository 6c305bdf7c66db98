/*
 * Shows the current vehicle's recalls as a list, fetched by VIN from the recall service and kept
 * for that VIN. onCreate takes the callback from the parent tabs fragment, and onViewCreated binds
 * the views and reattaches one adapter that lives as long as the fragment. onResume chooses
 * between a message (no vehicle, no valid VIN), the stored list for an unchanged VIN, or a new
 * request. The getRecalls callback parses, sorts and stores the answer before showRecalls fills
 * the adapter. showLoading, showRecalls and showMessage each set the visibility of the progress,
 * error panel, list and campaigns link together.
 */
package com.pelvizo.companion.features.maintenance.recalls;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.data.brand.recall.Recall;
import com.obdaren.fcaclient.data.brand.recall.RecallDeserializer;
import com.obdaren.fcaclient.data.brand.recall.RecallStatusDataNew;
import com.obdaren.fcaclient.data.brand.recall.VinRecall;
import com.obdaren.fcaclient.util.FCAVADBHelpers;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.maintenance.MaintenanceFragmentSectionTabs;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The Recalls sub-tab of the maintenance section tabs: the current vehicle's recalls and
 * customer satisfaction campaigns, looked up by VIN at the recall service. A row opens the recall
 * details page; the links open the recalls FAQ, at the safety or the campaigns part.
 */
public class MaintenanceRecallsFragmentSectionTab extends PelvizoFragment {

    /**
     * Pattern passed with each row's VIN live date to Util.getReadableDateString in
     * onBindViewHolder.
     */
    private static final String DATE_FORMAT = "MMMM dd, yyyy";

    PelvizoApp pelvizoApp;
    MaintenanceFragmentSectionTabs.MaintenanceHomeCallback callback;
    /**
     * Read only in onCreate and used to pick the recall URL authority, so a later environment
     * change is not seen until the fragment is created again.
     */
    int environment;

    BrandedProgressGif progress;
    View errorLayout;
    CustomFontTextView errorTitle, errorBody;
    CallToActionButton errorButton;
    RecyclerView list;
    CustomFontTextView faqLink, campaignsFaqLink;

    RecallsAdapter adapter;
    /**
     * The VIN the loaded list belongs to, so that coming back to the tab with the same vehicle
     * shows that list again without a new request.
     */
    String loadedVin;
    /**
     * Set together with loadedVin, and only after an answer that could be read, so the two always
     * describe the same vehicle.
     */
    ArrayList<Recall> loadedRecalls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        // The parent fragment must be a MaintenanceFragmentSectionTabs, like for the other tabs.
        callback = ((MaintenanceFragmentSectionTabs) getParentFragment()).getCallback();
        environment = pelvizoApp.getFCAEnvironment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sent from onCreateView, so the subsection is reported each time the view is rebuilt, for
        // example when coming back from the back stack.
        ArrayMap<String, String> subsectionHash = new ArrayMap<>();
        subsectionHash.put("section", "sectionMaintenance");
        subsectionHash.put("subsection", "subSectionRecalls");
        AnalyticsUtil.adobeTrackAction("subsection", subsectionHash);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_maintenance_recalls_section_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.maintenance_recalls_progress);
        errorLayout = view.findViewById(R.id.maintenance_recalls_error_layout);
        errorTitle = view.findViewById(R.id.maintenance_recalls_error_title);
        errorBody = view.findViewById(R.id.maintenance_recalls_error_body);
        errorButton = view.findViewById(R.id.maintenance_recalls_error_button);
        faqLink = view.findViewById(R.id.maintenance_recalls_faq_link);
        campaignsFaqLink = view.findViewById(R.id.maintenance_recalls_campaigns_faq_link);

        list = view.findViewById(R.id.maintenance_recalls_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayout.VERTICAL);
        list.setLayoutManager(layoutManager);
        // The decoration goes on the freshly inflated list, so each view creation adds exactly one
        // divider decoration.
        list.addItemDecoration(new SimpleListDecoration(LinearLayout.VERTICAL,
                ContextCompat.getDrawable(getActivity(), R.drawable.list_divider_inset)));
        // The adapter outlives the view: a rebuilt RecyclerView gets the same adapter and its
        // current rows, with no new request.
        if (adapter == null) {
            adapter = new RecallsAdapter();
        }
        list.setAdapter(adapter);

        faqLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index tells the parent which FAQ part to open: 0 from the general link, 1
                // from the campaigns link below.
                callback.recallShowInformation(0);
            }
        });
        campaignsFaqLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.recallShowInformation(1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The vehicle is null both when getCurrentUser returns null and when the user has no
        // current vehicle; both cases show the no-vehicle message.
        VehicleManagerInterface vehicle = pelvizoApp.getCurrentUser() != null
                ? pelvizoApp.getCurrentUser().getCurrentVehicle() : null;
        if (vehicle == null) {
            // Clearing the VIN makes the next resume with a valid vehicle request again, even for
            // the vehicle loaded before.
            loadedVin = null;
            showMessage(R.string.maint_recalls_no_vehicle_title, R.string.maint_recalls_no_vehicle_body, false);
        } else if (!vehicle.isValidVINVehicle()) {
            loadedVin = null;
            showMessage(R.string.maint_recalls_no_vin_title, R.string.maint_recalls_no_vin_body, false);
        } else if (vehicle.getVIN().equals(loadedVin)) {
            showRecalls(loadedRecalls);
        } else {
            getRecalls(vehicle.getVIN());
        }
    }

    @Override
    public void onStop() {
        // A load cut short here starts again on the next resume, as loadedVin is still unset.
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    /**
     * Asks the recall service for the recalls of this VIN.
     */
    private void getRecalls(final String vin) {
        Resources resources = getResources();
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(resources.getString(R.string.brand_url_scheme))
                .authority(FCAVADBHelpers.getRecallUrlAuthority(getActivity(), environment))
                .appendPath(resources.getString(R.string.brand_url_path_recall))
                .appendPath(resources.getString(R.string.maint_recall_url_path_vin))
                .appendQueryParameter(resources.getString(R.string.maint_recall_url_parameter_vin), vin);

        // Tagged with getLoggingTag, the same tag onStop passes to cancelAllRequests.
        VolleyRESTClient.getStringHeaders(getLoggingTag(), getActivity(), uriBuilder.build().toString(), null, false,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override
                    public void start() {
                        showLoading();
                    }

                    @Override
                    public void success(StringHeadersResponse response) {
                        // The answer can arrive after the fragment is detached; without this check
                        // the views and resources below would be used with no activity.
                        if (!isAdded()) {
                            return;
                        }
                        RecallStatusDataNew data;
                        // A body the deserializer cannot read is handled like an unsuccessful
                        // answer instead of throwing out of the callback.
                        try {
                            data = new RecallDeserializer().getApiResponseObject(response.getBody());
                        } catch (RuntimeException e) {
                            log("recall answer not readable: " + e);
                            data = null;
                        }
                        // Each of these cases shows the retryable error and leaves loadedVin and
                        // loadedRecalls untouched.
                        if (data == null || data.getVinRecall().isEmpty() || !data.isApiResponseSuccessful()) {
                            showLoadError();
                            return;
                        }
                        // Only the first entry is read, as the request names a single VIN.
                        VinRecall vinRecall = data.getVinRecall().get(0);
                        ArrayList<Recall> recalls = new ArrayList<>();
                        // Without a recall found the VIN has none; the list stays empty.
                        if (vinRecall.isRecallFound() && vinRecall.getRecallDetails() != null
                                && vinRecall.getRecallDetails().getRecall() != null) {
                            recalls.addAll(vinRecall.getRecallDetails().getRecall());
                        }
                        // Sorts by Recall's natural order, so a stored list shows in the same
                        // order when it is shown again.
                        Collections.sort(recalls);
                        // An answer with no recalls is stored too, so the no-recalls message comes
                        // back on resume without a new request.
                        loadedVin = vin;
                        loadedRecalls = recalls;
                        showRecalls(recalls);
                    }

                    @Override
                    public void failure(VolleyError error) {
                        // A failure after detach is dropped; otherwise the retry message appears.
                        if (isAdded()) {
                            log("recall request failed: " + error);
                            showLoadError();
                        }
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * faqLink is left as it is; only the campaigns link is tied to the loaded data.
     */
    private void showLoading() {
        progress.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        campaignsFaqLink.setVisibility(View.GONE);
    }

    private void showRecalls(ArrayList<Recall> recalls) {
        progress.setVisibility(View.GONE);
        adapter.setRecalls(recalls);
        boolean hasCampaign = false;
        // The campaigns link shows when at least one row is a campaign; for example, two recalls
        // and one campaign give true.
        for (Recall recall : recalls) {
            hasCampaign |= recall.isCampaign();
        }
        campaignsFaqLink.setVisibility(hasCampaign ? View.VISIBLE : View.GONE);
        // An empty list reuses the error panel for a no-recalls message, with no retry button.
        if (recalls.isEmpty()) {
            list.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorTitle.setText(R.string.maint_recalls_none_title);
            errorBody.setText(R.string.maint_recalls_none_body);
            errorButton.setVisibility(View.GONE);
        } else {
            errorLayout.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by the no-vehicle, no-VIN and load-error states; with retry true the button shows,
     * and showLoadError then sets its look and click.
     */
    private void showMessage(int title, int body, boolean retry) {
        progress.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        campaignsFaqLink.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorTitle.setText(title);
        errorBody.setText(body);
        errorButton.setVisibility(retry ? View.VISIBLE : View.GONE);
    }

    private void showLoadError() {
        showMessage(R.string.maint_recalls_error_title, R.string.maint_recalls_error_body, true);
        // The button is restyled on every error, so it follows the current brand.
        errorButton.setBrand(pelvizoApp.getCurrentBrand());
        errorButton.setButtonText(getString(R.string.retry));
        errorButton.setButtonIcon(null);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vehicle is read at click time, so a retry after a vehicle change loads the
                // new VIN.
                VehicleManagerInterface vehicle = pelvizoApp.getCurrentUser().getCurrentVehicle();
                if (vehicle != null) {
                    getRecalls(vehicle.getVIN());
                }
            }
        });
    }

    /**
     * One row a recall: its description, its date and number, and whether it is repaired.
     */
    private class RecallsAdapter extends RecyclerView.Adapter<RecallsAdapter.ViewHolder> {

        /**
         * setRecalls copies into this list, so later changes to the caller's list reach the rows
         * only through a new setRecalls.
         */
        private final ArrayList<Recall> recalls = new ArrayList<>();

        void setRecalls(ArrayList<Recall> newRecalls) {
            recalls.clear();
            recalls.addAll(newRecalls);
            // The whole list is replaced, so every row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_maintenance_recall, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Recall recall = recalls.get(position);
            holder.title.setText(recall.getCampaignDesc());
            // A campaign shows only the FCA number; a recall shows the FCA number, " / ", then the
            // agency number.
            String number = recall.isCampaign() ? recall.getFcaCampaignNumber()
                    : recall.getFcaCampaignNumber() + " / " + recall.getAgencyCampaignNumber();
            // Without a live date only the number shows; with one the text is the formatted date,
            // two spaces, then the number.
            String date = recall.getVinLiveDate() != null
                    ? Util.getReadableDateString(DATE_FORMAT, recall.getVinLiveDate()) : null;
            holder.date.setText(date != null ? date + "  " + number : number);
            // Complete shows the green tick and text; anything else shows the orange striped icon
            // and text.
            boolean complete = recall.isRecallComplete();
            holder.status.setText(complete ? R.string.maint_recalls_status_complete : R.string.maint_recalls_status_incomplete);
            holder.status.setTextColor(ContextCompat.getColor(getActivity(), complete ? R.color.green_text : R.color.orange_incomplete));
            holder.statusIcon.setImageResource(complete ? R.drawable.green_tick : R.drawable.orange_with_stripes);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The recall is captured at each bind, so a recycled holder's new listener
                    // opens the recall it now shows.
                    callback.recallShowItem(recall);
                }
            });
        }

        @Override
        public int getItemCount() {
            return recalls.size();
        }

        /**
         * Looks up the four row views once per inflated row, so onBindViewHolder does no
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView statusIcon;
            final CustomFontTextView title, date, status;

            ViewHolder(View itemView) {
                super(itemView);
                statusIcon = itemView.findViewById(R.id.item_maintenance_recall_status_icon);
                title = itemView.findViewById(R.id.item_maintenance_recall_title);
                date = itemView.findViewById(R.id.item_maintenance_recall_date);
                status = itemView.findViewById(R.id.item_maintenance_recall_status);
            }
        }
    }
}
