/*
 * Shows the user's saved accident reports in one vertical RecyclerView: an add-report row, then
 * one row per report, then footer rows in groups of three (title, body, button). onCreate takes
 * the current user from the app singleton. onCreateView sizes the footer (one group for a company
 * car, two otherwise) and prepares the list. onViewCreated looks up the host callback, sets up the
 * toolbar and binds the reports. A toolbar Edit/Done toggle shows delete buttons on report rows; a
 * delete goes through the user manager asynchronously and changes the local list only on success,
 * while adding or opening a report is handed to EditReportCallback.
 */
package com.pelvizo.companion.features.more.accident;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.BrandedIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.SectionHeaderV2;

import java.util.ArrayList;

public class MoreFragmentAccidentListReports extends MainActivityFragment {
    /**
     * Marks where the tappable phone number begins inside the claims text; setupClaimsSpannable
     * searches for it.
     */
    private static final String PHONE_PREFIX = "(800)";

    PelvizoApp pelvizoApp;
    UserManagerInterface userManager;

    /**
     * Reports shown between the header row and the footer. getItemViewType reads its size to find
     * where the footer starts, and deleteReport removes entries from this same list.
     */
    ArrayList<AccidentReport> accidents;

    RecyclerView accidentList;
    AccidentListAdapter accidentAdapter;

    /**
     * Host tab that handles adding a new report and opening an existing one; assigned in
     * onViewCreated before any row can be clicked.
     */
    EditReportCallback callback;

    /**
     * True while report rows show delete buttons; onStop clears it, and every change rebinds the
     * list.
     */
    boolean inEditMode;
    View progress;

    /**
     * Footer row count, a multiple of three because getItemViewType cycles title, body, button.
     * The default 6 is replaced in onCreateView, with 3 for a company car.
     */
    int footerItems = 6;
    /**
     * Rows before the first report, so the report at list index i sits at adapter position i + 1.
     */
    final int HEADER_ITEMS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        userManager = pelvizoApp.getCurrentUser();
    }

    @Override
    @MainThread
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_accident_list, container, false);
        // Set here, before the adapter is attached, because getItemCount reads it.
        footerItems = (isCompanyCar() ? 3 : 6);
        // setup the list views
        accidentList = (RecyclerView) view.findViewById(R.id.more_accident_list_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        accidentList.setLayoutManager(linearLayoutManager);
        accidentList.addItemDecoration(new SimpleListDecoration(LinearLayoutManager.VERTICAL, this.getActivity()
                .getResources().getDimensionPixelSize(R.dimen.small_margin)));
        progress = view.findViewById(R.id.more_accident_list_progress);
        progress.setVisibility(View.GONE);
        return view;
    }

    @MainThread
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host's tab at index 6 is cast to EditReportCallback; a tab there that does not
        // implement it throws ClassCastException.
        callback = (EditReportCallback) activity.getTabs().get(6);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.accident_assistance),
                getString(R.string.accident_list_header), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.more_menu_title), null);

        // Restores the toolbar button for the current mode. On first creation the adapter is still
        // null, which setToEditingMode allows.
        setToEditingMode(inEditMode);

        // Re-read each time the view is created, so the list reflects the user manager's current
        // reports.
        accidents = userManager.getAccidentReports();
        populateAccidents();
    }

    @MainThread
    @Override
    public void onStop() {
        // Leaving the screen drops edit mode, so on return the toolbar reads Edit and delete
        // buttons are hidden.
        setToEditingMode(false);
        super.onStop();
    }

    /**
     * In edit mode the right button reads Done and its click leaves edit mode and restores the
     * back button; otherwise it reads Edit and its click enters edit mode and hides the back
     * button. Each click handler calls back into this method so the button swaps its own text and
     * listener. The closing rebind makes report rows show or hide their delete buttons.
     */
    private void setToEditingMode(boolean inEdit) {
        if (inEdit) {
            inEditMode = true;
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.done), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            inEditMode = false;
                            setToEditingMode(false);
                            pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.more_menu_title),
                                    null);
                        }
                    }
            );
        } else {
            inEditMode = false;
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.edit), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            inEditMode = true;
                            setToEditingMode(true);
                            pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
                        }
                    }
            );
        }
        if (accidentAdapter != null) {
            accidentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reuses one adapter across view re-creation and attaches it to the new RecyclerView; the
     * rebind picks up the freshly read reports.
     */
    private void populateAccidents() {
        if (accidentAdapter == null) {
            accidentAdapter = new AccidentListAdapter();
        }
        accidentList.setAdapter(accidentAdapter);
        accidentAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the company-car claims text. On a device that can place calls, the number in the text
     * becomes bold, colored and tappable, and a tap starts a call with a formatted prompt. Without
     * call capacity, or when the prefix is missing, the text is set with no spans.
     */
    private void setupClaimsSpannable(TextView textView) {
        int color = ContextCompat.getColor(getActivity(), R.color.accident_claims_phone);
        String text = getString(R.string.collision_assistance_text_report);

        SpannableString spans = new SpannableString(text);
        if (DeviceFeatureUtil.hasCallCapacity(getActivity())) {
            NoUnderlineClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View view) {
                    Util.makePhoneCallIntent("1-800-555-0100", getActivity(),
                            String.format(getString(R.string.call_spokesperson),
                                    "1-800-555-0100"), null);
                }
            };

            // the phone number in the text starts with the prefix and is 14 characters long
            int start = text.indexOf(PHONE_PREFIX);
            int end = start + 14;
            // indexOf returns -1 when the prefix is absent, so spans are applied only on a match.
            if (start >= 0) {
                spans.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A ClickableSpan receives taps only when its TextView uses LinkMovementMethod.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        textView.setText(spans);
    }

    /**
     * Reads the current vehicle from the app singleton on every call, so footer content follows
     * the vehicle at bind time while the footer size is fixed in onCreateView.
     */
    private boolean isCompanyCar() {
        return PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().isCompanyCar();
    }

    /**
     * Maps adapter positions to rows. With two reports and no company car there are 9 rows:
     * position 0 is the header, 1–2 are reports, 3–5 the first footer group and 6–8 the second.
     */
    public class AccidentListAdapter extends RecyclerView.Adapter<AccidentListAdapter.ViewHolder> {
        /**
         * Types for the non-report rows; report rows keep RecyclerView's default type 0, which
         * none of these equal.
         */
        private static final int HEADER = 1;
        private static final int FOOTER_TITLE = 2;
        private static final int FOOTER_BODY = 3;
        private static final int FOOTER_BUTTON = 4;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than the four constants, in practice the default 0 of a report row,
            // inflates the report cell.
            View view = viewType == HEADER ? LayoutInflater.from(getActivity())
                    .inflate(R.layout.cell_accident_add_button, parent, false) :
                    viewType == FOOTER_TITLE ? LayoutInflater.from(getActivity())
                            .inflate(R.layout.cell_accident_list_footer_title, parent, false) :
                    viewType == FOOTER_BODY ? LayoutInflater.from(getActivity())
                            .inflate(R.layout.cell_accident_list_footer_body, parent, false) :
                    viewType == FOOTER_BUTTON ? LayoutInflater.from(getActivity())
                            .inflate(R.layout.cell_accident_list_footer_button, parent, false) :
                            LayoutInflater.from(getActivity()).inflate(R.layout.cell_accident_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int pos) {
            // Header row: its button hands adding a new report to the host callback.
            if (getItemViewType(pos) == HEADER) {
                holder.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.editReportOnAddReport();
                    }
                });
            } else if (getItemViewType(pos) == FOOTER_TITLE) {
                // A company car has one footer group with its own content. Otherwise positions
                // past HEADER_ITEMS + size + 2 are the second group: with two reports, position 6
                // > 5 gets the next-steps title, while position 3 gets the resources title.
                if (isCompanyCar()) {
                    holder.footerTitle.setText(getActivity().getString(R.string.accident_filed));
                } else if (pos > (HEADER_ITEMS + accidents.size()) + 2) {
                    holder.footerTitle.setText(getActivity().getString(R.string.next_steps_title));
                } else {
                    holder.footerTitle.setText(getActivity().getString(R.string.resources));
                }
            } else if (getItemViewType(pos) == FOOTER_BODY) {
                // Same split as the title: company car, second group, first group.
                if (isCompanyCar()) {
                    setupClaimsSpannable(holder.footerText);
                } else if (pos > (HEADER_ITEMS + accidents.size()) + 2) {
                    holder.footerText.setText(getActivity().getString(R.string.collision_assistance_next_steps));
                } else {
                    holder.footerText.setText(getActivity().getString(R.string.collision_assistance_text));
                }
            } else if (getItemViewType(pos) == FOOTER_BUTTON) {
                // The company-car button switches to navigation tab 6; the other two buttons open
                // web pages, the second group's with an external-link icon.
                if (isCompanyCar()) {
                    holder.footerBtn.setButtonText(getActivity().getString(R.string.go_to_company_car));
                    holder.footerBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NavigationUtil.goToNavigationTab(6, "tag_fragment_company_car", activity,
                                    false);
                        }
                    });
                } else if (pos > (HEADER_ITEMS + accidents.size()) + 2) {
                    holder.footerBtn.setButtonText(getActivity().getString(R.string.collision_assistance_view_videos));
                    holder.footerBtn.setButtonIcon(ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_external_link));
                    holder.footerBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.startWebActivity(getActivity(),
                                    "https://www.youtube.com/watch?v=aHnTX2eIcgE&feature=youtu.be");
                        }
                    });
                } else {
                    holder.footerBtn.setButtonText(getActivity().getString(R.string.get_started));
                    holder.footerBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.startWebActivity(getActivity(),
                                    "https://www.carmaker.example/en-us/services/collision-assistance.html?banner=false");
                        }
                    });
                }
            } else {
                // Only report rows reach here, so subtracting the header gives the list index:
                // position 1 maps to index 0.
                final AccidentReport report = accidents.get(pos - HEADER_ITEMS);

                // Visibility is set on every bind because holders are recycled between rows bound
                // in and out of edit mode.
                if (inEditMode) {
                    holder.delete.setVisibility(View.VISIBLE);
                    holder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteReport(report);
                        }
                    });
                } else {
                    holder.delete.setVisibility(View.GONE);
                }

                holder.date.setText(Util.getAccidentReportDateFormat().format(report.getDate()));
                // The arrow drawable is chosen per bind from the app's current brand.
                holder.arrow.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tap is tracked before the host opens the report.
                        AnalyticsUtil.adobeTrackAction("AccAssistSaved", "AccAssistSaved", "default", null);
                        callback.editReportOnClickReport(report);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // With no list yet the count is header plus footer; otherwise reports are added, e.g.
            // 2 + 1 + 6 = 9.
            return (accidents == null ? footerItems + HEADER_ITEMS : accidents.size() + HEADER_ITEMS + footerItems);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER;
            } else {
                // Footer rows begin after the last report. newPos counts from the first footer
                // row, so its remainder 0, 1, 2 cycles title, body, button: with two reports,
                // position 7 gives newPos 4, remainder 1, a body row.
                if (position > accidents.size()) {
                    int newPos = position - accidents.size() - HEADER_ITEMS;
                    int remainder = newPos % 3;
                    if (remainder == 0) {
                        return FOOTER_TITLE;
                    } else if (remainder == 1) {
                        return FOOTER_BODY;
                    } else {
                        return FOOTER_BUTTON;
                    }
                }
                // RecyclerView's default type, 0, marks a report row.
                return super.getItemViewType(position);
            }
        }

        /**
         * Hands the report to the user manager with the flag set to true. Each callback returns
         * early if the activity is finishing or the fragment is detached, so no UI is touched
         * after leaving. The report leaves the local list only after success and after the
         * progress overlay has finished hiding; complete does nothing.
         */
        private void deleteReport(final AccidentReport report) {
            userManager.addAccidentReport(report, true, new PelvizoAsyncCallback<Boolean, Exception>() {
                @Override
                public void start() {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }
                    // Covers the screen while the request runs; success and failure both hide it.
                    pelvizoFragmentCallback.showFullPageProgress();
                }

                @Override
                public void complete() {

                }

                @Override
                public void success(Boolean data) {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // List.remove matches by equals, then the full rebind shifts every
                            // later row, including the footer groups, by one position.
                            accidents.remove(report);
                            notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void failure(Exception e) {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // A failed request leaves the list unchanged and shows a connection
                            // error with a single OK button that closes the dialog.
                            AlertDialogUtil.showDefaultDialog(activity, R.string.oops, R.string.no_connection_error,
                                    R.string.okay, 0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                        }
                    });
                }
            });
        }

        /**
         * One holder class serves every row type and looks up every id. Ids absent from the
         * inflated layout leave their fields null, so onBindViewHolder touches only the fields for
         * the row's type.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            CallToActionButton add;
            BrandedIconButton delete;
            TextView date;
            ImageView arrow;
            SectionHeaderV2 footerTitle;
            TextView footerText;
            CallToActionButton footerBtn;

            public ViewHolder(View view) {
                super(view);
                add = (CallToActionButton) view.findViewById(R.id.cell_accident_add_btn);
                delete = (BrandedIconButton) view.findViewById(R.id.cell_accident_edit);
                date = (TextView) view.findViewById(R.id.cell_accident_date);
                arrow = (ImageView) view.findViewById(R.id.cell_accident_arrow);
                footerTitle = (SectionHeaderV2) view.findViewById(R.id.cell_accident_list_footer_section_header);
                footerText = (TextView) view.findViewById(R.id.cell_accident_list_footer_text);
                footerBtn = (CallToActionButton) view.findViewById(R.id.cell_accident_list_footer_button);
            }
        }
    }

    /**
     * Implemented by the host tab; this screen only lists and deletes reports and leaves adding
     * and opening them to the host.
     */
    public interface EditReportCallback {
        void editReportOnAddReport();

        void editReportOnClickReport(AccidentReport report);
    }
}
