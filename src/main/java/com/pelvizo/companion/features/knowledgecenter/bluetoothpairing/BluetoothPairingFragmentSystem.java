/*
 * Shows the second Bluetooth pairing step, where the user picks a system for the brand, year and
 * model passed in the fragment arguments. onCreate reads those arguments. onCreateView starts an
 * asynchronous NextGenClient request whose complete callback calls setup to build one selectable
 * row per returned system. onViewCreated wires the toolbar, buttons and brand colors, then either
 * shows the progress overlay while the request is still running or calls setup itself. The row
 * click listeners, the next button and the request callbacks all read and write the same selection
 * fields, and onStop cancels any request still pending under this fragment's logging tag.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.obdaren.nextgenclient.NextGenAsyncCallback;
import com.obdaren.nextgenclient.NextGenClient;
import com.obdaren.nextgenclient.data.NextGenSystem;
import com.obdaren.nextgenclient.data.NextGenSystemsResponse;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

public class BluetoothPairingFragmentSystem extends MainActivityFragment {

    /**
     * Receives the finished selection; the year is -1 when the stored year text cannot be parsed.
     */
    public interface Callback {
        void onSelectPhoneClicked(String brand, int year, String model, String salesCode, String systemName, String rseSystemId);
    }

    private PelvizoApp pelvizoApp;
    private Callback callback;
    private FullPageBrandedProgress progress;
    private View rootview;
    /**
     * Refreshed from the app's current brand in setBrandColors, so vehicle-change events recolor
     * the screen with the new brand.
     */
    private int filteredBrand;
    /**
     * Tracks the radio of the selected row so that a new selection can hide it and a brand change
     * can recolor it; it stays null until a row is selected.
     */
    private ImageView currentlySelectedSystemImageRadio;

    /**
     * Set by the request's start callback and cleared by complete; onViewCreated uses it to choose
     * between showing progress and calling setup directly.
     */
    private boolean nextGenCallInProgress;
    private String selectedBrand;
    private String selectedYear;
    private String selectedModel;
    /**
     * Holds the sales code of the chosen system; null or empty means nothing is chosen yet, and
     * the next button then shows the alert instead of moving on.
     */
    private String selectedSalesCode;
    private String selectedSystemName;
    /**
     * Stays null until a non-null success result arrives, and is reset to null on failure.
     */
    private NextGenSystemsResponse systems;

    /**
     * Guards the step: with no sales code chosen it shows the system alert and scrolls down to it;
     * otherwise it hides the alert, records analytics and forwards the selection.
     */
    private OnClickListener nextListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout systemAlert = (LinearLayout) getActivity().findViewById(R.id.alert_system);
            final ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.scrollview);
            // The alert is only shown when it exists in the layout; if it is missing and no system
            // is chosen, the else branch runs instead.
            if ((selectedSalesCode == null || selectedSalesCode.length() <= 0) && systemAlert != null) {
                systemAlert.setVisibility(View.VISIBLE);
                if (scrollView != null) {
                    // Posting the scroll lets the newly visible alert be laid out first, so
                    // scrolling to the bottom reaches it.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            } else {
                if (systemAlert != null) {
                    systemAlert.setVisibility(View.GONE);
                }

                // For example, "2019" becomes 2019, while text that is not a number leaves the
                // year at -1.
                int year = -1;

                try {
                    year = Integer.parseInt(selectedYear);
                } catch (NumberFormatException ignore) {

                }

                PropsAndEvars analyticProps = new PropsAndEvars();
                analyticProps.addBothEvarAndProp("btPairSystem", selectedSystemName);
                AnalyticsUtil.adobeTrackAction("btPairSystem", analyticProps);
                // The rseSystemId comes from the whole response, not from the selected system.
                callback.onSelectPhoneClicked(selectedBrand, year, selectedModel, selectedSalesCode, selectedSystemName, systems.getRseSystemId());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();

        Bundle args = getArguments();
        if (args != null) {
            selectedBrand = args.getString("key_arg_bt_pair_brand");
            // Bundle.getInt returns 0 for a missing key, so a missing year becomes the string "0"
            // rather than null.
            selectedYear = String.format(Locale.US, "%d", args.getInt("key_arg_bt_pair_year"));
            selectedModel = args.getString("key_arg_bt_pair_model");
        }
    }

    /**
     * The request starts before the layout is inflated. If it completes before onViewCreated,
     * setup runs early, and onViewCreated then calls setup again because the in-progress flag is
     * already false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get systems
        NextGenClient.getSystems(pelvizoApp.getNextGenEnvironment(), getActivity(), getLoggingTag(),
                selectedBrand,
                selectedYear,
                selectedModel,
                new NextGenAsyncCallback<NextGenSystemsResponse, Exception>() {

                    @Override
                    public void start() {
                        nextGenCallInProgress = true;
                    }

                    @Override
                    public void success(NextGenSystemsResponse result) {
                        // A null success result keeps any earlier response in place.
                        if (result != null) {
                            systems = result;
                        }
                    }

                    @Override
                    public void failure(Exception error) {
                        // Clearing the selection along with the response means the next button
                        // reports that no system is chosen.
                        systems = null;
                        selectedSalesCode = null;
                        selectedSystemName = null;
                    }

                    @Override
                    public void complete() {
                        // complete runs after both success and failure, so setup always hides the
                        // progress and shows whatever the response allowed.
                        nextGenCallInProgress = false;
                        setup();
                    }
                });

        rootview = inflater.inflate(R.layout.fragment_knowledge_center_bluetooth_pairing_system, container, false);

        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The second entry in the activity's tabs is cast to Callback, so that object must
        // implement the interface or this cast fails.
        callback = (Callback) activity.getTabs().get(1);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.bluetooth_pairing_title), getString(R.string.bluetooth_pairing_toolbar_step2), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(com.pelvizo.companion.R.string.button_Back), new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goBack();
            }
        });

        // The progress view is looked up in the activity, not in this fragment's view, and
        // setBrandColors uses it without a null check.
        progress = (FullPageBrandedProgress) getActivity().findViewById(R.id.progress);

        // track step number 2
        AnalyticsUtil.adobeTrackAction("btStep", "btStep", "default", null);
        // Records step two both through the generic btStep action above and through this
        // step-specific action.
        PropsAndEvars analyticProps = new PropsAndEvars();
        analyticProps.addBothEvarAndProp("btPairStep", " Step 2");
        AnalyticsUtil.adobeTrackAction("btPairStep", analyticProps);

        // hide Back Button
        CustomFontTextView backButtonText = (CustomFontTextView) view.findViewById(R.id.back_btnText);
        if (backButtonText != null) {
            backButtonText.setVisibility(View.GONE);
        }

        ImageView mo = (ImageView) view.findViewById(R.id.img_mo_logo);
        if (mo != null) {
            mo.setVisibility(View.VISIBLE);
        }

        ImageView step2 = (ImageView) view.findViewById(R.id.step2);
        if (step2 != null) {
            step2.setVisibility(View.VISIBLE);
        }

        // The next button and the help link are looked up in the activity, so they are only wired
        // if the hosting layout contains them.
        CallToActionButton nextBtn = (CallToActionButton) getActivity().findViewById(R.id.button_next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(nextListener);
        }

        CustomFontTextView hyperLink = (CustomFontTextView) getActivity().findViewById(R.id.link_help);
        if (hyperLink != null) {
            hyperLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show help activity
                    Intent intent = new Intent(activity, BluetoothPairingHelpActivity.class);
                    startActivity(intent);
                }
            });
        }

        setBrandColors();

        // While the request is still running, setup is left to the complete callback, which also
        // hides this progress.
        if (nextGenCallInProgress) {
            progress.show();
        }
        else {
            setup();
        }
    }

    @Override
    protected void onFragmentTransactionStart(Animation animation, boolean enter) {
        View rootView = getView();

        if (rootView != null) {
            // The view stays invisible while a fragment transaction animates and is made opaque
            // again when it ends.
            rootView.setAlpha(0);
        }
    }

    @Override
    protected void onFragmentTransactionEnd(Animation animation, boolean enter) {
        View rootView = getView();

        if (rootView != null) {
            rootView.setAlpha(1);
        }
    }

    @Override
    public void onStop() {
        // Cancels requests under this fragment's logging tag, so a request still running when the
        // fragment stops never reaches its callbacks.
        NextGenClient.cancelAllRequests(getActivity(), getLoggingTag());

        super.onStop();
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // Only colors are reapplied here; the systems list is not refetched for the new vehicle.
        setBrandColors();
    }

    private void setBrandColors() {
        // Read again on every call so colors follow the brand that is current now, not the one
        // from onCreate.
        filteredBrand = pelvizoApp.getCurrentBrand();

        progress.setBrand(filteredBrand);

        ImageView mo = (ImageView) getActivity().findViewById(R.id.img_mo_logo);
        if (mo != null) {
            mo.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        }

        CustomFontTextView moTitle = (CustomFontTextView) getActivity().findViewById(R.id.mologo_text);
        if (moTitle != null) {
            moTitle.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        }

        CustomFontTextView title = (CustomFontTextView) getActivity().findViewById(R.id.textView_step2);
        if (title != null) {
            title.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(filteredBrand)));
        }

        // Only the visible selected radio needs recoloring; each radio gets its color when it is
        // shown.
        if (currentlySelectedSystemImageRadio != null) {
            currentlySelectedSystemImageRadio.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(filteredBrand)));
        }

        CustomFontTextView hyperLink = (CustomFontTextView) getActivity().findViewById(R.id.link_help);
        if (hyperLink != null) {
            hyperLink.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }
    }

    private void setup() {
        // The rows container is found through the activity, so setup does nothing but hide the
        // progress if the layout is not in place yet.
        final LinearLayout systemLayout = (LinearLayout) getActivity().findViewById(R.id.layout_systems);

        // An empty system list, a null response or a missing container leaves the content hidden
        // and only hides the progress.
        if (systems != null && systems.getSystems().length > 0 && systemLayout != null) {
            for (final NextGenSystem system : systems.getSystems()) {
                if (system != null) {

                    // get system layout and reference any objects need to be updated when selected
                    View systemidentifierLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_system, systemLayout, false);

                    CustomFontTextView title = (CustomFontTextView) systemidentifierLayout.findViewById(R.id.title_system);
                    // Text fields keep their layout defaults when the system has no display name
                    // or description.
                    if (title != null && system.getDisplayName() != null) {
                        title.setText(system.getDisplayName());
                    }

                    CustomFontTextView description = (CustomFontTextView) systemidentifierLayout.findViewById(R.id.desc_system);
                    if (description != null && system.getDescription() != null) {
                        description.setText(system.getDescription());
                    }

                    ImageView systemImage = (ImageView) systemidentifierLayout.findViewById(R.id.system_image);

                    // Glide loads the image URL into the view, scaled to fit; without an image URL
                    // the no-image label is shown instead.
                    if (systemImage != null && system.getImage() != null) {
                        systemImage.setVisibility(View.VISIBLE);

                        //Fill ImageView Controls
                        Glide.with(getActivity())
                                .load(Uri.parse(system.getImage()))
                                .fitCenter()
                                .into(systemImage);
                    }
                    else {
                        CustomFontTextView noImage = (CustomFontTextView) systemidentifierLayout.findViewById(R.id.no_image);
                        if (noImage != null) {
                            noImage.setVisibility(View.VISIBLE);
                        }
                    }

                    // if system was previously selected, display radio button
                    if (selectedSalesCode != null && selectedSalesCode.equalsIgnoreCase(system.getSalesCode())) {
                        // Restores the selection mark when rows are rebuilt; sales codes are
                        // compared without case, so "ABC" matches "abc".
                        ImageView radio = (ImageView) systemidentifierLayout.findViewById(R.id.radio_system);
                        if (radio != null) {
                            //Fill ImageView Controls
                            radio.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(filteredBrand)));
                            radio.setVisibility(View.VISIBLE);
                            currentlySelectedSystemImageRadio = radio;
                        }
                    }

                    // Each row's click moves the single selection mark: it hides the previous
                    // radio, stores this system's sales code and name, then shows and colors this
                    // row's radio.
                    systemidentifierLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (currentlySelectedSystemImageRadio != null) {
                                currentlySelectedSystemImageRadio.setVisibility(View.GONE);
                            }

                            // The selection is stored even when the row has no radio view, so the
                            // next button can still proceed.
                            selectedSalesCode = system.getSalesCode();
                            selectedSystemName = system.getDisplayName();

                            // Hide on first system selection or move to already selected one
                            ImageView radioSystem = (ImageView) v.findViewById(R.id.radio_system);
                            if (radioSystem != null) {
                                radioSystem.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(filteredBrand)));
                                radioSystem.setVisibility(View.VISIBLE);
                                currentlySelectedSystemImageRadio = radioSystem;
                            }
                        }
                    });

                    // Rows are appended without clearing the container first, so each call to
                    // setup adds a full set of rows.
                    systemLayout.addView(systemidentifierLayout);
                }
            }

            // if just one system, auto select it
            if (systems.getSystems().length == 1) {
                // With exactly one system, clicking the first child runs that row's listener,
                // which selects it and sets the sales code so the next button can proceed at once.
                systemLayout.getChildAt(0).performClick();
            }

            LinearLayout layoutContent = (LinearLayout) getActivity().findViewById(R.id.layout_content);
            if (layoutContent != null) {
                layoutContent.setVisibility(View.VISIBLE);
            }
        }

        // The progress is hidden on every path, including when no rows could be built.
        if (progress != null) {
            progress.hide();
        }
    }
}
