/*
 * Lets the user pick a service advisor, a transportation option, a day and a time for a service
 * appointment at the favourite dealer, and writes the picks back to OSSHost. Loading begins with
 * getDealerDepartment. On success it starts three independent fetches: time segments, advisors and
 * transportation options. Each fetch sets its acquired flag and calls finishAllDealerData, which
 * waits for all three flags before building the transport-option map and filling the pickers.
 * After that, list dialogs drive a chain of choices: advisor, then transport option, then day,
 * then time. Each choice narrows currentlySelectedTimeSlots, clears the later fields and saves the
 * partial state through saveToOSSHost.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSAdvisorCollection;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesMerged;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSTimeSegment;
import com.obdaren.fcaclient.data.oss.OSSTimeSegmentCollection;
import com.obdaren.fcaclient.data.oss.OSSTimeSlot;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSTransportationCollection;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.OSSFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Screen state lives in instance fields that outlive onViewCreated, so a view created again on the
 * same instance can reuse data that is already loaded instead of fetching it again.
 */
public class OSSFragmentDate extends OSSFragment {

    /**
     * Slot names holding this substring carry a transportation code after their last colon;
     * populateCurrentTransportOptionsAndSegments reads only those slots.
     */
    public static final String TRANSPORTATION_OPTION_KEY = "transportation-options";
    /**
     * Each formatter is created lazily by its getter, so use the getters rather than the fields.
     * They use the default locale and time zone, and the same patterns must both format and parse,
     * because picked text is parsed back into a Date.
     */
    public SimpleDateFormat dayFormat, timeFormat, fullDateFormat;

    /**
     * Produces the day strings stored in daysAvailable and shown in scheduleSelector: weekday,
     * abbreviated month, two-digit day and four-digit year.
     */
    SimpleDateFormat getDayFormat() {
        if (dayFormat == null) {
            dayFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
        }
        return dayFormat;
    }

    /**
     * Produces the time strings shown in appointmentTimePreference. getSelectedTime relies on them
     * appending cleanly to a day string.
     */
    SimpleDateFormat getTimeFormat() {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("h:mm a");
        }
        return timeFormat;
    }

    /**
     * Parses the day text, a space and the time text joined by getSelectedTime. When parsing,
     * SimpleDateFormat does not require the two-digit hour width for a single-digit hour.
     */
    SimpleDateFormat getFullDateFormat() {
        if (fullDateFormat == null) {
            fullDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a");
        }
        return fullDateFormat;
    }

    /**
     * Taken from OSSHost in onCreate and used only for the address block and phone number. The
     * network calls read the dealer from OSSHost again each time.
     */
    private PelvizoDealer favDealer;

    /**
     * The shared OSS client; onStop cancels its requests made with this fragment's logging tag.
     */
    FCAOSSClient fcaossClient;
    PelvizoApp pelvizoApp;

    /**
     * Each acquired flag pairs with the collection below it. finishAllDealerData proceeds only
     * when all three flags are true, and getDealerDepartment clears all three before a reload.
     */
    boolean allDealerTimeSlotsAcquired;
    /**
     * Time segments for the next thirty days, with days that already hold another of the dealer's
     * appointments removed. It is the base list behind the no-preference choice.
     */
    OSSTimeSegmentCollection allDealerTimeSlots;
    boolean allDealerAdvisorsAcquired;
    OSSAdvisorCollection allDealerAdvisors;
    boolean allDealerTransportOptionsAcquired;
    OSSTransportationCollection allDealerTransportOptions;

    /**
     * Gives the OSS base class a fresh instance of this screen.
     */
    @Override
    protected OSSFragment newInstance() {
        return new OSSFragmentDate();
    }

    /* UI */
    private CustomFontTextView
            addressLineOne,
            addressLineTwo,
            addressLineThree,
            phoneNumber;
    /**
     * These fields act as read-only pickers. Their text is set only from dialog choices and
     * restored state, and some of that text is later parsed back or compared by name.
     */
    private CustomFontEditText
            serviceAdvisor,
            scheduleSelector,
            appointmentPreference,
            appointmentTimePreference;
    /**
     * Shares nextListener with the toolbar Next button. Its enabled state is the only gate for
     * moving to confirmation.
     */
    private CallToActionButton nextButton;

    /**
     * Gets the app, client and dealer singletons once, before any view exists, so the view
     * callbacks can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        fcaossClient = FCAOSSClient.getInstance();
        favDealer = OSSHost.getFavDealer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.oss_fragment_date, container, false);
    }

    /**
     * Holds the links the three follow-up fetches use. It is set only when the department request
     * succeeds.
     */
    OSSDealerDepartment dealerDepartment;
    /**
     * The service selection the loaded data was built for. onViewCreated compares it with the
     * request's current services to decide whether to reload.
     */
    OSSSelectedServicesSorted lastSelectedServices;
    // Currently selected objects
    OSSAdvisor currentlySelectedAdvisor;
    /**
     * Null means no option is picked yet. When the dealer offers exactly one option it is picked
     * automatically.
     */
    OSSTransportation currentlySelectedTransportOption;
    /**
     * Transport options seen in the current segments, in order of first appearance. The preference
     * dialog lists them in this order, so a dialog index maps straight to an element.
     */
    ArrayList<OSSTransportation> currentDealerTransportOptions;
    /**
     * Keyed by transportation code. Each value lists the segments that have a slot with a positive
     * count for that code.
     */
    HashMap<String, ArrayList<OSSTimeSegment>> segmentsByTransportationOption;
    /**
     * The segments the day and time pickers draw from. Depending on the advisor and transport
     * choice, it may be the base list, an advisor's list or a list from
     * segmentsByTransportationOption.
     */
    ArrayList<OSSTimeSegment> currentlySelectedTimeSlots;
    /**
     * Null until a segment is chosen or restored. fillSpinners treats a non-null value as
     * permission to show the day and time and enable Next.
     */
    OSSTimeSegment currentlySelectedApptTime;
    /**
     * Day strings in getDayFormat form. They serve as the day dialog's choices and are matched
     * back to segments by string equality.
     */
    String[] daysAvailable;
    /**
     * The choices of the most recently opened time dialog. scheduleTimeDialogOnTouchListener uses
     * its click index on this array.
     */
    String[] timesFromDays;

    /**
     * Configures the toolbar and views, then either reloads all dealer data or refills the pickers
     * from data already held.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back button and the right-hand Next text are wired here. The right-hand text uses
        // nextListener, so it is gated by nextButton's enabled state, not by its own.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_page_title_date), getString(R.string.navmenu_header_oss), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back_arrow_content_description), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pelvizoFragmentCallback.goBack();
            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.oss_button_next), nextListener);

        nextButton = (CallToActionButton) view.findViewById(R.id.oss_date_next_button);
        nextButton.setOnClickListener(nextListener);
        // Next stays disabled until a time is picked or fillSpinners restores a saved appointment
        // time.
        nextButton.setEnabled(false);

        // top
        ((ImageView)view.findViewById(R.id.oss_date_list_item_image_2)).setVisibility(View.VISIBLE);
        ((ImageView)view.findViewById(R.id.oss_date_list_item_image_1)).setVisibility(View.VISIBLE);
        ((CustomFontTextView)view.findViewById(R.id.oss_date_list_item_text_3)).setVisibility(View.GONE);
        ((CustomFontTextView)view.findViewById(R.id.oss_date_list_item_text_4)).setVisibility(View.GONE);

        /* UI */
        // Dealer info
        // Dealer Image color
        ImageView imageView = (ImageView)view.findViewById(R.id.oss_date_list_item_image);
        imageView.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        imageView.setVisibility(View.VISIBLE);
        ((CustomFontTextView)view.findViewById(R.id.oss_date_act_title)).setTextColor(
                ContextCompat.getColor(getContext(),
                        BrandUtil.getBrandForegroundTextColor(pelvizoApp.getCurrentBrand()))
        );
        addressLineOne = (CustomFontTextView) view.findViewById(R.id.oss_date_dealer_address_1);
        addressLineTwo = (CustomFontTextView) view.findViewById(R.id.oss_date_dealer_address_2);
        addressLineThree = (CustomFontTextView) view.findViewById(R.id.oss_date_dealer_address_3);
        phoneNumber = (CustomFontTextView) view.findViewById(R.id.oss_date_dealer_phone_number);
        // Fill Dealer
        setDealerTVInfo();

        // Appt Info
        serviceAdvisor = (CustomFontEditText) view.findViewById(R.id.oss_date_service_advisor);
        // Saving is turned off on these fields, so Android does not restore their text from saved
        // state; fillSpinners sets their text from the OSSHost values instead.
        serviceAdvisor.setSaveEnabled(false);

        // The day and time fields share one dropdown-arrow drawable to look like spinners. Their
        // click listeners are attached later, in fillSpinners.
        scheduleSelector = (CustomFontEditText) view.findViewById(R.id.oss_date_day_preference);
        Drawable arrow = ContextCompat.getDrawable(getContext(), R.drawable.dropdown_arrow);
        scheduleSelector.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
        scheduleSelector.setSaveEnabled(false);

        appointmentPreference = (CustomFontEditText) view.findViewById(R.id.oss_date_appointment_preference);
        appointmentPreference.setSaveEnabled(false);
        appointmentTimePreference = (CustomFontEditText) view.findViewById(R.id.oss_date_time_preference);
        appointmentTimePreference.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
        appointmentTimePreference.setSaveEnabled(false);

        // get all data if it isn't there
        if (!allDealerAdvisorsAcquired || !allDealerTimeSlotsAcquired || !allDealerTransportOptionsAcquired ||
                lastSelectedServices == null || !lastSelectedServices.equals(OSSHost.getApptRequestObject().getServices())) {
            // Reached when a reload is needed. A non-null cache that differs from the current
            // services means the services changed, so every earlier pick is cleared both locally
            // and in OSSHost before reloading. This prevents stale advisor, date or transport
            // choices from being restored against new data.
            if (lastSelectedServices != null && !lastSelectedServices.equals(OSSHost.getApptRequestObject().getServices())) {
                // services changed, reset the selection
                currentlySelectedAdvisor = null;
                OSSHost.setApptAdvisor(currentlySelectedAdvisor);
                currentlySelectedTimeSlots = null;
                currentlySelectedApptTime = null;
                OSSHost.setApptDate(null);
                currentlySelectedTransportOption = null;
                OSSHost.setApptTransportationOption(currentlySelectedTransportOption);
            }
            // Also runs on first entry, when lastSelectedServices is still null and nothing needs
            // clearing.
            getDealerDepartment();
        } else {
            // Everything is already loaded for these services, so the pickers are refilled from
            // the fields without a network call.
            fillSpinners();
        }
    }

    /**
     * Records the services the data is loaded for, clears the three acquired flags and requests
     * the dealer department. Every later fetch depends on the department's links.
     */
    private void getDealerDepartment() {
        // The request object's services come first. If they are null, OSSHost's separate service
        // list is used.
        lastSelectedServices = OSSHost.getApptRequestObject().getServices();
        if (lastSelectedServices == null) {
            lastSelectedServices = OSSHost.getApptRequestServices();
        }
        // Cleared before the request so finishAllDealerData cannot run on a mix of old and new
        // results.
        allDealerTimeSlotsAcquired = false;
        allDealerAdvisorsAcquired = false;
        allDealerTransportOptionsAcquired = false;

        fcaossClient.getDealerDepartmentForServices(pelvizoApp.getFCAEnvironment(),
                getActivity(), getLoggingTag(),
                OSSHost.getFavDealer().getOSSDealerId(),
                OSSHost.getFavDealer().getOssPilotFlag(),
                new OSSSelectedServicesMerged(lastSelectedServices),
                new FCAAsyncCallback<OSSDealerDepartment, FCAClientException>() {
                    @Override
                    public void start() {
                        // The full-page progress shown here stays up through all three follow-up
                        // fetches. Only finishAllDealerData or a failure path hides it.
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(OSSDealerDepartment result) {
                        dealerDepartment = result;
                        OSSHost.setOssDealerDepartment(result);
                        // The three fetches run side by side, and their callbacks may arrive in
                        // any order. That is why each one reports to finishAllDealerData and no
                        // code chains them.
                        getAllDealerTimeSlots();
                        getAllDealerAdvisors();
                        getAllDealerTransportOptions();
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        // The progress is hidden before the error dialog appears. Its button
                        // repeats the whole department load, flag reset included.
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                OSSHost.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getDealerDepartment();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Stopping the fragment asks the client to cancel the requests for this activity and logging
     * tag, so the fetches started here do not go on after the fragment stops.
     */
    @Override
    public void onStop() {
        fcaossClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    /**
     * Shows the favorite dealer's information.
     */
    private void setDealerTVInfo() {
        addressLineOne.setText(favDealer.getName());
        addressLineTwo.setText(favDealer.getAddress());
        // City, state and the formatted zip code. Two spaces separate the state from the zip.
        addressLineThree.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + Util.formatZipCode(favDealer.getZipCode()));

        // Picks the first non-empty number in this order: main, sales, service, parts, body shop.
        // It is null when all of them are empty.
        final String favDealerPhoneNumber = !TextUtils.isEmpty(favDealer.getPhone()) ? favDealer.getPhone()
                : !TextUtils.isEmpty(favDealer.getSalesPhone()) ? favDealer.getSalesPhone()
                : !TextUtils.isEmpty(favDealer.getServicePhone()) ? favDealer.getServicePhone() :
                !TextUtils.isEmpty(favDealer.getPartsPhone()) ? favDealer.getPartsPhone() :
                !TextUtils.isEmpty(favDealer.getBodyShopPhone()) ? favDealer.getBodyShopPhone() : null;
        phoneNumber.setText(Util.formatPhoneNumber(favDealerPhoneNumber));
        phoneNumber.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        phoneNumber.setOnClickListener(phoneListener);
        // The raw, unformatted number is stored as the tag, and phoneListener dials it from the
        // tag.
        phoneNumber.setTag(favDealerPhoneNumber);
    }

    /**
     * Fetches the dealer's time segments from now to thirty days ahead, using the department's
     * link.
     */
    private void getAllDealerTimeSlots() {
        fcaossClient.getDealerTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(),
                getActivity(), getLoggingTag(),
                OSSHost.getFavDealer().getOSSDealerId(),
                OSSHost.getFavDealer().getOssPilotFlag(),
                dealerDepartment.getTimeSegmentsLink(),
                new Date(), new Date(System.currentTimeMillis() + thirtyDays),
                new FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSTimeSegmentCollection result) {
                        // Days that already hold another appointment are removed first, so the
                        // initial slot list and day list never offer those days.
                        allDealerTimeSlots = filterSegmentsByCurrentAppointments(result);
                        currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();
                        // The flag is set only on success. On failure it stays false, so
                        // finishAllDealerData keeps waiting until a retry succeeds.
                        allDealerTimeSlotsAcquired = true;
                        generateAvailableDays();
                        finishAllDealerData();
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                OSSHost.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The retry repeats only this fetch. The advisor and
                                        // transport results already received are kept.
                                        dialog.dismiss();
                                        getAllDealerTimeSlots();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Returns a new collection holding only the segments whose calendar day has no existing
     * appointment with this dealer, not counting the appointment being edited. Example: if another
     * appointment falls on a given day, every segment on that day is dropped, while segments on
     * other days stay in their original order. A null input, or null segments, gives an empty
     * collection.
     */
    private OSSTimeSegmentCollection filterSegmentsByCurrentAppointments(OSSTimeSegmentCollection allAvail) {
        OSSTimeSegmentCollection out = new OSSTimeSegmentCollection();
        ArrayList<OSSTimeSegment> availableSegments = new ArrayList<>();
        // Day keys in month-day-year form, so times of day are ignored. Existing appointments and
        // segments are compared only by calendar date in the default time zone.
        SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd-yyyy");
        ArrayList<String> formattedDatesOfCurrentAppointments = new ArrayList<>();
        // The dealer's existing appointments. A null list blocks no days.
        ArrayList<OSSApptInfo> apptInfo = OSSHost.getFavDealer().getApptInfo();
        if (apptInfo != null) {
            for (OSSApptInfo info : apptInfo) {
                // skip this one if we're editing
                String[] linkParts = info.getAppointmentLink().getHref().split("/");
                // The appointment ID is the last path segment of the link's href; for example, an
                // href ending in /abc gives abc.
                String appointmentID = linkParts[linkParts.length - 1];
                // The appointment being edited is skipped, so its own day stays bookable.
                if (!appointmentID.equals(OSSHost.getAppointmentId())) {
                    formattedDatesOfCurrentAppointments.add(dayFormat.format(info.getScheduledTime()));
                }
            }
        }
        // go through days available
        if (allAvail != null && allAvail.getAllAvailableSegments() != null) {
            for (OSSTimeSegment timeSegment : allAvail.getAllAvailableSegments()) {
                // if not there add it
                if (!formattedDatesOfCurrentAppointments.contains(dayFormat.format(timeSegment.getTime()))) {
                    // The order of the input is kept, which getUniqueDays and
                    // insertEditDateIntoTimeSlots depend on.
                    availableSegments.add(timeSegment);
                }
            }
        }
        out.setSegments(availableSegments);
        return out;
    }

    /**
     * Generates the selectable days for scheduling, based on real time segments
     * provided by OSS API.
     */
    private void generateAvailableDays() {
        // Builds daysAvailable from the times in currentlySelectedTimeSlots.
        Date[] allApptDates = new Date[0];
        if (currentlySelectedTimeSlots != null) {
            allApptDates = new Date[currentlySelectedTimeSlots.size()];
            for (int i = 0; i < allApptDates.length; ++i) {
                allApptDates[i] = currentlySelectedTimeSlots.get(i).getTime();
            }
        }
        // With no slots, daysAvailable is left unchanged and keeps whatever it held before.
        if (allApptDates.length > 0) {
            daysAvailable = getUniqueDays(allApptDates);
        }
    }

    /**
     * Loads the dealer's advisors through the department's advisor link.
     */
    private void getAllDealerAdvisors() {
        // look up all dealer advisors
        fcaossClient.getDealerAdvisorsFromOSSLink(pelvizoApp.getFCAEnvironment(),
                getActivity(), getLoggingTag(),
                OSSHost.getFavDealer().getOSSDealerId(),
                OSSHost.getFavDealer().getOssPilotFlag(),
                dealerDepartment.getAdvisorsLink(),
                new FCAAsyncCallback<OSSAdvisorCollection, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSAdvisorCollection result) {
                        // On failure allDealerAdvisors stays null. fillSpinners skips the advisor
                        // restore in that case, and the advisor dialog then offers only the
                        // no-preference entry.
                        allDealerAdvisors = result;
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        // Failure only informs the user; no retry is offered. Loading continues
                        // because complete() still marks this part as done.
                        AlertDialogUtil.showDefaultDialog(getActivity(),
                                R.string.oss_advisor_fetch_failed_header,
                                R.string.oss_advisor_fetch_failed_message,
                                R.string.ok,
                                R.string.oss_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
                    }

                    @Override
                    public void complete() {
                        // The flag is set in complete(), not in success(), so this fetch is
                        // counted as finished whatever its result.
                        allDealerAdvisorsAcquired = true;
                        finishAllDealerData();
                    }
                });
    }

    /**
     * Loads the dealer's transportation options through the department's link.
     */
    private void getAllDealerTransportOptions() {
        // look up all transport options
        fcaossClient.getDealerTransportationOptionsFromOSSLink(pelvizoApp.getFCAEnvironment(),
                getActivity(), getLoggingTag(),
                OSSHost.getFavDealer().getOSSDealerId(),
                OSSHost.getFavDealer().getOssPilotFlag(),
                dealerDepartment.getTransportationOptionsLink(),
                new FCAAsyncCallback<OSSTransportationCollection, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSTransportationCollection result) {
                        // If this stays null, transportationFromCode matches nothing and the
                        // transport list built from the segments ends up empty.
                        allDealerTransportOptions = result;
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        AlertDialogUtil.showDefaultDialog(getActivity(),
                                R.string.oss_transport_options_fetch_failed_header,
                                R.string.oss_transport_options_fetch_failed_message,
                                R.string.ok,
                                R.string.oss_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
                    }

                    @Override
                    public void complete() {
                        // As with advisors, the flag is set in complete(), so finishAllDealerData
                        // does not wait on a successful result.
                        allDealerTransportOptionsAcquired = true;
                        finishAllDealerData();
                    }
                });
    }

    /**
     * Linear search by code. Returns null for a code the dealer does not list, or when
     * allDealerTransportOptions is not loaded.
     */
    private OSSTransportation transportationFromCode(String code) {
        if (allDealerTransportOptions == null) {
            return null;
        }
        for (OSSTransportation transportation : allDealerTransportOptions.getOptions()) {
            if (transportation.getCode().equals(code)) {
                return transportation;
            }
        }
        return null;
    }

    /**
     * Rebuilds currentDealerTransportOptions and segmentsByTransportationOption from scratch for
     * the given segments, replacing earlier contents. A segment is filed under every code that has
     * a slot with a positive count on it, and codes the dealer does not list are ignored.
     */
    private void populateCurrentTransportOptionsAndSegments(ArrayList<OSSTimeSegment> segments) {
        currentDealerTransportOptions = new ArrayList<>();
        segmentsByTransportationOption = new HashMap<>();

        for (OSSTimeSegment segment : segments) {
            for (OSSTimeSlot slot : segment.getSlots()) {
                // Slots with a zero or negative count are skipped. A transport option therefore
                // appears only if at least one segment has capacity for it.
                if (slot.getName().contains(TRANSPORTATION_OPTION_KEY) && slot.getCount() > 0) {
                    // The code is the text after the last colon. For a name such as key:X the code
                    // is X, and a name with no colon gives the whole name.
                    String[] parse = slot.getName().split(":");
                    String code = parse[parse.length - 1];
                    OSSTransportation transport = transportationFromCode(code);
                    if (transport != null) {
                        if (!currentDealerTransportOptions.contains(transport)) {
                            currentDealerTransportOptions.add(transport);
                        }
                        // Populate by identifier
                        if (segmentsByTransportationOption.containsKey(code)) {
                            segmentsByTransportationOption.get(code).add(segment);
                        } else {
                            ArrayList<OSSTimeSegment> segmentList = new ArrayList<>();
                            segmentList.add(segment);
                            segmentsByTransportationOption.put(code, segmentList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after each of the three fetches. It does nothing until all three acquired flags are
     * true.
     */
    private void finishAllDealerData() {
        if (allDealerAdvisorsAcquired && allDealerTimeSlotsAcquired &&
                allDealerTransportOptionsAcquired) {
            // The progress is hidden first. The transport map and pickers are then built from the
            // unrestricted dealer segments.
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    populateCurrentTransportOptionsAndSegments(allDealerTimeSlots.getAllAvailableSegments());
                    fillSpinners();
                }
            });
        }
    }

    /**
     * Attaches the picker listeners, restores saved choices from OSSHost against the loaded data
     * and sets which fields are enabled. The restore steps run in this order: advisor, transport,
     * date, single-option auto-select, then the advisor's slots, the transport's slots and the
     * display text.
     */
    private void fillSpinners() {
        appointmentTimePreference.setOnClickListener(scheduleTimeListener);
        appointmentPreference.setOnClickListener(appointmentPrefListener);
        scheduleSelector.setOnClickListener(scheduleListener);
        serviceAdvisor.setOnClickListener(serviceAdvisorListener);

        // Day and time start disabled. They are re-enabled only when a transport option or saved
        // time is restored below.
        scheduleSelector.setEnabled(false);
        appointmentTimePreference.setEnabled(false);

        // PreFills
        // Initialize any cached values
        if (OSSHost.getApptAdvisor() != null && allDealerAdvisors != null) {
            // The saved advisor is matched by ID against the loaded list, so the local selection
            // is the instance from the current data.
            for (OSSAdvisor advisor : allDealerAdvisors.getServiceAdvisors()) {
                if (advisor.getId() == OSSHost.getApptAdvisor().getId()) {
                    currentlySelectedAdvisor = advisor;
                    break;
                }
            }
        }
        // The saved transport option is matched by code among the options present in the current
        // segments. An option no longer offered is not restored.
        if (OSSHost.getApptTransportationoption() != null) {
            for (OSSTransportation transport : currentDealerTransportOptions) {
                if (transport.getCode().equals(OSSHost.getApptTransportationoption().getCode())) {
                    currentlySelectedTransportOption = transport;
                    scheduleSelector.setEnabled(true);
                    break;
                }
            }
        }
        // Find the saved appointment time
        Date date = OSSHost.getApptDate();
        // A saved appointment time must match a segment's time to the millisecond to be restored.
        if (date != null) {
            currentlySelectedApptTime = null;
            for (OSSTimeSegment segment : allDealerTimeSlots.getAllAvailableSegments()) {
                if (segment.getTime().getTime() == date.getTime()) {
                    currentlySelectedApptTime = segment;
                    appointmentTimePreference.setEnabled(true);
                    break;
                }
            }
            // A segment that is not offered any more still gets a placeholder, so the saved day
            // and time keep showing and Next stays usable.
            if (currentlySelectedApptTime == null) {
                // Keep the saved time even if it is no longer offered
                OSSTimeSegment unavailableSeg = new OSSTimeSegment();
                unavailableSeg.setTime(date);
                unavailableSeg.setAvailable(true);
                currentlySelectedApptTime = unavailableSeg;
            }
        }

        // automatically just select it if there's only one option
        if (currentDealerTransportOptions.size() == 1) {
            // Overrides any restored option when only one exists. The option is set here but shown
            // only by the transport block further down.
            currentlySelectedTransportOption = currentDealerTransportOptions.get(0);
        }

        // The advisor block runs before the transport block. When both are set, the transport
        // block replaces currentlySelectedTimeSlots with that option's segments from
        // segmentsByTransportationOption.
        if (currentlySelectedAdvisor != null) {
            serviceAdvisor.setText(currentlySelectedAdvisor.getName());
            // When the advisor's own slots are already in hand, only the days are regenerated and
            // no advisor fetch is made.
            if (currentlySelectedTimeSlots != null
                    && currentlySelectedTimeSlots != allDealerTimeSlots.getAllAvailableSegments()) {
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                getSelectedAdvisorTimeSlots();
            }
        } else {
            serviceAdvisor.setText(getString(R.string.oss_no_preference));
        }
        // Narrows the slots to the chosen option's segments and rebuilds daysAvailable from them.
        // The get returns null for a code with no segments, in which case daysAvailable keeps its
        // earlier contents.
        if (currentlySelectedTransportOption != null) {
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
            generateAvailableDays();
            scheduleSelector.setEnabled(true);
        }
        // With a time restored, the day and time are shown and Next is enabled, so the user can
        // continue without picking again.
        if (currentlySelectedApptTime != null) {
            // day and time
            scheduleSelector.setText(getMainDateOfAppointment(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setText(getTimeFormat().format(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setEnabled(true);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Fetches the chosen advisor's segments for the next thirty days. On success it filters out
     * booked days, rebuilds the transport map from the advisor's segments and regenerates the day
     * list. A null result or a failure reverts the display to no preference.
     */
    private void getSelectedAdvisorTimeSlots() {
        // load the selected advisor's time segments
        fcaossClient.getAdvisorTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(),
                getActivity(), getLoggingTag(), OSSHost.getFavDealer().getOSSDealerId(),
                OSSHost.getFavDealer().getOssPilotFlag(),
                currentlySelectedAdvisor.getTimeSegmentsLink(),
                new Date(), new Date(System.currentTimeMillis() + thirtyDays),
                new FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(final OSSTimeSegmentCollection result) {
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                // A null result shows the error and no-preference text, but it
                                // leaves currentlySelectedAdvisor and currentlySelectedTimeSlots
                                // as they were.
                                if (result == null) {
                                    // no time segments returned
                                    showAdvisorTimeSlotsErrorMessage();
                                    serviceAdvisor.setText(getString(R.string.oss_no_preference));
                                } else {
                                    // The advisor's segments go through the same booked-day filter
                                    // as the dealer's list.
                                    currentlySelectedTimeSlots = filterSegmentsByCurrentAppointments(result).getAllAvailableSegments();
                                    if (currentlySelectedTimeSlots != null && !currentlySelectedTimeSlots.isEmpty()) {
                                        // The first remaining segment is picked in advance as the
                                        // appointment time. Day and time still have to be chosen
                                        // in the dialogs before Next is enabled.
                                        currentlySelectedApptTime = currentlySelectedTimeSlots.get(0);
                                    }
                                    // The transport options are recomputed from the advisor's
                                    // segments, so only options this advisor can serve are
                                    // offered.
                                    populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                                    setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
                                    // As in fillSpinners, a single remaining option is picked
                                    // automatically and its segments drive the day list. Day
                                    // selection is then enabled straight away.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // select the transport option if it is the only one
                                            if (currentDealerTransportOptions.size() == 1) {
                                                currentlySelectedTransportOption = currentDealerTransportOptions.get(0);
                                                appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
                                                currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
                                                generateAvailableDays();
                                                scheduleSelector.setEnabled(true);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        // The advisor is dropped both locally and in OSSHost, so a later
                        // fillSpinners will not try to restore it.
                        currentlySelectedTimeSlots = null;
                        currentlySelectedAdvisor = null;
                        OSSHost.setApptAdvisor(currentlySelectedAdvisor);
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                showAdvisorTimeSlotsErrorMessage();
                                serviceAdvisor.setText(getString(R.string.oss_no_preference));
                            }
                        });
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * One shared dialog for advisor slot problems. Its only action is to dismiss.
     */
    private void showAdvisorTimeSlotsErrorMessage() {
        AlertDialogUtil.showDefaultDialog(getActivity(),
                R.string.oss_advisor_time_slots_fetch_failed_header,
                R.string.oss_advisor_time_slots_fetch_failed_message,
                R.string.ok,
                R.string.oss_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    /**
     * An empty or null slot list shows the advisor error and the no-preference text. Otherwise the
     * day list is rebuilt from currentlySelectedTimeSlots, not from the argument.
     */
    private void setUpAdvisorTimeSlots(ArrayList<OSSTimeSegment> timeSlots) {
        if (timeSlots == null || timeSlots.isEmpty()) {
            showAdvisorTimeSlotsErrorMessage();
            serviceAdvisor.setText(getString(R.string.oss_no_preference));
        } else {
            generateAvailableDays();
        }
    }

    /**
     * Writes the current advisor, transport option and parsed date to OSSHost. It runs after every
     * picker choice, so OSSHost holds partial progress. The date is null whenever the day or time
     * text is empty or does not parse.
     */
    private void saveToOSSHost() {
        OSSHost.setApptAdvisor(currentlySelectedAdvisor);
        OSSHost.setApptTransportationOption(currentlySelectedTransportOption);
        // Built from the displayed day and time text, not from currentlySelectedApptTime.
        Date time = getSelectedTime();
        OSSHost.setApptDate(time);
    }

    /**
     * @param array of dates to find the unique days for
     * @return array of strings formatted to insert into scheduleSelector
     */
    private String[] getUniqueDays(Date[] array) {
        // Keeps the first date of each run of dates on the same calendar day, formatted with
        // getDayFormat. The input must be grouped by day. Example: times at 9:00 and 10:00 on day
        // A, then 9:00 on day B, give two strings, A and B. A, B, A in that order would give
        // three. Null or empty input gives an empty array.
        List<String> outList = new ArrayList<>();
        Calendar prevCal = GregorianCalendar.getInstance();
        if (array != null && array.length > 0) {
            prevCal.setTime(array[0]);
            outList.add(getMainDateOfAppointment(array[0]));
            Date prevDate = array[0];
            Calendar first = Calendar.getInstance();
            Calendar second = Calendar.getInstance();
            // Each date is compared with the last date kept, not with its direct neighbour. A run
            // only ends on a date that falls on a different year or day of year.
            for (int i = 1; i < array.length; ++i) {
                first.setTime(prevDate);
                second.setTime(array[i]);
                boolean sameDay = first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
                        first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
                if (!sameDay) {
                    outList.add(getMainDateOfAppointment(array[i]));
                    prevDate = array[i];
                }
            }
        }
        return outList.toArray(new String[outList.size()]);
    }

    /**
     * Formats a date for daysAvailable and scheduleSelector. Day matching in
     * scheduleDayDialogOnTouchListener depends on this exact string.
     */
    private String getMainDateOfAppointment (Date date) {
        return getDayFormat().format(date);
    }

    /**
     * Returns the formatted times in currentlySelectedTimeSlots that fall on the given day string.
     * It returns null if the day text does not parse, for example when it is empty, and an empty
     * array when no slots are loaded.
     */
    private String[] getTimesByDay(String day) {
        Date find;
        try {
            find = getDayFormat().parse(day);
        } catch (ParseException e) {
            return null;
        }
        List<String> outList = new ArrayList<>();
        Calendar findCal = GregorianCalendar.getInstance();
        findCal.setTime(find);
        Calendar fillCal = GregorianCalendar.getInstance();
        // This check comes after the parse, so unparseable text returns null even when no slots
        // are loaded.
        if (currentlySelectedTimeSlots == null) {
            return new String[0];
        }
        // if editing and you have a time on that day, +1 slot for that day
        insertEditDateIntoTimeSlots();
        // The original edit time may have just been added to the list, so it can appear among the
        // times offered.
        ArrayList<OSSTimeSegment> timeSlots = currentlySelectedTimeSlots;
        for (int i = 0; i < timeSlots.size(); ++i) {
            fillCal.setTime(timeSlots.get(i).getTime());
            // Slots are matched by month and day of month only, in the default time zone.
            if (findCal.get(Calendar.MONTH) == fillCal.get(Calendar.MONTH) &&
                    findCal.get(Calendar.DAY_OF_MONTH) == fillCal.get(Calendar.DAY_OF_MONTH)) {
                outList.add(getTimeFormat().format(currentlySelectedTimeSlots.get(i).getTime()));
            }
        }
        return outList.toArray(new String[outList.size()]);
    }

    // if editing and you have a time on that day, and it's not listed, +1 slot for it
    private void insertEditDateIntoTimeSlots() {
        // Runs only when the displayed advisor name and transport description match the originals
        // of the appointment being edited. Otherwise the original time does not belong in the
        // current list.
        if ((OSSHost.getOriginalAdvisor() != null) && (OSSHost.getOriginalTransportationOption() != null) &&
                serviceAdvisor.getText().toString().equals(OSSHost.getOriginalAdvisor().getName()) &&
                appointmentPreference.getText().toString().equals(OSSHost.getOriginalTransportationOption().getDescription())) {
            Date originalDate = OSSHost.getOriginalApptDate();
            if (originalDate != null) {
                boolean containsDate = false;
                // Defaults to appending after the last slot, for when the original time is later
                // than every slot.
                int positionIndex = currentlySelectedTimeSlots.size();
                // Walks the list in order, expecting ascending times. It stops at an equal time,
                // meaning nothing to add, or at the first later time, which becomes the insert
                // position. Example: slots at 9:00, 10:00 and 11:00 with an original at 10:30 give
                // index 2, so 10:30 goes between 10:00 and 11:00.
                for (int i = 0; i < currentlySelectedTimeSlots.size(); i ++) {
                    Date availableDate = currentlySelectedTimeSlots.get(i).getTime();
                    if (originalDate.compareTo(availableDate) == 0) {
                        containsDate = true;
                        break;
                    }
                    if (originalDate.compareTo(availableDate) < 0) {
                        positionIndex = i;
                        break;
                    }
                }

                // The list is changed in place. A second call finds the inserted time through
                // containsDate, so repeated time dialogs do not add it twice.
                if (!containsDate) {
                    OSSTimeSegment option = new OSSTimeSegment();
                    option.setTime(originalDate);
                    option.setAvailable(true);
                    currentlySelectedTimeSlots.add(positionIndex, option);
                    currentlySelectedTimeSlots.size();
                }
            }
        }
    }

    private Date getSelectedTime() {
        // Joins the day and time text with one space, the shape getFullDateFormat parses. A
        // ParseException falls through to the null return.
        String selectedDate = scheduleSelector.getText() + " " + appointmentTimePreference.getText();
        try {
            return getFullDateFormat().parse(selectedDate);
        } catch (ParseException e) {
        }
        return null;
    }

    // Listeners
    private OnClickListener nextListener = new OnClickListener() {
        // Both the button and the toolbar text call this. The enabled check keeps the toolbar text
        // from moving on before a time is picked.
        @Override
        public void onClick(View v) {
            if (nextButton.isEnabled()) {
                saveToOSSHost();
                OSSHost.showConfirmationFragment();
            }
        }
    };

    // Listener for the phone #
    private OnClickListener phoneListener = new OnClickListener() {
        // Dials the raw number stored in the view's tag by setDealerTVInfo and shows it in the
        // dialog message.
        @Override
        public void onClick(View v) {
            Util.makePhoneCallIntent((String) v.getTag(), getActivity(),
                    String.format(getString(R.string.dialog_phone_call_message), v.getTag()), null);
        }
    };

    /**
     * Index 0 is always the no-preference entry, followed by the advisors in list order. For
     * example, three advisors give four choices, and choice i maps to advisor i minus 1.
     */
    private OnClickListener serviceAdvisorListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] choices = new String[(allDealerAdvisors != null ? allDealerAdvisors.getServiceAdvisors().size() : 0) + 1];
            choices[0] = getString(R.string.oss_no_preference);
            for (int i = 0; i < choices.length - 1; ++i) {
                choices[i + 1] = allDealerAdvisors.getServiceAdvisors().get(i).getName();
            }
            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.oss_advisor_dialog_header, choices, R.string.oss_cancel,
                    advisorDialogOnTouchListener, cancelListener);
        }
    };

    /**
     * The first factor is cast to long before multiplying. The product, 2,592,000,000
     * milliseconds, is larger than the int maximum of 2,147,483,647.
     */
    static final long thirtyDays = (long) 30 * 24 * 60 * 60 * 1000;

    /**
     * Shows daysAvailable as the day choices. The field stays disabled until a transport option is
     * set or restored.
     */
    private OnClickListener scheduleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.oss_schedule_selection_dialog_header, daysAvailable, R.string.oss_cancel,
                    scheduleDayDialogOnTouchListener, cancelListener);
        }
    };

    private OnClickListener scheduleTimeListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The choice list is rebuilt from the day text each time the dialog opens and kept in
            // timesFromDays, so the click handler indexes the same array that was shown.
            timesFromDays = getTimesByDay(scheduleSelector.getText().toString());
            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.oss_schedule_AM_dialog_header, timesFromDays, R.string.oss_cancel,
                    scheduleTimeDialogOnTouchListener, cancelListener);
        }
    };

    private OnClickListener appointmentPrefListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Lists options in currentDealerTransportOptions order, so
            // preferenceDialogOnTouchListener can index that list directly.
            String[] choices = new String[(currentDealerTransportOptions.size())];
            for (int i = 0; i < choices.length; i++) {
                choices[i] = currentDealerTransportOptions.get(i).getDescription();
            }
            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.oss_preferences_dialog_header, choices, R.string.oss_cancel,
                    preferenceDialogOnTouchListener, cancelListener);
        }
    };

    /**
     * The last list dialog opened by any picker. The shared cancelListener dismisses whichever one
     * this holds.
     */
    private AlertDialog alertDialog;
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int whichButton) {
            alertDialog.dismiss();
        }
    };

    /**
     * Resets the slots to the dealer's full list for no preference, or fetches the picked
     * advisor's slots. It then clears the day and time and disables Next, because the earlier
     * picks may not exist in the new slot set.
     */
    private DialogInterface.OnClickListener advisorDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int whichButton) {
            // Choice 0 is the no-preference entry. The transport map is rebuilt from the full
            // dealer list so every option comes back.
            if (whichButton == 0) {
                currentlySelectedAdvisor = null;
                currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();
                serviceAdvisor.setText(getString(R.string.oss_no_preference));
                populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                // Choice indexes are shifted by one because of the no-preference entry at 0.
                currentlySelectedAdvisor = allDealerAdvisors.getServiceAdvisors().get(whichButton - 1);
                serviceAdvisor.setText(currentlySelectedAdvisor.getName());
                getSelectedAdvisorTimeSlots();
            }
            // With a single transport option, its text and the enabled day field are kept. With
            // several, the user must choose again.
            if (currentDealerTransportOptions.size() > 1) {
                appointmentPreference.setText("");
                scheduleSelector.setEnabled(false);
            }
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");
            appointmentTimePreference.setEnabled(false);
            nextButton.setEnabled(false);
            // Runs while the day and time are empty, so OSSHost receives a null date along with
            // the new advisor.
            saveToOSSHost();
        }
    };

    private DialogInterface.OnClickListener scheduleDayDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int whichButton) {
            // The bounds check guards against an index outside the daysAvailable that was shown.
            if (whichButton < daysAvailable.length && whichButton >= 0) {
                currentlySelectedApptTime = null;
                // The first segment whose formatted day equals the chosen string becomes the
                // provisional appointment time.
                if (currentlySelectedTimeSlots != null) {
                    for (OSSTimeSegment segment : currentlySelectedTimeSlots) {
                        if (getMainDateOfAppointment(segment.getTime()).equals(daysAvailable[whichButton])) {
                            currentlySelectedApptTime = segment;
                            break;
                        }
                    }
                }
                // Picking a new day clears the time and disables Next until a time is chosen from
                // getTimesByDay.
                scheduleSelector.setText(daysAvailable[whichButton]);
                nextButton.setEnabled(false);
                appointmentTimePreference.setEnabled(true);
                appointmentTimePreference.setText("");
                saveToOSSHost();
            }
        }
    };

    private DialogInterface.OnClickListener scheduleTimeDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int whichButton) {
            // Picking a time is the only dialog choice that enables Next. Saving then stores a
            // complete date parsed from the day and time text.
            if (whichButton < timesFromDays.length && whichButton >= 0) {
                appointmentTimePreference.setText(timesFromDays[whichButton]);
                nextButton.setEnabled(true);
                saveToOSSHost();
            }
        }
    };

    private DialogInterface.OnClickListener preferenceDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int whichButton) {
            // The index maps straight to currentDealerTransportOptions, the list the dialog was
            // built from.
            currentlySelectedTransportOption = currentDealerTransportOptions.get(whichButton);
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            nextButton.setEnabled(false);
            appointmentTimePreference.setEnabled(false);
            scheduleSelector.setEnabled(true);
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");
            // The slots are limited to this option's segments and the day list is rebuilt from
            // them. The day and time were cleared above, so the user picks both again.
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
            generateAvailableDays();
            saveToOSSHost();
        }
    };
}
