/*
 * Builds the More tab's menu as a vertical RecyclerView list and keeps it in step with the current
 * user and vehicle. startupTasks replaces menuItems and fills it through buildMenuItemsList, on
 * creation and again on each user or vehicle change event, then tells the adapter to redraw. The
 * list mixes real rows with marker rows titled DIVIDER and FOOTER, which MoreMenuAdapter draws as
 * plain spacer views. Each real row's click goes to a MenuCallback that onViewCreated takes from
 * the activity's tab at index 6, except sign out, which is handled here.
 */
package com.pelvizo.companion.features.more;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.startup.SecureStore;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

/**
 * Main More menu.
 */

public class MoreFragmentHomeNew extends MainActivityFragment implements MainActivityFragment.MainActivityTabHomeFragmentInterface {


    /**
     * Marker titles: the adapter picks the view type by comparing titles against these strings, so
     * a real row whose title equals one of them would be drawn as a spacer.
     */
    private static final String DIVIDER_TITLE = "DIVIDER";
    private static final String FOOTER_TITLE = "FOOTER";
    PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;
    RecyclerView recycler;
    /**
     * Shared with MoreMenuAdapter, which reads this field on every call, so replacing the list in
     * startupTasks is enough for the adapter to see the new rows once notified.
     */
    ArrayList<MoreMenuItem> menuItems;
    MoreMenuAdapter adapter;
    /**
     * Listeners built in buildMenuItemsList read this field when clicked, not when built, so it
     * may still be null while the first list is built in onCreate.
     */
    MenuCallback callback;

    @Override
    protected void onReceiveUserDataChangeEvent() {
        // Any user change rebuilds the whole list, because rows such as account, dealer,
        // fingerprint and sign out depend on the user.
        startupTasks();
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // Vehicle-dependent rows (garage subtitle, concierge, Uconnect) are rebuilt the same way.
        startupTasks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so the list is filled before the adapter exists; the adapter
        // null checks in startupTasks cover this first call.
        startupTasks();
    }

    /**
     * Startup Tasks.
     */
    private void startupTasks() {
        // With no current user the new list stays empty and currentVehicle keeps its earlier
        // value; the adapter is still notified so stale rows disappear.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        menuItems = new ArrayList<>();
        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();
            buildMenuItemsList();
            //notify adapter when list updates
            if (adapter != null) {
                // The adapter is null on the call from onCreate, since it is created only in
                // onViewCreated.
                adapter.notifyDataSetChanged();
            }
            if (recycler != null) {
                // After a rebuild the list returns to the top, as row positions may have shifted.
                recycler.scrollToPosition(0);
            }
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_generic_recycler_pad_bottom, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreate, so pelvizoApp, currentVehicle and menuItems are already set when
        // the adapter below first reads them.
        super.onViewCreated(view, savedInstanceState);

        //the more tab's host implements the menu callback
        callback = (MenuCallback) activity.getTabs().get(6);

        //init view
        recycler = view.findViewById(R.id.generic_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(linearLayoutManager);
        // Adds a dark line drawable between rows, on top of the spacer rows the list itself
        // contains.
        recycler.addItemDecoration(new SimpleListDecoration(LinearLayoutManager.VERTICAL, ContextCompat.getDrawable(getActivity(), R.drawable.line_divider_dark)));
        // The adapter holds no copy of the rows; it reads menuItems from the fragment.
        adapter = new MoreMenuAdapter();
        recycler.setAdapter(adapter);
        // The brand check uses the app flavor brand, while the company car check uses the current
        // vehicle; if neither applies, the image from the layout stays.
        ImageView imageView = view.findViewById(R.id.more_image);
        // pelvizoApp and currentVehicle were set by startupTasks in onCreate, which always runs
        // before the view is created.
        if (pelvizoApp.getAppFlavorBrand() == 2) {
            //set dodge image
            imageView.setImageResource(R.drawable.ic_more_image_dodge);

        } else {
            //company car image, otherwise keep the layout's default image
            if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                imageView.setImageResource(R.drawable.ic_more_image_jeep_cc);
            }

        }
        // The final argument is passed as true to the host's toolbar setter together with the menu
        // title and description strings.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.menu), getString(R.string.more_menu_title_description), true);
    }

    @Override
    public void onResume() {
        // Hides the full page progress each time the fragment resumes.
        super.onResume();
        //hide progress
        pelvizoFragmentCallback.hideFullPageProgress();
    }

    /**
     * build menu list.
     */
    private void buildMenuItemsList() {
        // Captured as final so the sign-out listener can use it; it holds the guest flag at build
        // time, not at click time.
        final boolean modeGuest = currentUser.isGuestUser();

        // With no current vehicle not a single row is added, sign out included, so the menu shows
        // an empty list.
        if (currentVehicle == null) {
            return;
        }

        //garage
        menuItems.add(new MoreMenuItem(getString(R.string.garage), currentVehicle.getYMMDisplayName(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickMenuGarage();
            }
        }));

        //dealer
        menuItems.add(new MoreMenuItem(getString(currentUser.getPreferredDealer() == null ? R.string.set_preferred_dealer : R.string.your_dealer), currentUser.getPreferredDealer() == null ? null : currentUser.getPreferredDealer().getName(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickMenuDealer();
            }
        }));

        //account
        if (!modeGuest) {
            // Only signed-in, non-guest users get the account row.
            menuItems.add(new MoreMenuItem(getString(R.string.account), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClickMenuAccount();
                }
            }));
        }

        //concierge
        if (currentVehicle.isCompanyCar()) {
            // The concierge row appears only for a company car.
            menuItems.add(new MoreMenuItem(getString(R.string.concierge), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClickMenuCompanyCar();
                }
            }));
        }

        //divider
        menuItems.add(new MoreMenuItem(DIVIDER_TITLE, null, null));
        // The stored fingerprint email is read back through SecureStore; the fingerprint row below
        // compares it with the signed-in user's email.
        String email = new SecureStore(getContext(), "current_fingerprint_email_key").secureRetrieveKey("iv_email_key");
        //hardware detected, email has not changed and its not social state
        boolean addFingerPrint = !currentUser.isGuestUser() && !currentUser.hasSocialState()
                && FingerprintManagerCompat.from(getContext()).isHardwareDetected() && (email == null || email.equals(currentUser.getUserEmail()));
        // All four checks must pass. Example: a non-guest user without social state on a device
        // with fingerprint hardware, whose stored email is another address than the user's, gets
        // no row; with no stored email (null) the row is shown.
        if (addFingerPrint) {
            menuItems.add(new MoreMenuItem(getString(R.string.enable_fingerprint), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClickFingerprint();
                }
            }));
        }

        //FAQ
        menuItems.add(new MoreMenuItem(getString(R.string.menu_faq), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickFAQ();
            }
        }));

        //customer care
        menuItems.add(new MoreMenuItem(getString(R.string.customercare), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //launch customer care
                callback.onClickMenuCustomerCare();
            }
        }));

        //roadside assistance
        menuItems.add(new MoreMenuItem(getString(R.string.roadside_assistance), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //launch roadside assistance
                callback.onClickMenuAccident();
            }
        }));

        //uconnect account access:  use vehicle brand
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            // Checks the vehicle's own brand rather than the app flavor brand used for the header
            // image; a vehicle whose brand is 2 gets no Uconnect row.
            menuItems.add(new MoreMenuItem(getString(R.string.uconnect), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClickMenuUconnect();
                }
            }));
        }

        //legal and acknowledgements
        menuItems.add(new MoreMenuItem(getString(R.string.legal), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //launch legal
                callback.onClickMenuLegal();
            }
        }));
        //privacy policy
        menuItems.add(new MoreMenuItem(getString(R.string.privacy_policy), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //launch pp
                callback.onClickMenuPrivacyPolicy();
            }
        }));

        //sign out
        menuItems.add(new MoreMenuItem(getString(modeGuest ? R.string.sign_up : R.string.sign_out), null, new View.OnClickListener() {
            // This row is built with showArrow false, so the adapter hides its arrow; the title is
            // sign up for guests and sign out for members.
            @Override
            public void onClick(View v) {
                //sign out?
                if (!modeGuest) {
                    // Members confirm first: the positive button, labelled with the warning title
                    // string, dismisses, logs the analytics action and then signs out, while the
                    // negative button only dismisses.
                    AlertDialogUtil.showDefaultDialog(getActivity(), R.string.sign_out_warning_title, R.string.sign_out_warning_message, R.string.sign_out_warning_title, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //track sign out
                            ArrayMap<String, String> adobeCustomMap = new ArrayMap<>();
                            adobeCustomMap.put("section", "sectionOptions");
                            adobeCustomMap.put("subsection", "subSectionSignOut");
                            // Tracking is sent before signOutToLanding, which takes the activity
                            // away from this screen.
                            AnalyticsUtil.adobeTrackAction("subsection", adobeCustomMap);
                            //sign out
                            NavigationUtil.signOutToLanding(getActivity());
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Guests skip the dialog and go straight through the same sign-out navigation
                    // to the landing screen.
                    NavigationUtil.signOutToLanding(getActivity());
                }
            }
        }, false));

        //footer for last divider
        menuItems.add(new MoreMenuItem(FOOTER_TITLE, null, null));
    }


    /**
     * Build a vehicle subtitle string.
     *
     * @return String
     */
    private String buildVehicleSubtitle() {
        // Joins year, brand display and model display with single spaces; for year 2020, brand
        // "Brand" and model "Model" it gives "2020 Brand Model". It reads currentVehicle without a
        // null check, so a vehicle must be set.
        return currentVehicle.getYear() + " " + currentVehicle.getBrandDisplay() + " " + currentVehicle.getModelDisplay();
    }

    /**
     * Menu item object.
     */
    private class MoreMenuItem {
        String title;
        String subtitle;
        View.OnClickListener onClickListener;
        boolean showArrow;

        /**
         * Defaults showArrow to true; marker rows use this constructor with a null listener, which
         * is never bound because the adapter returns early for them.
         */
        MoreMenuItem(String title, String subtitle, View.OnClickListener onClickListener) {
            this.title = title;
            this.subtitle = subtitle;
            this.onClickListener = onClickListener;
            this.showArrow = true;
        }

        /**
         * Lets the caller choose whether the trailing arrow is shown, as the sign-out row does.
         */
        MoreMenuItem(String title, String subtitle, View.OnClickListener onClickListener, boolean arrow) {
            this.title = title;
            this.subtitle = subtitle;
            this.onClickListener = onClickListener;
            this.showArrow = arrow;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }
    }

    /**
     * Adapter for the more menu.
     */
    private class MoreMenuAdapter extends RecyclerView.Adapter<MoreMenuAdapter.ViewHolder> {
        /**
         * Rows that are not markers return the base adapter's default type, 0, which differs from
         * both constants.
         */
        private static final int DIVIDER = 1;
        private static final int FOOTER = 2;

        @Override
        public MoreMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == DIVIDER) {
                // Divider rows are built in code: a full-width FrameLayout with standard_margin
                // height and a half-transparent fill, with no child views.
                FrameLayout v = new FrameLayout(getActivity());
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_margin));
                v.setLayoutParams(layoutParams); //match parent
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white_two_half_transparent));
                return new ViewHolder(v);
            } else if (viewType == FOOTER) {
                //set a lower height
                FrameLayout v = new FrameLayout(getActivity());
                //less 1
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.menu_footer) - 1);
                // The footer is transparent, so it adds space below the last row without a visible
                // block.
                v.setLayoutParams(layoutParams); //match parent
                v.setBackgroundColor(Color.TRANSPARENT);
                return new ViewHolder(v);
            } else {

                // Inflated with the parent for its layout params but not attached, as RecyclerView
                // attaches item views itself.
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item, parent, false);
                return new ViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(MoreMenuAdapter.ViewHolder holder, final int position) {
            // Marker rows are recognised by title again here, matching getItemViewType, so their
            // holders, whose views are null, are never touched.
            MoreMenuItem moreMenuItem = menuItems.get(position);
            //divider and footer rows have nothing to bind
            if (DIVIDER_TITLE.equals(moreMenuItem.getTitle()) || FOOTER_TITLE.equals(moreMenuItem.getTitle())) {
                return;
            }

            holder.title.setText(moreMenuItem.getTitle());

            //set subtitle
            if (moreMenuItem.getSubtitle() == null) {
                // Both branches set visibility because holders are reused, so a row without a
                // subtitle must hide one shown earlier.
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(moreMenuItem.getSubtitle());

            }

            //set arrow
            holder.listItemArrow.setVisibility(!moreMenuItem.showArrow ? View.GONE : View.VISIBLE);
            if (moreMenuItem.showArrow) {
                // The arrow drawable follows the app's current brand through BrandUtil and is
                // reloaded on each bind.
                holder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
            }

            // Set on every bind because a reused holder would otherwise keep the previous row's
            // listener.
            holder.itemView.setOnClickListener(moreMenuItem.getOnClickListener());
        }

        @Override
        public int getItemCount() {
            // Counts the marker rows as items, since they are drawn as spacer views.
            return menuItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Position maps to type through the row title, e.g. the first "DIVIDER" item, added
            // after the concierge row, returns DIVIDER.
            if (DIVIDER_TITLE.equals(menuItems.get(position).getTitle())) {
                return DIVIDER;
            }
            if (FOOTER_TITLE.equals(menuItems.get(position).getTitle())) {
                return FOOTER;
            }
            return super.getItemViewType(position);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            CustomFontTextView title;
            CustomFontTextView subtitle;
            ImageView listItemArrow;

            /**
             * For spacer rows the lookups find nothing, as those FrameLayouts have no children, so
             * all three fields stay null.
             */
            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                listItemArrow = itemView.findViewById(R.id.list_item_arrow);
            }
        }
    }

    /**
     * Callback interface.
     */
    public interface MenuCallback {
        /**
         * Menu more menu, new schedule service.
         */
        void onClickNewScheduleService();

        /**
         * Menu more menu, pickup drop off card.
         */
        void onClickPickUpDropOffCard();

        /**
         * Menu action garage.
         */
        void onClickMenuGarage();

        /**
         * Menu action for legal information.
         */
        void onClickMenuLegal();

        /**
         * Menu action for fingerprint preferences.
         */
        void onClickFingerprint();

        /**
         * Menu action for customer care preferences.
         */
        void onClickMenuCustomerCare();

        /**
         * Menu action for uconnect.
         */
        void onClickMenuUconnect();

        /**
         * Menu action for accident and roadside assistance.
         */
        void onClickMenuAccident();

        /**
         * Menu action for company car concierge.
         */
        void onClickMenuCompanyCar();

        /**
         * Open privacy policy.
         */
        void onClickMenuPrivacyPolicy();

        /**
         * Open account.
         */
        void onClickMenuAccount();

        /**
         * Dealer selection.
         */
        void onClickMenuDealer();

        /**
         * FAQ from more menu.
         */
        void onClickFAQ();
    }
}
