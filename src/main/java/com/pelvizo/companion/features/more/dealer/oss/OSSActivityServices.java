/*
 * Lets the user tick services for a dealer appointment: first the vehicle's model info is fetched,
 * then up to three service collections are requested together from its links. onCreate reads the
 * vehicle, mileage, dealer and any earlier selection from the intent, falling back to the
 * preferred dealer. collectionDone counts answers down through pendingRequests before showList
 * hands the lists to ServiceAndRepairsExpandableListAdapter. The adapter reports tick arrays
 * through CheckMarkCallback; updateSelectedCount sums them, and returnSelection maps them back to
 * services by index. onStop cancels requests, and onRestart starts loading again when it was cut
 * off.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.JsonParseException;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSLink;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServiceCollection;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.data.oss.OSSVehicleModel;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.viewmanagement.ServiceAndRepairsExpandableListAdapter;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The service catalogue of the appointment's dealer for the vehicle: repairs, factory required
 * and dealer recommended services, to tick. Done returns the ticked services as
 * OSSSelectedServicesSorted under "oss_activity_servies_arg_selected" with RESULT_OK; closing
 * returns RESULT_CANCELED and the caller keeps its selection.
 */
public class OSSActivityServices extends AppStateListenerActivity {

    public static final String ARG_OSS_VEHICLE = "oss_activity_services_arg_oss_vehicle";
    public static final String ARG_OSS_MILEAGE = "oss_activity_services_arg_oss_mileage";
    public static final String ARG_DEALER_ID = "oss_activity_dealer_id";
    public static final String ARG_DEALER_PILOT_FLAG = "oss_activity_dealer_pilot_flag";
    /**
     * Used both for the earlier selection coming in and for the result going out, each as a
     * serialized OSSSelectedServicesSorted.
     */
    public static final String ARG_SELECTED = "oss_activity_servies_arg_selected";

    /**
     * Told by the list adapter of the tick state of every service, each list in its own order.
     */
    public interface CheckMarkCallback {
        /**
         * Index i of each array matches position i of the service list given to the adapter for
         * that group; ticked relies on this.
         */
        void checkMarkTotals(boolean[] repairCheckMarks, boolean[] factoryCheckMarks, boolean[] dealerCheckMarks);
    }

    private OSSVehicle vehicle;
    /**
     * Defaults to 0 when absent, and is sent with each collection request.
     */
    private int mileage;
    private String dealerId;
    private String dealerPilotFlag;
    /**
     * Filled only from the incoming selection and handed to the adapter; ticks made on this screen
     * are tracked in the mark arrays instead.
     */
    private HashSet<String> selectedIds = new HashSet<>();

    /**
     * Each list stays null until its collection arrives, and stays null when its link is missing
     * or its request failed, which leaves that group out.
     */
    private ArrayList<OSSService.Repair> repairs;
    private ArrayList<OSSService.FactoryRequired> factoryRequired;
    private ArrayList<OSSService.DealerRecommended> dealerRecommended;
    /** Collection requests still running. */
    private int pendingRequests;
    /**
     * Set by any failed collection, but it leads to the error only when no collection arrived.
     */
    private boolean requestFailed;

    /**
     * Empty until the adapter first reports, so countMarks and ticked see zero ticks instead of
     * null.
     */
    private boolean[] repairMarks = new boolean[0];
    private boolean[] factoryMarks = new boolean[0];
    private boolean[] dealerMarks = new boolean[0];

    private ExpandableListView listView;
    private ProgressBar progress;
    private CustomFontTextView selectedCount;
    private CustomFontTextView errorText;
    private CallToActionButton doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_services);

        listView = findViewById(R.id.oss_services_list);
        progress = findViewById(R.id.oss_services_progress);
        selectedCount = findViewById(R.id.oss_services_selected_count);
        errorText = findViewById(R.id.oss_services_error);
        doneButton = findViewById(R.id.oss_services_done);
        doneButton.setButtonText(getString(R.string.oss_services_done));
        doneButton.setBrand(PelvizoApp.getInstance().getCurrentBrand());
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
        ImageView close = findViewById(R.id.oss_services_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        mileage = intent.getIntExtra(ARG_OSS_MILEAGE, 0);
        dealerId = intent.getStringExtra(ARG_DEALER_ID);
        dealerPilotFlag = intent.getStringExtra(ARG_DEALER_PILOT_FLAG);
        // The oldest caller sends no dealer: the appointment is made with the preferred dealer.
        if (dealerId == null && PelvizoApp.getInstance().getCurrentUser() != null) {
            PelvizoDealer dealer = PelvizoApp.getInstance().getCurrentUser().getPreferredDealer();
            if (dealer != null) {
                dealerId = dealer.getOSSDealerId();
                dealerPilotFlag = dealer.getOssPilotFlag();
            }
        }
        // A parse failure skips the rest of this block: a bad vehicle leaves vehicle null, which
        // loadServices shows as an error, and no earlier selection is read.
        try {
            vehicle = OSSVehicle.deserialize(intent.getStringExtra(ARG_OSS_VEHICLE));
            String selected = intent.getStringExtra(ARG_SELECTED);
            if (!TextUtils.isEmpty(selected)) {
                OSSSelectedServicesSorted previous = OSSSelectedServicesSorted.deserialize(selected);
                addIds(previous.getSelectedRepairs());
                addIds(previous.getSelectedFactoryRequiredServices());
                addIds(previous.getSelectedDealerRecommendedServices());
            }
        } catch (JsonParseException e) {
            log("Unable to read the services arguments: " + e.getMessage());
        }
        // Shows the count of the incoming selection before loading, since all mark arrays are
        // still empty.
        updateSelectedCount();
        loadServices();
    }

    @Override
    protected void onStop() {
        // Cancels the requests tagged with getLoggingTag; onRestart starts the load again if the
        // list had not arrived.
        FCAOSSClient.getInstance().cancelAllRequests(this, getLoggingTag());
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Loading stopped with the screen: start it again if the list had not arrived.
        if (progress.getVisibility() == View.VISIBLE && listView.getExpandableListAdapter() == null) {
            // Cleared so that a failure from the cut-off round cannot turn the new round into an
            // error.
            requestFailed = false;
            loadServices();
        }
    }

    /**
     * Only ids are collected; a null group in the earlier selection is skipped.
     */
    private void addIds(List<? extends OSSService> services) {
        if (services != null) {
            for (OSSService service : services) {
                selectedIds.add(service.getId());
            }
        }
    }

    /**
     * First the vehicle's model, whose links lead to the three service collections.
     */
    private void loadServices() {
        // Without a vehicle, a model link or a dealer no request can be made, so the error shows
        // at once.
        if (vehicle == null || vehicle.getModelInfoLink() == null || dealerId == null) {
            showError();
            return;
        }
        progress.setVisibility(View.VISIBLE);
        FCAOSSClient.getInstance().getVehicleModelInfoFromOSSLink(PelvizoApp.getInstance().getFCAEnvironment(),
                this, getLoggingTag(), dealerId, dealerPilotFlag, vehicle.getModelInfoLink(),
                new FCAAsyncCallback<OSSVehicleModel, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(OSSVehicleModel model) {
                        // The collections are requested only after the model answers, since their
                        // links come from it.
                        loadCollections(model);
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        // A model failure ends the whole load, and no collection is requested.
                        showError();
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    private void loadCollections(OSSVehicleModel model) {
        OSSLink[] links = {model.getRepairsInfoLink(), model.getFactoryRequiredServicesLink(),
                model.getDealerRecommendedServicesLink()};
        // The links are counted before any request is sent, so collectionDone sees the full total.
        // For example, repair and factory links present with the dealer link null give 2, and the
        // list shows after the second answer.
        pendingRequests = 0;
        for (OSSLink link : links) {
            if (link != null) {
                pendingRequests++;
            }
        }
        // A model with no links shows an empty list, not the error.
        if (pendingRequests == 0) {
            showList();
            return;
        }
        for (OSSLink link : links) {
            if (link == null) {
                continue;
            }
            FCAOSSClient.getInstance().getVehicleServicesCollectionFromOSSLink(
                    PelvizoApp.getInstance().getFCAEnvironment(), this, getLoggingTag(), dealerId,
                    dealerPilotFlag, link, mileage,
                    new FCAAsyncCallback<OSSServiceCollection, FCAClientException>() {
                        @Override
                        public void start() {
                        }

                        @Override
                        public void success(OSSServiceCollection collection) {
                            // The runtime type of the collection picks the field, so answers can
                            // arrive in any order.
                            if (collection instanceof OSSServiceCollection.Repairs) {
                                repairs = ((OSSServiceCollection.Repairs) collection).getServices();
                            } else if (collection instanceof OSSServiceCollection.FactoryRequired) {
                                factoryRequired = ((OSSServiceCollection.FactoryRequired) collection).getServices();
                            } else if (collection instanceof OSSServiceCollection.DealerRecommended) {
                                dealerRecommended = ((OSSServiceCollection.DealerRecommended) collection).getServices();
                            }
                            collectionDone();
                        }

                        @Override
                        public void failure(FCAClientException e) {
                            // A failure still counts down, so one failed group cannot keep the
                            // progress showing.
                            requestFailed = true;
                            collectionDone();
                        }

                        @Override
                        public void complete() {
                        }
                    });
        }
    }

    /**
     * The list is shown once every collection has answered; a failed one leaves its group out,
     * and when nothing at all arrived the error shows.
     */
    private void collectionDone() {
        pendingRequests--;
        if (pendingRequests > 0) {
            return;
        }
        // For example, with three requests where repairs fails and the other two succeed,
        // requestFailed is true but factoryRequired is set, so the list shows without repairs.
        if (requestFailed && repairs == null && factoryRequired == null && dealerRecommended == null) {
            showError();
        } else {
            showList();
        }
    }

    private void showList() {
        progress.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // A new adapter is built each time; its callback replaces all three mark arrays and
        // refreshes the count.
        listView.setAdapter(new ServiceAndRepairsExpandableListAdapter(this, vehicle, repairs, factoryRequired,
                dealerRecommended, selectedIds, new CheckMarkCallback() {
            @Override
            public void checkMarkTotals(boolean[] repairCheckMarks, boolean[] factoryCheckMarks, boolean[] dealerCheckMarks) {
                repairMarks = repairCheckMarks;
                factoryMarks = factoryCheckMarks;
                dealerMarks = dealerCheckMarks;
                updateSelectedCount();
            }
        }));
    }

    private void showError() {
        progress.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(R.string.oss_services_error);
    }

    private void updateSelectedCount() {
        // Sums the ticks of all groups; for example, marks {true, false}, {true} and {} give 2.
        int count = countMarks(repairMarks) + countMarks(factoryMarks) + countMarks(dealerMarks);
        // Before the catalogue arrives the count is that of the selection brought in.
        if (repairs == null && factoryRequired == null && dealerRecommended == null) {
            count = selectedIds.size();
        }
        // The count is both the plural quantity and the format argument.
        selectedCount.setText(getResources().getQuantityString(R.plurals.oss_services_selected_count, count, count));
    }

    private static int countMarks(boolean[] marks) {
        int count = 0;
        for (boolean mark : marks) {
            if (mark) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps services whose mark is true, by position, stopping at the shorter of the list and the
     * marks, so a length mismatch drops the extra entries without throwing.
     */
    private static <T extends OSSService> ArrayList<T> ticked(List<T> services, boolean[] marks) {
        ArrayList<T> out = new ArrayList<>();
        if (services != null) {
            for (int i = 0; i < services.size() && i < marks.length; i++) {
                if (marks[i]) {
                    out.add(services.get(i));
                }
            }
        }
        return out;
    }

    private void returnSelection() {
        // Without the catalogue shown nothing could be ticked: the caller keeps its selection.
        if (listView.getExpandableListAdapter() == null) {
            finish();
            return;
        }
        // The constructor takes factory required, then dealer recommended, then repairs, which is
        // not the order the fields are declared in here.
        OSSSelectedServicesSorted selection = new OSSSelectedServicesSorted(
                ticked(factoryRequired, factoryMarks), ticked(dealerRecommended, dealerMarks),
                ticked(repairs, repairMarks), null);
        Intent result = new Intent();
        result.putExtra(ARG_SELECTED, OSSSelectedServicesSorted.serialize(selection));
        // This is the only path that returns a selection; the close button and the no-adapter case
        // finish without a result.
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
