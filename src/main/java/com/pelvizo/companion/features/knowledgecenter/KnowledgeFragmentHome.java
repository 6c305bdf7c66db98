/*
 * Runs the knowledge center tab for the current vehicle. On each resume it cancels pending
 * requests and, for a vehicle whose year is above 2003, asks the publication client for owner's
 * manual publications. It then fetches a table of contents for every manual in parallel, then
 * fetches how-to videos, and only after that builds the supported layout; an empty, filtered-out
 * or failed publication lookup shows the not-supported layout instead. The manual list, their
 * tables of contents, the selected manual index, the filename map and the video list are fields
 * shared between the async callbacks and the click handlers. Clicks open a manual chooser, hand a
 * dynamic manual fragment or the video list to the tab callbacks, or request storage permission,
 * whose result opens the PDF viewer activity. Navigation drawer items launch other screens after a
 * 300 ms delay.
 */
package com.pelvizo.companion.features.knowledgecenter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.moparwebclient.PelvizoWebAsyncCallback;
import com.obdaren.moparwebclient.PelvizoWebClient;
import com.obdaren.moparwebclient.data.TocDocument;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.HowToVideoMSXIYoutubeResponse;
import com.obdaren.tweddleclient.data.TweddlePublicationItem;
import com.obdaren.tweddleclient.data.Videos;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.features.knowledgecenter.dynamicmanual.DynamicManualFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.customercare.CustomerCareLaunchType;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * KnowledgeFragmentHome extends MainActivityFragment.
 * Manages the business logic for the Knowledge Center.
 * If the current car is not supported all the UI is hidden and a not supported message is displayed.
 */

public class KnowledgeFragmentHome extends MainActivityFragment implements View.OnClickListener,
        MainActivity.NavigationDrawerListener, MainActivityFragment.MainActivityTabHomeFragmentInterface {

    /**
     * Variable to record if the car supports the Knowledge Center feature.
     * If this is false, we hide all the UI and display the non-supported car messgage.
     */
    private boolean carSupported;

    /**
     * The layout view that contains all the views related to having the knowledge center feature.
     * When the car is not supported, this view will hide.
     */
    private LinearLayout carSupportedView;

    /**
     * The layout view that contains all the views related to the non-supported car status.
     * When the car is supported, this view will hide.
     */
    private LinearLayout carNotSupportedView;

    /**
     * Customer branded view progress bar.
     * The progress bar is used to block user activity when there is an ongoing service request (loading Knowledge Center data etc).
     */
    private BrandedProgressGif loadingView;

    /**
     * Selector showing the chosen manual's title; tapping it opens the manual chooser dialog, and
     * it is visible only when two or more manuals were found.
     */
    private UnbrandedEditTextSelector ownersManualTextSelector;

    /**
     * Icon, title and arrow of the PDF row; the icon and arrow get brand drawables in
     * showCarSupportedView and the title gets the vehicle display name in setOwnerManualText.
     */
    private ImageView ownersManualViewPDFIcon;

    private TextView ownersManualViewPDFTitle;

    private ImageView ownersManualViewPDFArrow;

    /**
     * How-to videos row, hidden by showCarSupportedView when howToVideos is null or empty.
     */
    private RelativeLayout howToVideosView;

    private ImageView howToVideosViewIcon;

    private TextView howToVideosViewTitle;

    private ImageView howToVideosArrow;

    /**
     * Explore row for the dynamic manual, shown only when the selected manual has a non-empty
     * table of contents.
     */
    private RelativeLayout ownersManualExplore;

    private ImageView ownersManualExploreIcon;

    private TextView ownersManualExploreTitle;

    private ImageView ownersManualExploreArrow;

    /**
     * The list of Tocs for the Dialog.
     */
    private List<Pair<TweddlePublicationItem, TocDocument[]>> ownersManualItems;

    /**
     * Maps each manual publication to the PDF filename it is stored under; rebuilt each time the
     * supported view is shown and read by getPdf and startPdfActivity.
     */
    private Map<TweddlePublicationItem, String> manualFilenameMap;

    /**
     * Index into ownersManualItems of the manual the user is working with; reset to 0 when the
     * supported view is shown and changed by the chooser dialog.
     */
    private int selectedManualIndex;

    /**
     * Videos from the last successful video request, or null when that request failed or returned
     * none.
     */
    private ArrayList<Videos> howToVideos;

    /**
     * Current selected user. Contains a list of vehicles.
     */
    private UserManagerInterface currentUser;

    /**
     * Current selected vehicle.
     */
    private VehicleManagerInterface currentVehicle;

    private PelvizoApp pelvizoApp;

    /**
     * Set once the video request completes, whether it succeeded or failed; cleared on resume.
     */
    private boolean gotHowToVideos;

    /**
     * Set once every table-of-contents request for the manuals has completed; cleared on resume.
     */
    private boolean gotManuals;

    /**
     * Number of table-of-contents requests that have completed for the current manual list.
     */
    private int ownersManualsChecked = 0;

    /**
     * Number of table-of-contents requests issued; when ownersManualsChecked reaches it, the video
     * request is started.
     */
    private int ownersManualsToCheck = 0;

    /**
     * Set by both showCarSupportedView and showCarNotSupportedView, and cleared in onResume;
     * setPageData fetches only while it is false.
     */
    private boolean dataLoaded;

    /**
     * Most recent manual chooser dialog, kept so its item click can dismiss it.
     */
    private AlertDialog alertDialog;

    /**
     * Kept from onCreateView so showCarNotSupportedView can find the call-to-action button later.
     */
    private View rootView;

    /**
     * Receiver for explore and video clicks, taken from the activity's tab list in onViewCreated.
     */
    private KnowledgeHomeCallbacks callback;

    /**
     * Request code passed to PermissionsManager and matched in onRequestPermissionsResult to route
     * the storage permission result.
     */
    public static final int STORAGE_PERMISSIONS_REQUEST = 0x0003;

    /**
     * Called when the fragment is initially created for the first time.
     *
     * @param savedInstanceState Saved bundle data if this fragment already existed before.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app singleton and current user are captured once here; the current vehicle is
        // re-read from this user on every resume.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
    }

    /**
     * Called to create a View for this fragment.
     *
     * @param inflater           LayoutInflater object to inflate any views in the fragment's UI.
     * @param container          ViewGroup object that is the parent of the layout we are inflating.
     * @param savedInstanceState Bundle maintaining any reference to a previous state of the app.
     * @return View for the fragment's UI.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records a knowledge center analytics event each time the view is created.
        ArrayMap<String, String> subsectionContextMap = new ArrayMap<>();
        subsectionContextMap.put("section", "sectionKnowledgeCenter");
        subsectionContextMap.put("subsection", "subSectionKnowledgeCenter");
        AnalyticsUtil.adobeTrackAction("subsection", subsectionContextMap);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_knowledge_center_home, container, false);
        return rootView;
    }

    /**
     * Called immediately after the onCreateView() has returned, but before any saved state has been restored.
     *
     * @param view               The View returned by onCreateView().
     * @param savedInstanceState Bundle maintaining any reference to a previous state of the app.
     */

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Casts the tab at index 5 to KnowledgeHomeCallbacks; a tab that does not implement it
        // throws ClassCastException here, and the explore and video clicks need this field set.
        callback = (KnowledgeHomeCallbacks) activity.getTabs().get(5);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.tab_bar_knowledge_center_title), getString(R.string.tab_bar_knowledge_center_subtitle), true);
        pelvizoFragmentCallback.showToolbarHamburgerIcon(true, getString(R.string.accessibility_label_main_nav_menu), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }
        );

        // These three containers are switched as a group by showLoading, showCarSupportedView and
        // showCarNotSupportedView so that one of them is visible at a time.
        carSupportedView = view.findViewById(R.id.scrollview_car_supported);
        carNotSupportedView = view.findViewById(R.id.layout_car_not_supported);
        loadingView = view.findViewById(R.id.brandedloadingview_knowledge_home);
        ownersManualTextSelector = view.findViewById(R.id.view_owners_manual_text_selector);
        ownersManualTextSelector.setIconButtonDrawable(R.drawable.knowledge_center_options);
        ownersManualTextSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        ownersManualTextSelector.setOnClickListener(this);
        ownersManualExplore = view.findViewById(R.id.view_owners_manual_explore);
        ownersManualExplore.setOnClickListener(this);
        ownersManualExploreIcon = view.findViewById(R.id.image_owners_manual_explore_icon);
        ownersManualExploreTitle = view.findViewById(R.id.textview_owners_manual_explore_title);
        ownersManualExploreArrow = view.findViewById(R.id.image_owners_manual_explore_arrow);

        howToVideosView = view.findViewById(R.id.view_how_to_videos);
        howToVideosView.setOnClickListener(this);
        howToVideosViewIcon = view.findViewById(R.id.image_how_to_videos_icon);
        howToVideosViewTitle = view.findViewById(R.id.textview_how_to_videos_title);
        howToVideosArrow = view.findViewById(R.id.image_how_to_videos_arrow);

        // Kept as a local because only its click listener is needed; its icon, title and arrow are
        // held in fields for later branding.
        RelativeLayout ownersManualViewPDF = view.findViewById(R.id.view_owners_manual_view_pdf);
        ownersManualViewPDF.setOnClickListener(this);
        ownersManualViewPDFIcon = view.findViewById(R.id.image_owners_manual_view_pdf_icon);
        ownersManualViewPDFTitle = view.findViewById(R.id.textview_owners_manual_view_pdf_title);
        ownersManualViewPDFArrow = view.findViewById(R.id.image_owners_manual_view_pdf_arrow);

    }

    /**
     * Code called during onResume().
     */
    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flags here makes setPageData take the fetch path on every resume.
        gotHowToVideos = false;
        gotManuals = false;
        dataLoaded = false;
        if (currentUser != null) {
            // The vehicle is re-read so that a vehicle selected elsewhere since the last resume is
            // the one shown.
            currentVehicle = currentUser.getCurrentVehicle();
        }
        // Requests still tagged with this fragment's logging tag are cancelled before the new
        // lookup starts, so callbacks from an earlier lookup do not mix with the new one.
        cancelAllDataRequests();
        setPageData();
    }


    /**
     * Cancels all data service calls.
     */
    @Override
    public void onStop() {
        // Same cancellation as cancelAllDataRequests, keyed by the logging tag, done before the
        // superclass stop.
        TweddleClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
        PelvizoWebClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    /**
     * Defines all the click listeners to all the UI views on this page, such as buttons.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // The call-to-action id gets this listener in showCarNotSupportedView; the other ids get
        // it in onViewCreated.
        switch (view.getId()) {
            case R.id.linkbutton_knowledge_centre_call_to_action:
                onNotSupportedLinkClicked();
                break;
            case R.id.view_owners_manual_text_selector:
                onOwnersManualTextSelectorClicked();
                break;
            case R.id.view_owners_manual_view_pdf:
                onOwnersManualViewPDFClicked();
                break;
            case R.id.view_owners_manual_explore:
                onOwnersManualExploreClicked();
                break;
            case R.id.view_how_to_videos:
                onHowToVideosClicked();
                break;
        }
    }

    private void cancelAllDataRequests() {
        TweddleClient.getInstance().cancelAllRequests(activity, getLoggingTag());
        PelvizoWebClient.cancelAllRequests(activity, getLoggingTag());
    }

    private void onOwnersManualTextSelectorClicked() {
        showManualDialog();
    }

    private void onOwnersManualExploreClicked() {
        if (currentVehicle != null) {
            // selectedManualIndex is 0 after showCarSupportedView or the row picked in the dialog;
            // the explore row is visible only when this item's table of contents is non-empty.
            Pair<TweddlePublicationItem, TocDocument[]> item = ownersManualItems.get(selectedManualIndex);
            DynamicManualFragment dynamicManualFragment = new DynamicManualFragment();
            // Passes the filtered TOC, the publication id and the vehicle display name to the
            // dynamic manual; its top page offers the search.
            dynamicManualFragment.initForDisplay(item.second, item.first.getId(), null, currentVehicle.getYMMDisplayName(), true);
            callback.onClickExploreManual(dynamicManualFragment);
        }
    }

    private void onHowToVideosClicked() {
        // The list may be null when no videos were found, but the row is hidden in that case.
        callback.onClickHowToVideos(howToVideos);
    }

    private void onOwnersManualViewPDFClicked() {
        // The vehicle is needed for the analytics value and, through manualFilenameMap, for the
        // stored filename.
        if (currentVehicle != null) {
            // Tracking
            ArrayMap<String, String> subsectionContextMap = new ArrayMap<>();
            subsectionContextMap.put("section", "sectionKnowledgeCenter");
            subsectionContextMap.put("subsection", "subSectionManual");
            AnalyticsUtil.adobeTrackAction("subsection", subsectionContextMap);
            PropsAndEvars globalsContextMap = new PropsAndEvars();
            // For a display name of "2020 Sedan" the tracked value is "Owner's Manual | PDF | 2020
            // Sedan".
            globalsContextMap.addBothEvarAndProp("staticManual", "Owner's Manual | PDF | " + currentVehicle.getYMMDisplayName());
            AnalyticsUtil.adobeTrackActionWithGlobals("staticManual", globalsContextMap);
            // Opening the PDF continues in onRequestPermissionsResult once the storage permission
            // result arrives.
            prepareToGetPdf();
        }
    }

    /**
     * Defines what to do when the Not Supported CallToAction button is clicked.
     */
    private void onNotSupportedLinkClicked() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service-manuals.example/"));
        // Starting the intent only when some activity can handle it avoids
        // ActivityNotFoundException on devices without a browser.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * This method is responsible for entry point of calling the api to check whether car is supported or not.
     */
    private void setPageData() {
        // The year string is parsed as a number: "2004" passes, while "2003" or earlier, or no
        // vehicle at all, goes to the not-supported layout.
        if (currentVehicle != null && Integer.parseInt(currentVehicle.getYear()) > 2003) {
            // While data is not loaded a fresh lookup runs; otherwise the last outcome held in
            // carSupported is shown again.
            if (!dataLoaded) {
                showLoading(currentVehicle.getBrand());
                // Asks for publications of type "OM" for the vehicle's year, brand name, model and
                // body model.
                TweddleClient.getInstance().getMSMPublication(pelvizoApp.getTweddleEnvironment(), getContext(), getLoggingTag(), "OM",
                        currentVehicle.getYear(), FCABrandTools.getBrandCappedTweddleName(pelvizoApp, currentVehicle.getBrand()), currentVehicle.getModelTweddle(),
                        currentVehicle.getBodyModelValue(), new TweddleAsyncCallback<ArrayList<TweddlePublicationItem>, Exception>() {
                            @Override
                            public void start() {
                            }

                            @Override
                            public void success(ArrayList<TweddlePublicationItem> items) {
                                if (items != null && !items.isEmpty()) {
                                    List<TweddlePublicationItem> manuals = new ArrayList<>();
                                    for (TweddlePublicationItem publicationItem : items) {
                                        // The response can hold other item types, so only items
                                        // whose type is "OM" are kept as manuals.
                                        if (publicationItem.getItemtype().equals("OM")) {
                                            manuals.add(publicationItem);
                                        }
                                    }
                                    if (manuals.isEmpty()) {
                                        showCarNotSupportedView();
                                    } else {
                                        // With at least one manual, the table-of-contents phase
                                        // starts and the loading view stays up.
                                        getDynamicManualTocs(manuals);
                                    }
                                } else {
                                    showCarNotSupportedView();
                                }
                            }


                            @Override
                            public void failure(Exception errorResult) {
                                // A failed lookup is treated the same as a vehicle with no
                                // manuals.
                                showCarNotSupportedView();
                            }

                            @Override
                            public void complete() {
                            }
                        });
            } else {
                // Reached only when dataLoaded is already true, so no request is made and the
                // stored outcome decides the layout.
                if (carSupported) {
                    showCarSupportedView();
                } else {
                    showCarNotSupportedView();
                }
            }
        } else {
            showCarNotSupportedView();
        }
    }

    private void getDynamicManualTocs(List<TweddlePublicationItem> items) {
        // One placeholder per manual keeps the publication order; the table of contents stays null
        // until that manual's success callback replaces it, and stays null if its request fails.
        ownersManualItems = new ArrayList<>();
        for (TweddlePublicationItem item : items) {
            ownersManualItems.add(new Pair<TweddlePublicationItem, TocDocument[]>(item, null));
        }
        // For two manuals, ownersManualsToCheck is 2 and the counter starts at 0.
        ownersManualsToCheck = ownersManualItems.size();
        ownersManualsChecked = 0;
        for (final TweddlePublicationItem manual : items) {
            // One request is issued per manual at once, so callbacks can arrive in any order.
            PelvizoWebClient.getDynamicToC(getContext(), getLoggingTag(), manual.getId(), new PelvizoWebAsyncCallback<TocDocument[], Exception>() {
                @Override
                public void start() {

                }

                @Override
                public void success(TocDocument[] tocDocuments) {
                    // The slot is found by publication id, because the callback knows only its own
                    // manual, not its position.
                    for (int index = 0; index < ownersManualItems.size(); index = index + 1) {
                        if (manual.getId().equals(ownersManualItems.get(index).first.getId())) {
                            // The array is copied into a mutable list before filtering, and the
                            // filtered result replaces the placeholder pair.
                            ownersManualItems.set(index, new Pair<>(manual, TocDocument.filterDocuments(new ArrayList<>(Arrays.asList(tocDocuments)))));
                            break;
                        }
                    }
                }

                @Override
                public void failure(Exception e) {

                }

                @Override
                public void complete() {
                    // The counter moves only in complete: with two manuals, the second completion
                    // makes it 2, equal to ownersManualsToCheck, and the video request starts.
                    ownersManualsChecked++;
                    if (ownersManualsChecked == ownersManualsToCheck) {
                        gotManuals = true;
                        // Videos are fetched only after every table-of-contents request has
                        // completed, so the manual data is in place when the supported view is
                        // built.
                        getHowToVideos();
                    }
                }
            });
        }
    }

    private void getHowToVideos() {
        // If the vehicle has been cleared, no video request is made and nothing further happens on
        // this path.
        if (currentVehicle == null) {
            return;
        }
        // Videos are requested by year, brand name and model; the body model is not part of this
        // request.
        TweddleClient.getInstance().getMSXIVideos(pelvizoApp, getLoggingTag(),
                currentVehicle.getYear(), FCABrandTools.getBrandCappedTweddleName(pelvizoApp, currentVehicle.getBrand())
                , currentVehicle.getModelTweddle(), new TweddleAsyncCallback<HowToVideoMSXIYoutubeResponse, Exception>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(HowToVideoMSXIYoutubeResponse videoResponse) {
                        if (videoResponse != null && videoResponse.getVideos().size() > 0) {
                            // The response's videos are copied into an ArrayList because the tab
                            // callback takes that type.
                            howToVideos = new ArrayList<>(videoResponse.getVideos());
                        } else {
                            howToVideos = null;
                        }
                    }


                    @Override
                    public void failure(Exception errorResult) {
                        howToVideos = null;
                    }

                    @Override
                    public void complete() {
                        // The flag is set in complete, so finishedGettingData runs after success
                        // and after failure alike.
                        gotHowToVideos = true;
                        finishedGettingData();
                    }
                });
    }

    private void finishedGettingData() {
        // From the video completion gotHowToVideos is already true, so the supported view follows
        // even with no videos and no tables of contents; the manual list is non-empty by this
        // point.
        if (gotHowToVideos || gotManuals) {
            showCarSupportedView();
        }
    }

    /*Shows loading while getting car is supported or not*/
    private void showLoading(int brand) {
        // The loading animation takes the vehicle's brand, and both content layouts are hidden
        // while requests run.
        loadingView.setBrand(brand);
        loadingView.setVisibility(View.VISIBLE);
        carSupportedView.setVisibility(View.GONE);
        carNotSupportedView.setVisibility(View.GONE);
    }

    private void setVisibilityForDynamicTocView() {
        // The explore row is hidden when the selected manual's table of contents is null (request
        // failed) or has no entries.
        ownersManualExplore.setVisibility(ownersManualItems.get(selectedManualIndex).second == null || ownersManualItems.get(selectedManualIndex).second.length == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Determine what to display when car is supported.
     */
    private void showCarSupportedView() {
        carSupported = true;
        dataLoaded = true;
        // Each time the supported view is built, the selection returns to the first manual.
        selectedManualIndex = 0;
        // The map is reused but cleared, so filenames from a previous vehicle do not remain.
        if (manualFilenameMap != null){
            manualFilenameMap.clear();
        } else {
            manualFilenameMap = new HashMap<>();
        }
        if (currentVehicle != null) {
            for (Pair<TweddlePublicationItem, TocDocument[]> item : ownersManualItems) {
                // A display name of "2020 Sedan" and title "Owner Manual" give
                // "2020-Sedan-Owner-Manual.pdf", since every space becomes a dash.
                manualFilenameMap.put(item.first, (currentVehicle.getYMMDisplayName() + "-" + item.first.getTitle() + ".pdf").replace(" ", "-"));
            }
        }
        // Without a context the fragment is detached; the brand drawables are skipped but the
        // remaining view state is still set.
        if (getContext() != null) {
            ownersManualViewPDFIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandPdfIcon(pelvizoApp.getCurrentBrand())));
            howToVideosViewIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandHowToVideosIcon((pelvizoApp.getCurrentBrand()))));
            ownersManualExploreIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandOwnersManual(pelvizoApp.getCurrentBrand())));
            ownersManualExploreArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
            howToVideosArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
            ownersManualViewPDFArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
        }
        // Titles and explore visibility are set from the selection just reset to 0.
        setOwnerManualText();

        setVisibilityForDynamicTocView();

        if (howToVideos == null || howToVideos.isEmpty()) {
            howToVideosView.setVisibility(View.GONE);
        } else {
            howToVideosView.setVisibility(View.VISIBLE);
        }


        // With one manual the chooser is hidden; with two or more it shows the first manual's
        // title.
        if (ownersManualItems.size() < 2) {
            ownersManualTextSelector.setVisibility(View.GONE);
        } else {
            ownersManualTextSelector.getEditText().setText(ownersManualItems.get(selectedManualIndex).first.getTitle());
            ownersManualTextSelector.setVisibility(View.VISIBLE);
        }
        // Hiding the loading view and not-supported layout completes the switch to the supported
        // layout.
        loadingView.setVisibility(View.GONE);
        carNotSupportedView.setVisibility(View.GONE);
        carSupportedView.setVisibility(View.VISIBLE);
    }

    /**
     * Determines what to display when car is not supported. Typically hides all the other views and shows the car not supported message.
     */
    private void showCarNotSupportedView() {
        // The flags are set first so a later setPageData with data already loaded can reshow this
        // outcome.
        carSupported = false;
        dataLoaded = true;
        // When detached, only the flags change and no view is touched.
        if (getContext() != null) {
            // The button is looked up through rootView and routed through onClick so its tap opens
            // the external link.
            CallToActionButton notSupportedButton = rootView.findViewById(R.id.linkbutton_knowledge_centre_call_to_action);
            notSupportedButton.setBrand(pelvizoApp.getCurrentBrand());
            notSupportedButton.setButtonText(getString(R.string.knowledge_center_car_not_supported));
            notSupportedButton.setOnClickListener(this);
            if (currentVehicle != null) {
                // The loading view is rebranded for the vehicle even though it is hidden right
                // after.
                loadingView.setBrand(currentVehicle.getBrand());
            }
            loadingView.setVisibility(View.GONE);
            carSupportedView.setVisibility(View.GONE);
            carNotSupportedView.setVisibility(View.VISIBLE);
        }
    }

    private void setOwnerManualText() {
        if (currentVehicle != null) {
            // The same vehicle display name is used as the title of all three rows.
            String ymmDisplayName = currentVehicle.getYMMDisplayName();
            ownersManualViewPDFTitle.setText(ymmDisplayName);
            howToVideosViewTitle.setText(ymmDisplayName);
            ownersManualExploreTitle.setText(ymmDisplayName);
        }
    }

    private void showManualDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_ownership_duration, null);
        Button button = dialogLayout.findViewById(R.id.button_ownership_duration_done);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        // Titles are added in ownersManualItems order, so the dialog's which argument is a direct
        // index into that list.
        List<String> ownersManualTitles = new ArrayList<>();
        for (Pair<TweddlePublicationItem, TocDocument[]> item : ownersManualItems) {
            ownersManualTitles.add(item.first.getTitle());
        }
        alertDialog = AlertDialogUtil.showListDialog(getActivity(),
                R.string.select_dialog_title, ownersManualTitles.toArray(new String[ownersManualTitles.size()]),
                R.string.done_uppercase,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The new selection drives the selector text, explore visibility, row
                        // titles and later the PDF lookup.
                        selectedManualIndex = which;
                        ownersManualTextSelector.getEditText().setText(ownersManualItems.get(selectedManualIndex).first.getTitle());
                        setVisibilityForDynamicTocView();
                        setOwnerManualText();
                        alertDialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The done button only closes the dialog and keeps the current selection.
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * Downloads the selected car's owner's manual if it is not already on the device. If its already on the device, it is opened directly.
     */
    private void getPdf() {
        // pdfFile stays null when the filename map has not been built, which sends the flow to
        // downloadAndOpenPdf.
        File pdfFile = null;
        if (manualFilenameMap != null) {
            // The file lives in the public Pictures directory under PELVIZO, named from
            // manualFilenameMap. If the map is absent or the file does not exist, the download
            // path is taken instead.
            pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/" + manualFilenameMap.get(ownersManualItems.get(selectedManualIndex).first));
        }
        // Both branches end in startPdfActivity; the download branch adds a toast and first checks
        // that the manual has a payload.
        if (pdfFile != null && pdfFile.exists()) {
            log("PDF already exists on storage. Opening from existing file.");
            startPdfActivity();
        } else {
            log("PDF doesn't exist on storage yet. Creating new file.");
            downloadAndOpenPdf();
        }
    }

    private void downloadAndOpenPdf() {
        // The payload is what startPdfActivity passes as the url extra; without one a toast is
        // shown and no viewer opens.
        if (ownersManualItems != null && !TextUtils.isEmpty(ownersManualItems.get(selectedManualIndex).first.getPayload())) {
            log("Fetching PDF file.");
            Toast.makeText(getContext(), "Fetching PDF File...", Toast.LENGTH_SHORT).show();
            startPdfActivity();
        } else {
            Toast.makeText(getContext(), "No manual for this vehicle.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get permission to access the device's memory storage, then run the getPdf method.
     */
    private void prepareToGetPdf() {
        log("Prepare to get PDF");
        // Write and read permissions are requested together under STORAGE_PERMISSIONS_REQUEST.
        PermissionsManager.getPermission(activity, STORAGE_PERMISSIONS_REQUEST, R.string.storage_write_permission_title, R.string.storage_write_permission_rationale
                , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    private void startPdfActivity() {
        Runtime runtime = Runtime.getRuntime();
        // Free heap is max minus used, where used is total minus free; with max 256 MB, total 100
        // MB and free 20 MB this gives 176 MB, well above the 1,000,000-byte threshold.
        long availableMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if (availableMemory < 1000000) {
            // Below the threshold the viewer is not started and an error dialog is shown instead.
            showErrorMessage(getString(R.string.knowledge_center_pdf_view_too_large_content)
                    , getString(R.string.knowledge_center_pdf_view_too_large_title));
            return;
        }
        Intent intent = new Intent(getActivity(), PdfDownloadActivity.class);
        // The folder and asset name match the path getPdf checks, so the extras name the same
        // file; the url is the selected manual's payload.
        intent.putExtra("url", ownersManualItems.get(selectedManualIndex).first.getPayload());
        intent.putExtra("file_path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/");
        intent.putExtra("asset_name", manualFilenameMap.get(ownersManualItems.get(selectedManualIndex).first));
        startActivity(intent);
    }

    /**
     * Display any error messages in an Alert Dialog.
     *
     * @param message The error message to display.
     * @param title   The title of the error message.
     */
    private void showErrorMessage(String message, String title) {
        // Shows a single OK button whose listener does nothing extra.
        AlertDialogUtil.showDefaultDialog(getActivity(), title, message, getString(R.string.generic_ok),
                null, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }, null);
    }

    /**
     * Defines what to do when the permission to access the device's storage is enabled or disabled.
     *
     * @param requestCode  The request code.
     * @param permissions  The permissions that are being requested.
     * @param grantResults The results of the permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        log("On Request Permissions Result!");
        switch (requestCode) {
            case STORAGE_PERMISSIONS_REQUEST:
                log("Storage Permissions request");
                // Only the first result is checked, which is the write permission given its
                // position in prepareToGetPdf's array; a denial does nothing.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    log("Get PDF");
                    getPdf();
                }
                break;
        }
    }

    /**
     * Handles a click on a navigation drawer item.
     *
     * @param position The index of the clicked item.
     */
    @Override
    public void getClickedNavigationDrawerItem(int position) {
        // Positions map to drawer entries in order: garage, register vehicle, account, company
        // car, fingerprint, FAQ, customer care, accident, UConnect, legal, privacy, contact, sign
        // out, environment switcher.
        switch (position) {
            case 0:
                // Each case posts its action 300 ms later on a Handler tied to the calling
                // thread's looper rather than running it at once.
                Handler yourGarageHandler = new Handler();
                yourGarageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, YourGarageActivity.class);
                        startActivity(intent);
                        // The screen opens with the slide-up transition pair used by most drawer
                        // entries.
                        activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
                    }
                }, 300);
                break;
            case 1:
                Handler registerVehicleHandler = new Handler();
                registerVehicleHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Registering a vehicle starts with the activity's location permission
                        // request, using argument 0.
                        activity.askForLocationPermission(0);
                    }
                }, 300);
                break;
            case 2:
                Handler yourAccountHandler = new Handler();
                yourAccountHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, YourAccountActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
                    }
                }, 300);
                break;
            case 3:
                Handler companycarHandler = new Handler();
                companycarHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, CompanyCarActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
                    }
                }, 300);
                break;
            case 4:
                Handler fingerprintAuthenticationHandler = new Handler();
                fingerprintAuthenticationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FingerprintAuthenticationActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
                    }
                }, 300);
                break;
            case 5:
                Handler fAQHandler = new Handler();
                fAQHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FAQActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
                    }
                }, 300);
                break;
            case 6:
                Handler customerCareHandler = new Handler();
                customerCareHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, CustomerCareActivity.class);
                        // The customer care screen is told which launch type to show through this
                        // extra.
                        intent.putExtra("fragment_customer_care_launch_type", CustomerCareLaunchType.CUSTOMER_CARE);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
                    }
                }, 300);
                break;
            case 7:
                Handler documentAccidentHandler = new Handler();
                documentAccidentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, DocumentAccidentActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
                    }
                }, 300);
                break;
            case 8:
                Handler uConnectHandler = new Handler();
                uConnectHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, UConnectActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
                    }
                }, 300);
                break;
            case 9:
                Handler legalAndInfoHandler = new Handler();
                legalAndInfoHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        // Legal info and privacy open the same activity, told apart by which
                        // boolean extra is set.
                        intent.putExtra("fragment_type_legal_info", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
                    }
                }, 300);
                break;
            case 10:
                Handler privacyPolicyHandler = new Handler();
                privacyPolicyHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        intent.putExtra("fragment_type_privacy", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.keep_most, R.anim.slide_up_detail_view_out);
                    }
                }, 300);
                break;
            case 11:
                Handler contactHandler = new Handler();
                contactHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 300);
                break;
            case 12:
                Handler signOutHandler = new Handler();
                signOutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Signed-in users confirm sign out in a dialog; guest users are signed out
                        // without one.
                        if (!pelvizoApp.getCurrentUser().isGuestUser()) {
                            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.dialog_register_sign_out_title, R.string.dialog_register_sign_out_message,
                                    R.string.dialog_register_sign_out_title, R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            ArrayMap<String, String> subsectionContextMap = new ArrayMap<>();
                                            subsectionContextMap.put("section", "sectionOptions");
                                            subsectionContextMap.put("subsection", "subSectionSignOut");
                                            // The analytics event is sent before navigating away
                                            // to the landing screen.
                                            AnalyticsUtil.adobeTrackAction("subsection", subsectionContextMap);
                                            NavigationUtil.signOutToLanding(getActivity());
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            NavigationUtil.signOutToLanding(getActivity());
                        }
                    }
                }, 300);
                break;
            case 13:
                Handler debugHandler = new Handler();
                debugHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The environment switcher opens without the custom transition used by the
                        // other entries.
                        Intent intent = new Intent(getActivity(), EnvironmentSwitcher.class);
                        startActivity(intent);
                    }
                }, 300);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onFragmentTransactionStart(Animation animation, boolean enter) {
        View view = getView();
        if (view != null) {
            // The view is hidden while the fragment transaction animation runs.
            getView().setAlpha(0);
        }
    }

    @Override
    protected void onFragmentTransactionEnd(Animation animation, boolean enter) {
        View view = getView();
        if (view != null) {
            // Full opacity is restored once the transaction animation ends.
            getView().setAlpha(1);
        }
    }

    /**
     * Implemented by the object at tab index 5, which receives the built dynamic manual fragment
     * or the video list when their rows are clicked.
     */
    public interface KnowledgeHomeCallbacks{
        void onClickExploreManual(DynamicManualFragment dynamicManualFragment);
        void onClickHowToVideos(ArrayList<Videos> videosList);
    }
}
