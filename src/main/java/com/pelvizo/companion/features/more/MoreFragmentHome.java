/*
 * Home page of the More tab: a vertical list of menu rows built from the current user and vehicle,
 * with each row's click forwarded to the MenuCallback implemented by the activity's tab at index
 * 6. startupTasks rebuilds the list on create and whenever user data or the current vehicle
 * changes, then refreshes the adapter if the list is already on screen. Divider and footer rows
 * are ordinary entries in menuItems marked by reserved titles, which the adapter turns into plain
 * spacer views. Without a current user or current vehicle the list stays empty.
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

public class MoreFragmentHome extends MainActivityFragment implements MainActivityFragment.MainActivityTabHomeFragmentInterface {

    /**
     * Reserved titles: any item whose title equals one of these becomes a spacer row instead of a
     * menu row, so no real entry may use these strings as its title.
     */
    private static final String DIVIDER_TITLE = "DIVIDER";
    private static final String FOOTER_TITLE = "FOOTER";
    /**
     * Null until onViewCreated; startupTasks checks it to decide whether a visible list needs
     * refreshing.
     */
    MoreMenuAdapter adapter;
    ArrayList<MoreMenuItem> menuItems;
    /**
     * Set in onViewCreated; every row's click listener calls it.
     */
    MenuCallback callback;

    RecyclerView recycler;
    PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;

    /**
     * User data changes can alter which rows appear, such as account, fingerprint and the guest
     * close row, so the whole list is rebuilt.
     */
    @Override
    protected void onReceiveUserDataChangeEvent() {
        startupTasks();
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        startupTasks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startupTasks();
    }

    /**
     * Always starts from a new empty list, so repeated calls never duplicate rows. The adapter
     * reads the menuItems field on every call, so notifying it is enough for it to see the new
     * list. With no current user the list stays empty and only the adapter is refreshed.
     */
    private void startupTasks() {
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        menuItems = new ArrayList<>();

        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();

            buildMenuItemsList();
            // just in case we are already shown. otherwise, the newly updated list is just used
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (recycler != null) {
                // The rebuilt list can have a different number and order of rows, so the view is
                // sent back to the top.
                recycler.scrollToPosition(0);
            }
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_tab_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tab at index 6 must implement MenuCallback, or this cast throws ClassCastException.
        // Rows can only be clicked once shown, which is after this assignment.
        callback = (MenuCallback) activity.getTabs().get(6);

        recycler = (RecyclerView) view.findViewById(R.id.more_tab_home_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        // SimpleListDecoration draws the list_divider drawable between rows, separate from the
        // DIVIDER spacer rows.
        recycler.addItemDecoration(new SimpleListDecoration(
                LinearLayoutManager.VERTICAL,
                ContextCompat.getDrawable(getActivity(), R.drawable.list_divider)));
        // Takes no data; it reads the fragment's menuItems field directly.
        adapter = new MoreMenuAdapter();
        recycler.setAdapter(adapter);

        ImageView brandImage = (ImageView) view.findViewById(R.id.more_tab_home_brand_logo);
        // pelvizoApp and currentVehicle are set by startupTasks in onCreate, which runs before this.
        // Flavor brand 2 gets its own logo, then company cars. Otherwise the layout's default
        // image stays.
        if (pelvizoApp.getAppFlavorBrand() == 2) {
            brandImage.setImageResource(R.drawable.more_fiat_logo);
        } else if (currentVehicle != null && currentVehicle.isCompanyCar()) {
            brandImage.setImageResource(R.drawable.more_pelvizo_logo);
        }

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_title), getString(R.string.more_more), true);
    }

    /**
     * View types come from each item's title: the reserved DIVIDER and FOOTER titles give bare
     * FrameLayout spacers, and every other title gives an inflated menu row.
     */
    private class MoreMenuAdapter extends RecyclerView.Adapter<MoreMenuAdapter.ViewHolder> {
        /**
         * Both constants differ from 0, the value RecyclerView.Adapter.getItemViewType returns by
         * default for ordinary menu rows.
         */
        private static final int DIVIDER = 1;
        private static final int FOOTER = 2;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == DIVIDER) {
                // Divider: a full-width strip as tall as the small divider spacing, filled with
                // the gcPrimary20 colour.
                FrameLayout layout = new FrameLayout(getActivity());
                layout.setLayoutParams(new RecyclerView.LayoutParams(
                                RecyclerView.LayoutParams.MATCH_PARENT,
                                getResources().getDimensionPixelSize(R.dimen.spacing_more_list_divider_space_small)));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gcPrimary20));
                return new ViewHolder(layout);
            } else if (viewType == FOOTER) {
                // Footer: a transparent full-width spacer one pixel shorter than the large divider
                // spacing, so a 48 px dimension gives a 47 px footer.
                FrameLayout layout = new FrameLayout(getActivity());
                layout.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.spacing_more_list_divider_space_large) - 1));
                layout.setBackgroundColor(Color.TRANSPARENT);
                return new ViewHolder(layout);
            } else {
                View root = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_more_menu, parent, false);
                return new ViewHolder(root);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Spacer holders wrap an empty FrameLayout, so their title, subtitle and arrow fields
            // are null and must not be touched.
            MoreMenuItem item = menuItems.get(position);
            // divider and footer rows have nothing to bind
            if (!DIVIDER_TITLE.equals(item.getTitle()) && !FOOTER_TITLE.equals(item.getTitle())) {
                holder.title.setText(item.getTitle());
                // Only null hides the subtitle; an empty string would still show an empty subtitle
                // view.
                if (item.getSubtitle() == null) {
                    holder.subtitle.setVisibility(View.GONE);
                } else {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText(item.getSubtitle());
                }

                // holder views are reused, so we must ensure their state for each different item type
                holder.listItemArrow.setVisibility(item.showArrow ? View.VISIBLE : View.GONE);
                if (item.showArrow) {
                    // The arrow drawable is chosen from the app's current brand on every bind, so
                    // a brand change shows on the next refresh.
                    holder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(),
                            BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                }
                // Set on every bind, so a recycled row never keeps the click action of the item it
                // showed before.
                holder.itemView.setOnClickListener(item.getOnClickListener());
            }
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Same title comparison as in onBindViewHolder, so type choice and binding always
            // agree on which rows are spacers.
            if (DIVIDER_TITLE.equals(menuItems.get(position).getTitle())) {
                return DIVIDER;
            } else if (FOOTER_TITLE.equals(menuItems.get(position).getTitle())) {
                return FOOTER;
            } else {
                return super.getItemViewType(position);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            CustomFontTextView title;
            CustomFontTextView subtitle;
            ImageView listItemArrow;

            /**
             * For spacer layouts all three lookups return null, since an empty FrameLayout has no
             * children with these ids.
             */
            ViewHolder(View itemView) {
                super(itemView);
                title = (CustomFontTextView) itemView.findViewById(R.id.list_item_more_menu_title);
                subtitle = (CustomFontTextView) itemView.findViewById(R.id.list_item_more_menu_subtitle);
                listItemArrow = (ImageView) itemView.findViewById(R.id.list_item_more_menu_arrow);
            }
        }
    }

    /**
     * One list entry: title, optional subtitle, click action and whether the right arrow shows.
     */
    private class MoreMenuItem {
        String title;
        String subtitle;
        View.OnClickListener onClickListener;
        boolean showArrow;

        /**
         * Shows the arrow by default; in the shown code only the sign-out or close row passes
         * false through the other constructor.
         */
        MoreMenuItem(String title, String subtitle, View.OnClickListener onClickListener) {
            this.title = title;
            this.subtitle = subtitle;
            this.onClickListener = onClickListener;
            showArrow = true;
        }
        MoreMenuItem(String title, String subtitle, View.OnClickListener onClickListener, boolean showArrow) {
            this.title = title;
            this.subtitle = subtitle;
            this.onClickListener = onClickListener;
            this.showArrow = showArrow;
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
     * Requires a non-null currentUser, which startupTasks checks before calling. With a vehicle,
     * rows come in this order: garage, dealer, account for non-guests, company car for company
     * vehicles, a divider, fingerprint when allowed, FAQ, customer care, accident assist, one row
     * left out for vehicle brand 2, legal, sign out or close, and the footer.
     */
    private void buildMenuItemsList() {
        final boolean modeGuest = currentUser.isGuestUser();

        if (currentVehicle != null) {
            // The garage subtitle is the vehicle's display name from getYMMDisplayName.
            menuItems.add(new MoreMenuItem(getString(R.string.more_garage), currentVehicle.getYMMDisplayName(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onClickMenuGarage();
                        }
                    }));

            // dealer
            menuItems.add(new MoreMenuItem(currentUser.getPreferredDealer() == null ? getString(R.string.more_dealer_select_title) : getString(R.string.more_dealer_title),
                    currentUser.getPreferredDealer() == null ? null : currentUser.getPreferredDealer().getName(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callback.onClickMenuDealer();
                        }
                    }));
            if (!modeGuest) {
                menuItems.add(new MoreMenuItem(getString(R.string.more_account), null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.onClickMenuAccount();
                            }
                        }));
            }
            if (currentVehicle.isCompanyCar()) {
                menuItems.add(new MoreMenuItem(getString(R.string.more_company_car), null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.onClickMenuCompanyCar();
                            }
                        }));
            }

            menuItems.add(new MoreMenuItem(DIVIDER_TITLE, null, null));

            // skip fingerprint option on changed user
            String storedEmail = (new SecureStore(getContext(), "current_fingerprint_email_key")).secureRetrieveKey("iv_email_key");
            if (!currentUser.isGuestUser() && !currentUser.hasSocialState() &&
                    FingerprintManagerCompat.from(getContext()).isHardwareDetected() &&
                        (storedEmail == null || storedEmail.equals(currentUser.getUserEmail()))) {
                menuItems.add(new MoreMenuItem(getString(R.string.more_fingerprint), null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.onClickFingerprint();
                            }
                        }));
            }

            menuItems.add(new MoreMenuItem(getString(R.string.more_faq), null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onClickFAQ();
                        }
                    }));
            menuItems.add(new MoreMenuItem(getString(R.string.more_customer_care), null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onClickMenuCustomerCare();
                        }
                    }));
            menuItems.add(new MoreMenuItem(getString(R.string.more_accident_assist), null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onClickMenuAccident();
                        }
                    }));

            if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
                menuItems.add(new MoreMenuItem(getString(R.string.more_uconnect), null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.onClickMenuUconnect();
                            }
                        }));
            }
            menuItems.add(new MoreMenuItem(getString(R.string.more_legal), null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onClickMenuLegal();
                        }
                    }));

            // modeGuest is captured when the list is built: guests see the close label and leave
            // at once, while signed-in users first confirm in a dialog. The row has no arrow.
            menuItems.add(new MoreMenuItem(getString(modeGuest ? R.string.more_close : R.string.more_sign_out), null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!modeGuest) {
                                AlertDialogUtil.showDefaultDialog(getActivity(), R.string.title_sign_out, R.string.desc_sign_out, R.string.title_sign_out, R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The sign-out analytics event is recorded with its
                                                // section and subsection before signOutToLanding
                                                // leaves the screen.
                                                ArrayMap<String, String> data = new ArrayMap<>();
                                                data.put("section", "sectionOptions");
                                                data.put("subsection", "subSectionSignOut");
                                                AnalyticsUtil.adobeTrackAction("subsection", data);
                                                NavigationUtil.signOutToLanding(getActivity());
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            } else {
                                NavigationUtil.signOutToLanding(getActivity());
                            }
                        }
                    }, false));
            // Added last, so the list always ends with the transparent spacer.
            menuItems.add(new MoreMenuItem(FOOTER_TITLE, null, null));
        }
    }

    /**
     * Implemented by the activity's tab at index 6. There is one method per row except sign-out or
     * close, which this fragment handles itself.
     */
    public interface MenuCallback {
        void onClickMenuGarage();
        void onClickMenuDealer();
        void onClickMenuAccount();
        void onClickMenuCompanyCar();

        void onClickFingerprint();
        void onClickFAQ();
        void onClickMenuCustomerCare();
        void onClickMenuAccident();
        void onClickMenuUconnect();
        void onClickMenuLegal();
    }

    private String buildVehicleSubtitle() {
        return currentVehicle.getYear() + " " + currentVehicle.getBrandDisplay() + " " + currentVehicle.getModelDisplay();
    }
}
