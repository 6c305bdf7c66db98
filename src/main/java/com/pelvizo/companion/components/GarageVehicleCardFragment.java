/*
 * Shows one garage vehicle as a card that the user can select or edit. onCreate reads the "vin"
 * and "host" arguments and looks up the vehicle in the current user's garage. onViewCreated and
 * garage change events both run setVehicleData, which binds the views, sizes the selection strip
 * from the SelectedTracker and tints it in brand colors. Touches on the card play a shrink and
 * grow animation, and a release after a press sends selectVehicle to every registered Callback.
 * toggleSelected animates the strip open or closed. addSelectedTracker must be called before the
 * view is created, because setVehicleData throws without a tracker.
 */
package com.pelvizo.companion.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.AppStateListenerFragment;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

public class GarageVehicleCardFragment extends AppStateListenerFragment {

    /**
     * Key into the garage map and the value passed to every callback; read from the "vin"
     * argument.
     */
    private String VIN;

    private CardView card;
    private CustomFontTextView selectedTV;
    private CustomFontTextView pillTV;
    private CustomFontTextView makeModelTV;
    private ImageView selectedCheckmark;
    private CustomFontTextView nameTV;
    private ImageView edit;
    private CustomFontTextView vinTV;
    private RelativeLayout selectedWrapper;
    private ImageView imageView;
    private View mRoot;

    /**
     * Mirrors whether the selection strip is shown; while it is true, a new press does not shrink
     * the card, so it cannot trigger selectVehicle.
     */
    boolean selected;

    /**
     * True between a shrink and its matching grow; ACTION_UP sends selectVehicle only while this
     * is set.
     */
    private boolean animatedDown;
    /**
     * Card bounds captured at press time; a move whose point leaves them cancels the press.
     */
    private Rect curRect;

    /**
     * From the "host" argument; the value 1 retains the instance and hides the edit button.
     */
    int host;

    /**
     * Full strip height in pixels, read once in onCreate; toggleSelected animates between 0 and
     * this value.
     */
    private int selectedWrapperHeight;

    SelectedTracker selectedTracker;

    ArrayList<Callback> callbacks;
    /**
     * The list is created on first use, and duplicates are not filtered, so a callback added twice
     * is called twice.
     */
    public void addCallback(Callback cb){
        if(callbacks==null){
            callbacks = new ArrayList ();
        }
        callbacks.add(cb);
    }

    public interface Callback{
        void editVehicle(String vin);
        void selectVehicle(String vin);
    }

    /**
     * Only one tracker is kept; a later call replaces the earlier one.
     */
    public void addSelectedTracker(SelectedTracker cb){
        selectedTracker = cb;
    }

    public interface SelectedTracker{
        boolean isSelectedVehicle(String VIN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // Arguments must be present, or getString fails on a null bundle.
        VIN = b.getString("vin");
        host = b.getInt("host");

        if(host==1){setRetainInstance(true);}

        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        // With no current user, vehicle stays null and setVehicleData returns early, so the card
        // is left unbound.
        if(currentUser!=null){
            vehicle = currentUser.getGarage().get(VIN);
        }

        selectedWrapperHeight = getResources().getDimensionPixelSize(R.dimen.selected_wrapper_height);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_garage_vehicle_card, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setVehicleData(mRoot);
    }

    @Override
    protected void onReceiveGarageChangeEvent(boolean garageChanged){
        log("Received garage change event for vin " + VIN);

        // The vehicle is looked up again so garage edits show; if the VIN is gone, setVehicleData
        // stops after the edit button and the rest of the card keeps its old values.
        if(currentUser==null) return;
        vehicle = currentUser.getGarage().get(VIN);
        setVehicleData(mRoot);
    }

    private void setVehicleData(View view){
        // Checked before any binding, so the tracker must be set before onViewCreated and before
        // any garage event arrives.
        if(selectedTracker==null)
            throw new IllegalArgumentException("Must have SelectedTracker set");
        if(currentUser==null) return;

        imageView = (ImageView) view.findViewById(R.id.imageView);
        nameTV = (CustomFontTextView) view.findViewById(R.id.tv_name);
        edit = (ImageView) view.findViewById(R.id.edit);
        // Editing is offered only when host is not 1 and the user is not a guest; otherwise the
        // button is removed from the layout.
        if(host!=1 && !currentUser.isGuestUser()) {
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null && !callbacks.isEmpty())
                        for (Callback cb : callbacks) {
                            cb.editVehicle(VIN);
                        }
                }
            });
        } else {
            edit.setVisibility(View.GONE);
        }
        makeModelTV = (CustomFontTextView) view.findViewById(R.id.tv_make_model);

        // A missing vehicle gets one more lookup, then binding stops; selectedWrapper and card
        // stay unbound, which toggleSelected checks before it animates.
        if(vehicle==null){
            vehicle = PelvizoApp.getInstance().getCurrentUser().getGarage().get(VIN);
            return;
        } else {
            makeModelTV.setText(vehicle.getYMMDisplayName());
        }

        selectedWrapper = (RelativeLayout) view.findViewById(R.id.selected_wrapper);
        selectedTV = (CustomFontTextView) view.findViewById(R.id.tv_selected);
        selectedCheckmark = (ImageView) view.findViewById(R.id.white_check);
        pillTV = (CustomFontTextView) view.findViewById(R.id.tv_pill);
        vinTV = (CustomFontTextView) view.findViewById(R.id.tv_vin);
        card = (CardView) view.findViewById(R.id.card_view);

        card.setOnTouchListener(pageTouchListener);
        // Guests never see the strip, even when the tracker reports this VIN as selected.
        if (selectedTracker.isSelectedVehicle(VIN) && !currentUser.isGuestUser()){
            RelativeLayout.LayoutParams selectedParams = (RelativeLayout.LayoutParams) selectedWrapper.getLayoutParams();
            selectedParams.height = selectedWrapperHeight;
            selectedWrapper.setLayoutParams(selectedParams);
            selected = true;
        }else {
            RelativeLayout.LayoutParams selectedParams = (RelativeLayout.LayoutParams) selectedWrapper.getLayoutParams();
            selectedParams.height = 0;
            selectedWrapper.setLayoutParams(selectedParams);
            selected = false;
        }

        // The VIN label is shown only for vehicles with a valid VIN; otherwise its visibility is
        // left as the layout sets it.
        if(VIN != null && vinTV != null && vehicle.isValidVINVehicle()) {
            vinTV.setText(String.format(Locale.US, getString(R.string.label_vin_ending_in), VIN));
            vinTV.setVisibility(View.VISIBLE);
        }

        nameTV.setText(vehicle.getNickname());

        // The strip takes the brand's main color, and its text and checkmark take the brand
        // foreground color, the same tints toggleSelected applies before expanding.
        selectedWrapper.getBackground().setColorFilter(ContextCompat.getColor(getActivity(),
                BrandUtil.getBrandColorMain(vehicle.getBrand())), PorterDuff.Mode.SRC_ATOP);
        selectedTV.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(vehicle.getBrand())));
        selectedCheckmark.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(vehicle.getBrand())));

        if (vehicle.isOwnedVehicle() || vehicle.isCompanyCar()) {
            pillTV.setVisibility(View.VISIBLE);
            // When a vehicle is both owned and a company car, the company car label wins, because
            // the ternary tests isCompanyCar first.
            pillTV.setText(getString(vehicle.isCompanyCar() ? R.string.label_company_car :R.string.label_owned));
        } else {
            pillTV.setVisibility(View.GONE);
        }

        vehicle.showVehicleImage(getActivity(), imageView, null, null);
    }

    /**
     * Always returns true and so consumes every event; the card's own click handling never runs,
     * and selection is reported only through the callbacks.
     */
    private View.OnTouchListener pageTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Example: a press on an unselected card shrinks it and stores its bounds; a release
            // then notifies each callback and grows it back. A drag outside the bounds grows the
            // card without selecting, and the later release does nothing because animatedDown is
            // cleared.
            if (event.getAction() == MotionEvent.ACTION_DOWN && !selected) {
                Animation shrink = AnimationUtils.loadAnimation(getActivity(), R.anim.shrink);
                curRect = new Rect(card.getLeft(), card.getTop(), card.getRight(), card.getBottom());
                animatedDown = true;
                card.startAnimation(shrink);
            } else if (event.getAction() == MotionEvent.ACTION_UP && animatedDown) {
                card.setOnClickListener(null);
                if (callbacks != null && !callbacks.isEmpty())
                for (Callback cb : callbacks) {
                    cb.selectVehicle(VIN);
                }
                animateUp();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL && !selected && animatedDown) {
                animateUp();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && !selected && animatedDown && !curRect.contains(card.getLeft() +
                    (int) event.getX(), card.getTop() + (int) event.getY())) {
                animateUp();
            }
            return true;
        }
    };

    /**
     * Flips selected and animates the strip height over 250 ms, collapsing from full height to 0
     * or expanding from 0 to full height.
     */
    public void toggleSelected(){
        // Ignored when the fragment is detached, the user is a guest, there is no vehicle, or the
        // selection views are not bound yet.
        if(!isAdded() || (currentUser.isGuestUser() | vehicle==null) || selectedWrapper==null) return;

        if(selected){
            // The flag is cleared before the collapse runs, so a press during the animation
            // already shrinks the card.
            selected = false;
            ValueAnimator collapse = ValueAnimator.ofInt(selectedWrapperHeight, 0);

            collapse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the animated height into the layout params, and
                    // setLayoutParams makes the strip lay out again at that size.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedWrapper.getLayoutParams();
                    params.height =(int) valueAnimator.getAnimatedValue();
                    selectedWrapper.setLayoutParams(params);
                }
            });
            collapse.setDuration(250);
            collapse.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                                @Override
                public void onAnimationEnd(Animator animation) {
                    card.setOnTouchListener(pageTouchListener); // touch listener is restored once the collapse has finished
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            collapse.start();
        }else{
            // The strip is recolored before it expands, so it matches the current vehicle's brand.
            selectedWrapper.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(vehicle.getBrand())), PorterDuff.Mode.SRC_ATOP);
            selectedTV.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(vehicle.getBrand())));
            selectedCheckmark.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(vehicle.getBrand())));
            selected = true;
            // Unlike the collapse, the expand has no end listener and leaves the touch listener
            // unchanged.
            ValueAnimator expand = ValueAnimator.ofInt(0, selectedWrapperHeight);
            expand.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedWrapper.getLayoutParams();
                    params.height =(int) valueAnimator.getAnimatedValue();
                    selectedWrapper.setLayoutParams(params);
                }
            });
            expand.setDuration(250);
            expand.start();
        }
    }

    private void animateUp() {
        // Cleared before the grow starts, so a later ACTION_UP, ACTION_CANCEL or ACTION_MOVE does
        // not act on this press again.
        animatedDown = false;
        Animation grow = AnimationUtils.loadAnimation(getActivity(), R.anim.grow);
        card.startAnimation(grow);
    }

    /**
     * Null until the VIN is found in the garage; set in onCreate and again on each garage change
     * event.
     */
    VehicleManagerInterface vehicle;
    PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;
}
