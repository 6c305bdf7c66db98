/*
 * Drives the online service scheduling flow inside one activity. Each step is a fragment pushed
 * onto an ArrayDeque whose head is the visible page. The appointment being built lives in this
 * activity's fields and in an OSSBookApptRequest, and most setters update both together. A flow
 * starts with scheduleOSS or openVehicleContactInfoForEditAppointment, and each of them first
 * clears the previous appointment. The step fragments then call back through the host interfaces
 * to move forward, store choices and read them again. Vehicle lookups go through FCAOSSClient with
 * a callback that shows full-page progress, and going back pops the head, reattaches the page
 * below it and finishes the activity once the deque is empty.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSBookApptRequest;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSLink;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.GoBackType;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.SelectDealerNPickUpDropOffListener;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleFragmentWhereToFindVin;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Activity base of the online service scheduling flow (YourDealerActivity). It keeps its own
 * stack of {@link PelvizoFragment}s like the other drawer activity managers, holds the
 * appointment being built for the Oss*New steps (dealer, vehicle, contact info, services, date
 * and time, confirmation) and moves between them. Subclasses must implement {@link Listener}.
 */
public abstract class OssManager extends ToolbarFragmentActivity implements OSSHostInterface,
        OssSelectVehicleFragmentNew.Callback,
        OssSelectVehicleYMMFragmentNew.Callback,
        OssTransDriveEngineFragmentNew.Callback,
        SelectDealerNPickUpDropOffListener {

    /**
     * Supplied by the concrete activity, which the constructor casts itself to.
     * getFragmentContainer is the view id every step is added to, and goBack never pops the
     * fragment carrying getHomeFragmentTag.
     */
    public interface Listener {
        int getFragmentContainer();
        String getHomeFragmentTag();
    }

    /**
     * Each step is pushed with one of these tags. removeFragmentToSpecificFragment matches
     * fragments by these strings, so a step's tag must stay the same wherever that step is pushed.
     */
    public static final String TAG_FRAGMENT_SELECT_VEHICLE = "oss_fragment_select_vehicle";
    public static final String TAG_FRAGMENT_SELECT_VEHICLE_YMM = "tag_fragment_select_vehicle_ymm";
    public static final String TAG_FRAGMENT_TRANS_DRIVE_ENGINE = "tag_fragment_trans_drive_engine";
    public static final String TAG_FRAGMENT_VEHICLE_CONTACT_INFO = "tag_fragment_vehicle_contact_info";
    public static final String TAG_FRAGMENT_SERVICE_REPAIR = "tag_fragment_service_repair";
    public static final String TAG_FRAGMENT_DATE_TIME = "tag_fragment_date_time";
    public static final String TAG_FRAGMENT_BOOK_APPT = "tag_fragment_book_appt";
    public static final String TAG_FRAGMENT_NON_VALID_ACCOUNT = "tag_fragment_non_valid_account";
    public static final String TAG_FRAGMENT_NON_VALID_ACCOUNT_VERIFY = "tag_fragment_non_valid_account_verify";
    public static final String TAG_FRAGMENT_NON_VALID_VIN = "tag_fragment_non_valid_vin";
    public static final String TAG_FRAGMENT_FIND_VIN = "tag_fragment_find_vin";
    public static final String TAG_FRAGMENT_SEARCH_DEALER = "tag_fragment_search_dealer";

    /**
     * Taken in onCreate, so page changes only work once the activity has been created.
     */
    protected FragmentManager fragmentManager;
    /** Back stack with the visible fragment at the head. */
    protected ArrayDeque<PelvizoFragment> fragments;
    /**
     * The same object as this activity, cast in the constructor.
     */
    protected Listener listener;
    protected PelvizoApp pelvizoApp;

    // The appointment being built.
    private PelvizoDealer favDealer;
    /**
     * Set only by onOpenSelectVehicleFragment, when the chosen dealer's code differs from the
     * preferred dealer's or there is no preferred dealer. resetAppointment does not clear it.
     */
    private PelvizoDealer nearestDealer;
    /**
     * The request sent for booking. The appt setters below write into it alongside their own
     * fields, and resetAppointment replaces it with a new object.
     */
    private OSSBookApptRequest apptRequest;
    /**
     * Non-null only while an existing appointment is being changed; isEditingAppointment reads it.
     */
    private String appointmentId;
    private OSSSelectedServicesSorted apptRequestServices;
    private OSSServicesPriceSummary apptRequestedServicesSummary;
    private OSSDealerDepartment ossDealerDepartment;
    private OSSAdvisor apptAdvisor;
    /**
     * The original values are those the appointment had when it was opened for a change. They are
     * stored next to the newly chosen values so that the request carries both.
     */
    private OSSAdvisor originalAdvisor;
    private Date apptDate;
    private Date originalApptDate;
    private OSSTransportation apptTransportation;
    private OSSTransportation originalTransportation;
    private String apptCustomerConcernsComment;
    private OSSCustomer ossCurrentUser;
    private OSSCustomerPreview ossCurrentUserPreview;
    private OSSVehicle ossCurrentVehicle;
    /**
     * The garage vehicle the user picked. When it is null, getUserSelectedVehicle falls back to
     * the user's current vehicle.
     */
    private VehicleManagerInterface userSelectedVehicle;

    // Vehicle entered by year, make and model.
    private int ymmBrand;
    /**
     * Kept as text but parsed with Integer.parseInt before the model lookup, so by then it must
     * hold digits only.
     */
    private String ymmYear;
    private String ymmManufacturer;
    private String ymmModel;
    private int manufacturerId;
    /**
     * resetAppointment clears these two flags. The year, make and model values and the
     * transmission, engine and drive train values survive a reset.
     */
    private boolean selectedVehicleYMMDetailSet;
    private boolean editTransmissionEngineDriveTrain;
    private String transmission;
    private String engine;
    private String driveTrain;

    /**
     * The cast makes any subclass that does not implement Listener fail at construction with a
     * ClassCastException carrying the original message. Calling resetAppointment here means
     * apptRequest and ossCurrentUser are non-null even before a flow begins.
     */
    public OssManager() {
        try {
            listener = (Listener) this;
        } catch (ClassCastException e) {
            throw new ClassCastException(e.getMessage());
        }
        this.fragments = new ArrayDeque<>();
        this.pelvizoApp = PelvizoApp.getInstance();
        resetAppointment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
    }

    //------------------------------------
    // Navigation
    //------------------------------------

    @Override
    public void goBack() {
        // Only callers that pass true to goBack allow state loss; this overload commits normally.
        goBack(false);
    }

    /**
     * Pops the visible fragment unless it is the home fragment; popping the last one closes the
     * activity.
     * @return True if the top fragment was popped, otherwise false.
     */
    public boolean goBack(boolean allowStateLoss) {
        // If the stack is empty or the home fragment is on top, this returns false and leaves the
        // caller to decide what back does.
        PelvizoFragment currentFragment = fragments.peekFirst();
        if (currentFragment == null || listener.getHomeFragmentTag().equals(currentFragment.getTag())) {
            return false;
        }
        return popTopFragment(allowStateLoss);
    }

    /**
     * Like {@link #goBack(boolean)}, but lets the visible fragment veto the pop first.
     */
    public boolean goBackHardware(boolean allowStateLoss) {
        PelvizoFragment currentFragment = fragments.peekFirst();
        // If the visible fragment vetoes a BACK pop, this returns true, so the press counts as
        // handled and nothing is popped.
        if (currentFragment != null && currentFragment.preventFragmentPop(GoBackType.BACK)) {
            return true;
        }
        return goBack(allowStateLoss);
    }

    private boolean popTopFragment(boolean allowStateLoss) {
        FragmentTransaction transaction = beginPageTransaction();
        // A stopped activity gives no transaction. Returning before removeFirst keeps the deque
        // matched with what is on screen.
        if (transaction == null) {
            return false;
        }
        // One transaction removes the head from both the deque and the fragment manager. Attaching
        // the new head brings back the page that goForwardToPage detached. When only one fragment
        // was left, the deque is now empty and the activity finishes instead.
        transaction.remove(fragments.removeFirst());
        if (fragments.peekFirst() != null) {
            transaction.attach(fragments.peekFirst());
        } else {
            finish();
        }
        commit(transaction, allowStateLoss);
        // The revealed page is marked current only after the commit. When the deque is empty, no
        // page is marked.
        if (fragments.peekFirst() != null) {
            fragments.peekFirst().setIsCurrentFragment(true);
        }
        return true;
    }

    /**
     * Navigates forward to the fragment; the previous one is detached and kept on the stack.
     */
    protected final void goForwardToPage(final PelvizoFragment fragment, final String fragmentTag, boolean allowStateLoss) {
        FragmentTransaction transaction = beginPageTransaction();
        // When the activity is stopped, the page is not pushed and the new fragment is dropped.
        if (transaction == null) {
            return;
        }
        // The previous page is detached rather than removed, so its instance stays on the deque
        // for popTopFragment to reattach. It is marked not current before the new page is marked
        // current.
        if (fragments.peekFirst() != null) {
            transaction.detach(fragments.peekFirst());
            fragments.peekFirst().setIsCurrentFragment(false);
        }
        transaction.add(listener.getFragmentContainer(), fragment, fragmentTag);
        commit(transaction, allowStateLoss);
        fragment.setIsCurrentFragment(true);
        // The new page becomes the head only after the commit, so peekFirst still names the
        // detached page while the transaction is being built.
        fragments.addFirst(fragment);
    }

    /**
     * Hides the keyboard and starts an animated page change; null once the activity is stopped.
     */
    private FragmentTransaction beginPageTransaction() {
        // The keyboard is hidden even when the activity is stopped and no transaction follows.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(this);
        if (isStopped()) {
            return null;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Every push and pop that goes through here uses the same enter and exit animations.
        // removeFragmentToSpecificFragment builds its own transaction without them.
        transaction.setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim);
        return transaction;
    }

    private static void commit(FragmentTransaction transaction, boolean allowStateLoss) {
        // commitAllowingStateLoss lets a page change made after the state was saved go through
        // instead of throwing IllegalStateException. The cost is that this change is not in the
        // saved state.
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Pops the fragments on top of the stack whose tags are listed (at most as many as listed),
     * showing the step below them.
     */
    @Override
    public void removeFragmentToSpecificFragment(String[] fragmentStackToRemove, int tagCount) {
        // Pops continue while the head's tag is in the list, at most once per listed tag, and
        // never remove the last fragment. Example: with a stack of date time, services, contact
        // and select vehicle (head first) and tags {date time, services}, two pops happen and the
        // contact page shows. If the head's tag is not listed, nothing changes.
        List<String> tags = Arrays.asList(fragmentStackToRemove);
        if (isStopped()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        int removed = 0;
        // The loop stops at the first head that is not listed. A tag deeper in the stack is
        // therefore only reached when every fragment above it is listed too.
        while (removed < fragmentStackToRemove.length && fragments.size() > 1
                && tags.contains(fragments.peekFirst().getTag())) {
            transaction.remove(fragments.removeFirst());
            removed++;
        }
        // With no pop there is no commit, and the current head stays attached and marked current.
        if (removed == 0) {
            return;
        }
        transaction.attach(fragments.peekFirst());
        // This commit never allows state loss; the stopped check above returns first when the
        // activity is stopped.
        transaction.commit();
        fragments.peekFirst().setIsCurrentFragment(true);
    }

    //------------------------------------
    // Starting the flow
    //------------------------------------

    private void resetAppointment() {
        // A fresh request, so nothing from a previous booking carries over, and the setters called
        // afterwards write into this new object. favDealer, nearestDealer and the year, make and
        // model fields are not touched here.
        apptRequest = new OSSBookApptRequest();
        appointmentId = null;
        apptRequestServices = null;
        apptRequestedServicesSummary = null;
        ossDealerDepartment = null;
        apptAdvisor = null;
        originalAdvisor = null;
        apptDate = null;
        originalApptDate = null;
        apptTransportation = null;
        originalTransportation = null;
        apptCustomerConcernsComment = null;
        // A blank customer rather than null, so getOssCurrentUser and setApptRequestCustomer have
        // an object to work with when no appointment customer is given.
        ossCurrentUser = new OSSCustomer();
        ossCurrentUserPreview = null;
        ossCurrentVehicle = null;
        userSelectedVehicle = null;
        selectedVehicleYMMDetailSet = false;
        editTransmissionEngineDriveTrain = false;
    }

    /**
     * Starts an appointment with the dealer at the vehicle step. An appointment passed in
     * (serialized OSSApptInfo, the one changed from its details) is the one booked again.
     */
    protected void scheduleOSS(String appointmentJson, String fragmentTag, PelvizoDealer dealer) {
        // The reset comes first because takeAppointment writes into the new request. favDealer is
        // set afterwards as the dealer that the vehicle lookups use.
        resetAppointment();
        favDealer = dealer;
        // A null or empty string starts a new booking. Any other string must deserialize as an
        // OSSApptInfo, and the flow then becomes a change of that appointment.
        if (!TextUtils.isEmpty(appointmentJson)) {
            takeAppointment(OSSApptInfo.deserialize(appointmentJson));
        }
        // Allows state loss, unlike the step pages that are pushed from user taps.
        goForwardToPage(new OssSelectVehicleFragmentNew(), fragmentTag, true);
    }

    /**
     * Opens an existing appointment (serialized OSSApptInfo) for changes at the vehicle and
     * contact step, with the user's dealer and current vehicle.
     */
    protected void openVehicleContactInfoForEditAppointment(String appointmentJson, final String fragmentTag) {
        resetAppointment();
        // The user's preferred dealer becomes the dealer for the lookup, and loadVehicleByVin
        // needs it to be set. The current vehicle supplies the VIN and is kept as the selected
        // vehicle.
        favDealer = pelvizoApp.getCurrentUser().getPreferredDealer();
        takeAppointment(OSSApptInfo.deserialize(appointmentJson));
        userSelectedVehicle = pelvizoApp.getCurrentUser().getCurrentVehicle();
        loadVehicleByVin(userSelectedVehicle.getVIN(), 1, fragmentTag);
    }

    /**
     * The appointment being built becomes a change of this one: its id, contact, mileage,
     * services, concerns, time, advisor and transportation.
     */
    private void takeAppointment(OSSApptInfo apptInfo) {
        OSSLink link = apptInfo.getAppointmentLink();
        if (link != null) {
            // The id is the last path segment of the appointment link: an href of "a/b/42" splits
            // into a, b and 42 and gives "42". Java's split drops trailing empty strings, so
            // "a/b/42/" also gives "42". Without a link, appointmentId stays null and
            // isEditingAppointment stays false.
            String[] parts = link.getHref().split("/");
            appointmentId = parts[parts.length - 1];
        }
        // When the appointment has no customer, the blank customer from resetAppointment is kept.
        // Either way, the customer goes into the request.
        if (apptInfo.getCustomer() != null) {
            ossCurrentUser = apptInfo.getCustomer();
        }
        setApptRequestCustomer(ossCurrentUser);
        setApptRequestMileage(apptInfo.getMileage());
        setApptRequestServices(apptInfo.getServices());
        setApptCustomerConcernsComment(apptInfo.getCustomerConcernsInfo());
        // Time, advisor and transportation are each stored twice, as the current choice and as the
        // original. Both start out equal, and only the current one changes as the user edits.
        setApptDate(apptInfo.getScheduledTime());
        setOriginalApptDate(apptInfo.getScheduledTime());
        setApptAdvisor(apptInfo.getAdvisor());
        setOriginalAdvisor(apptInfo.getAdvisor());
        setApptTransportationOption(apptInfo.getTransportationOptions());
        setOriginalTransportationOption(apptInfo.getTransportationOptions());
    }

    /**
     * Asks OSS for the vehicle with this VIN at the dealer and opens the contact step for it.
     */
    private void loadVehicleByVin(String vin, final int vehicleType, final String fragmentTag) {
        // The dealer id and the pilot flag come from favDealer, so a dealer must be chosen before
        // any lookup.
        FCAOSSClient.getInstance().getVehicleInfoByVIN(pelvizoApp.getFCAEnvironment(), this, getLoggingTag(),
                favDealer.getOSSDealerId(), favDealer.getOssPilotFlag(), vin,
                new VehicleLookupCallback() {
                    @Override
                    public void success(OSSVehicle vehicle) {
                        // The type is set on the same object that was just stored, so readers of
                        // getOssCurrentVehicle see it.
                        setOssCurrentVehicle(vehicle);
                        vehicle.VehicleType = vehicleType;
                        // Allows state loss because the reply can arrive after the activity has
                        // saved its state.
                        goForwardToPage(new OssVehicleContactInfoFragmentNew(), fragmentTag, true);
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        // Any lookup failure is shown as the non-valid VIN page rather than as a
                        // dialog.
                        showNonValidVINFragment();
                    }
                });
    }

    /**
     * An OSS vehicle lookup: the full-page progress shows while it runs.
     */
    private abstract class VehicleLookupCallback implements FCAAsyncCallback<OSSVehicle, FCAClientException> {
        /**
         * Subclasses only supply success and failure. start and complete bracket every call with
         * the full-page progress.
         */
        @Override
        public void start() {
            showFullPageProgress();
        }

        @Override
        public void complete() {
            hideFullPageProgress();
        }
    }

    //------------------------------------
    // Steps
    //------------------------------------

    @Override
    public void onOpenSelectVehicleFragment(PelvizoDealer dealer) {
        // The preferred dealer is read before scheduleOSS runs and is compared with the chosen
        // dealer by dealer code.
        PelvizoDealer preferred = pelvizoApp.getCurrentUser().getPreferredDealer();
        scheduleOSS(null, TAG_FRAGMENT_SELECT_VEHICLE, dealer);
        // A dealer other than the user's own came from the nearest-dealer lookup.
        if (preferred == null || !preferred.getDealerCode().equals(dealer.getDealerCode())) {
            // When there is no preferred dealer, any chosen dealer counts as the nearest.
            nearestDealer = dealer;
        }
    }

    @Override
    public void onClickFindAnotherDealer(boolean isPermission, int fragmentType) {
        Bundle args = new Bundle();
        // The search page is told whether location permission was granted and is asked to start
        // searching right away.
        args.putBoolean(OssLocationSearchFragmentNew.ARG_LOCATION_PERMISSIONS_GRANTED, isPermission);
        args.putBoolean(OssSearchDealerFragmentNew.ARG_START_DEALER_SEARCHING, true);
        // The pick-up and drop-off page looks only for dealers that offer it.
        args.putBoolean(OssSearchDealerFragmentNew.ARG_ENABLE_PUDO_FILTER, fragmentType == 1);
        OssSearchDealerFragmentNew fragment = new OssSearchDealerFragmentNew();
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_SEARCH_DEALER, false);
    }

    @Override
    public void openVehicleContactInfoFragmentFromGarage(VehicleManagerInterface vehicleData) {
        userSelectedVehicle = vehicleData;
        // Garage vehicles go through the same VIN lookup as the edit flow, with type 1, and end on
        // the contact step.
        loadVehicleByVin(vehicleData.getVIN(), 1, TAG_FRAGMENT_VEHICLE_CONTACT_INFO);
    }

    @Override
    public void openVehicleContactInfoFragmentFromScan(String vehicleVIN) {
        // The scan step stored the vehicle it found.
        goForwardToPage(new OssVehicleContactInfoFragmentNew(), TAG_FRAGMENT_VEHICLE_CONTACT_INFO, false);
    }

    @Override
    public void openFindMyVin() {
        goForwardToPage(new AddVehicleFragmentWhereToFindVin(), TAG_FRAGMENT_FIND_VIN, false);
    }

    @Override
    public void openSelectVehicleYMMFragment() {
        goForwardToPage(new OssSelectVehicleYMMFragmentNew(), TAG_FRAGMENT_SELECT_VEHICLE_YMM, false);
    }

    @Override
    public void openTransDriveEngineFragment(String brand, String year, String model) {
        goForwardToPage(new OssTransDriveEngineFragmentNew(), TAG_FRAGMENT_TRANS_DRIVE_ENGINE, false);
    }

    /**
     * The vehicle was given by year, make, model, transmission, engine and drive train: OSS
     * finds the matching model for the contact step.
     */
    @Override
    public void openVehicleContactInfoFragmentViaYMM() {
        // ymmYear is parsed here, so a null or non-numeric year throws NumberFormatException
        // before any request is made. The year, model and manufacturer id, and the transmission,
        // engine and drive train, must all have been set by the earlier steps.
        FCAOSSClient.getInstance().getSpecificCarModelInformation(pelvizoApp.getFCAEnvironment(), this, getLoggingTag(),
                favDealer.getOSSDealerId(), favDealer.getOssPilotFlag(), manufacturerId, Integer.parseInt(ymmYear),
                ymmModel, transmission, engine, driveTrain,
                new VehicleLookupCallback() {
                    @Override
                    public void success(OSSVehicle vehicle) {
                        // The result is tagged with the manufacturer id chosen on the year, make
                        // and model page and with type 3, where the VIN lookups use 1.
                        vehicle.manufacturerId = manufacturerId;
                        vehicle.VehicleType = 3;
                        setOssCurrentVehicle(vehicle);
                        goForwardToPage(new OssVehicleContactInfoFragmentNew(), TAG_FRAGMENT_VEHICLE_CONTACT_INFO, false);
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        // Unlike the VIN lookups, a failure here shows the generic error dialog
                        // and stays on the current page.
                        showGenericErrorMessage(null);
                    }
                });
    }

    @Override
    public void showAccountDetailsFragment() {
        // Each call pushes a new contact page rather than returning to one already on the stack.
        goForwardToPage(new OssVehicleContactInfoFragmentNew(), TAG_FRAGMENT_VEHICLE_CONTACT_INFO, false);
    }

    @Override
    public void showServicesFragment() {
        goForwardToPage(new OssServiceRepairFragmentNew(), TAG_FRAGMENT_SERVICE_REPAIR, false);
    }

    @Override
    public void showDateFragment() {
        goForwardToPage(new OssDateTimeFragmentNew(), TAG_FRAGMENT_DATE_TIME, false);
    }

    @Override
    public void showConfirmationFragment() {
        goForwardToPage(new OssBookApptFragmentNew(), TAG_FRAGMENT_BOOK_APPT, false);
    }

    @Override
    public void showNonValidAccountFragment() {
        goForwardToPage(new OssNonValidAccountFragmentNew(), TAG_FRAGMENT_NON_VALID_ACCOUNT, false);
    }

    @Override
    public void showNonValidAccountIdentifyFragment() {
        goForwardToPage(new OssNonValidAccountVerifyFragmentNew(), TAG_FRAGMENT_NON_VALID_ACCOUNT_VERIFY, false);
    }

    @Override
    public void showNonValidVINFragment() {
        goForwardToPage(new OssNonValidVINFragmentNew(), TAG_FRAGMENT_NON_VALID_VIN, false);
    }

    /**
     * The booking is done and its details screen is open: this flow ends.
     */
    @Override
    public void confirmedAppointment() {
        // Clearing before finish leaves no appointment state behind in this instance.
        resetAppointment();
        finish();
    }

    @Override
    public void showGenericErrorMessage(DialogInterface.OnClickListener callbackFunction) {
        // Used when the caller passes no listener, so that pressing OK at least closes the dialog.
        DialogInterface.OnClickListener dismiss = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        AlertDialogUtil.showDefaultDialog(this, R.string.oss_generic_error_title, R.string.oss_generic_error_message,
                R.string.ok, 0, callbackFunction != null ? callbackFunction : dismiss, null);
    }

    //------------------------------------
    // Appointment state
    //------------------------------------

    @Override
    public PelvizoDealer getFavDealer() {
        return favDealer;
    }

    @Override
    public PelvizoDealer getNearestDealer() {
        return nearestDealer;
    }

    @Override
    public OSSBookApptRequest getApptRequestObject() {
        return apptRequest;
    }

    @Override
    public String getAppointmentId() {
        return appointmentId;
    }

    @Override
    public boolean isEditingAppointment() {
        // Only takeAppointment sets the id, and only when the appointment had a link.
        return appointmentId != null;
    }

    @Override
    public Date getApptDate() {
        return apptDate;
    }

    @Override
    public void setApptDate(Date date) {
        // Each of these setters writes both its own field and the request, so the getters and the
        // booked request agree.
        apptDate = date;
        apptRequest.setScheduledTime(date);
    }

    @Override
    public Date getOriginalApptDate() {
        return originalApptDate;
    }

    @Override
    public void setOriginalApptDate(Date dte) {
        originalApptDate = dte;
        apptRequest.setOriginalTime(dte);
    }

    @Override
    public OSSAdvisor getApptAdvisor() {
        return apptAdvisor;
    }

    @Override
    public void setApptAdvisor(OSSAdvisor advisor) {
        apptAdvisor = advisor;
        apptRequest.setAdvisor(advisor);
    }

    @Override
    public OSSAdvisor getOriginalAdvisor() {
        return originalAdvisor;
    }

    @Override
    public void setOriginalAdvisor(OSSAdvisor advisor) {
        originalAdvisor = advisor;
        apptRequest.setOriginalAdvisor(advisor);
    }

    @Override
    public OSSTransportation getApptTransportationoption() {
        return apptTransportation;
    }

    @Override
    public void setApptTransportationOption(OSSTransportation transportationOption) {
        apptTransportation = transportationOption;
        apptRequest.setTransportation(transportationOption);
    }

    @Override
    public OSSTransportation getOriginalTransportationOption() {
        return originalTransportation;
    }

    @Override
    public void setOriginalTransportationOption(OSSTransportation transportationOption) {
        originalTransportation = transportationOption;
        apptRequest.setOriginalTransportationOption(transportationOption);
    }

    @Override
    public OSSServicesPriceSummary getApptRequestedServicesSummary() {
        return apptRequestedServicesSummary;
    }

    @Override
    public void setApptRequestedServicesSummary(OSSServicesPriceSummary summary) {
        // The price summary, and the dealer department below, are kept only here and never written
        // into the request.
        apptRequestedServicesSummary = summary;
    }

    @Override
    public OSSSelectedServicesSorted getApptRequestServices() {
        return apptRequestServices;
    }

    @Override
    public void setApptRequestServices(OSSSelectedServicesSorted selectedServices) {
        apptRequestServices = selectedServices;
        apptRequest.setServices(selectedServices);
    }

    @Override
    public String getApptCustomerConcernsComment() {
        return apptCustomerConcernsComment;
    }

    @Override
    public void setApptCustomerConcernsComment(String appCustomerConcernsComment) {
        apptCustomerConcernsComment = appCustomerConcernsComment;
        apptRequest.setCustomerConcernsInfo(appCustomerConcernsComment);
    }

    @Override
    public OSSDealerDepartment getOssDealerDepartment() {
        return ossDealerDepartment;
    }

    @Override
    public void setOssDealerDepartment(OSSDealerDepartment department) {
        ossDealerDepartment = department;
    }

    @Override
    public void setApptRequestCustomer(OSSCustomer customer) {
        // Customer, vehicle and mileage go straight into the request with no field of their own,
        // so they can be set here but not read back.
        apptRequest.setCustomer(customer);
    }

    @Override
    public void setApptRequestVehicle(OSSCustomerPreview.Vehicle vehicle) {
        apptRequest.setVehicle(vehicle);
    }

    @Override
    public void setApptRequestMileage(OSSMileage mileage) {
        apptRequest.setMileage(mileage);
    }

    @Override
    public OSSCustomer getOssCurrentUser() {
        return ossCurrentUser;
    }

    @Override
    public void setOssCurrentUser(OSSCustomer ossCurrentUser) {
        // Replacing the current user does not update the request; that takes a separate call to
        // setApptRequestCustomer.
        this.ossCurrentUser = ossCurrentUser;
    }

    @Override
    public OSSCustomerPreview getOssCurrentUserPreview() {
        return ossCurrentUserPreview;
    }

    @Override
    public VehicleManagerInterface getUserSelectedVehicle() {
        // Falls back to the signed-in user's current vehicle when no vehicle was picked in this
        // flow.
        return userSelectedVehicle != null ? userSelectedVehicle : pelvizoApp.getCurrentUser().getCurrentVehicle();
    }

    @Override
    public OSSVehicle getOssCurrentVehicle() {
        return ossCurrentVehicle;
    }

    @Override
    public void setOssCurrentVehicle(OSSVehicle ossCurrentVehicle) {
        this.ossCurrentVehicle = ossCurrentVehicle;
    }

    @Override
    public int getYMMBrand() {
        return ymmBrand;
    }

    @Override
    public String getYMMYear() {
        return ymmYear;
    }

    @Override
    public String getYMMManufacturer() {
        return ymmManufacturer;
    }

    @Override
    public String getYMMModel() {
        return ymmModel;
    }

    @Override
    public int getManufacturerId() {
        return manufacturerId;
    }

    @Override
    public void setSelectVehicleYMMManufacturerYearModel(int brand, String year, String manufacturer, String model, int mfrId) {
        ymmBrand = brand;
        ymmYear = year;
        ymmManufacturer = manufacturer;
        ymmModel = model;
        manufacturerId = mfrId;
    }

    @Override
    public boolean getSelectedVehicleYMMDetails() {
        return selectedVehicleYMMDetailSet;
    }

    @Override
    public void setSelectedVehicleYMMDetailSet(boolean selectedVehicleYMMDetail) {
        // resetAppointment clears this flag, so a new flow starts with it set to false.
        selectedVehicleYMMDetailSet = selectedVehicleYMMDetail;
    }

    @Override
    public boolean isTransmissionEngineDriveTrainDataSet() {
        return editTransmissionEngineDriveTrain;
    }

    @Override
    public void isEditTransmissionEngineDriveTrainData(boolean isTransmissionEngineDriveTrainData) {
        // Sets the flag that isTransmissionEngineDriveTrainDataSet returns; resetAppointment
        // clears it.
        editTransmissionEngineDriveTrain = isTransmissionEngineDriveTrainData;
    }

    @Override
    public String getTransmission() {
        return transmission;
    }

    @Override
    public String getEngine() {
        return engine;
    }

    @Override
    public String getDriveTrain() {
        return driveTrain;
    }

    @Override
    public void setTransmissionEngineDriveTrain(String transmission, String engine, String driveTrain) {
        // These three values are sent as given to the model lookup, and resetAppointment does not
        // clear them.
        this.transmission = transmission;
        this.engine = engine;
        this.driveTrain = driveTrain;
    }
}
