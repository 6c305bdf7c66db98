/*
 * Shows the landing screen: an action sheet with register, sign-in and guest entries, over a
 * swipeable walkthrough of illustrated pages. onCreate wires the sheet's buttons, fills the
 * walkthrough arrays for the app's brand and chains fade-ins: the sheet's show animation starts
 * the overlay fade, its end starts the pager and indicator fades, and the pager fade's end hides
 * the logo and enables the pager. Sign-in success, returned through onActivityResult, and accepted
 * terms on the guest path both end in signIn, which opens fingerprint setup or the normal app
 * entry. The walkthrough adapter reads the images, titles and bodies arrays that the setup methods
 * fill.
 */
package com.pelvizo.companion.startup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.startup.fingerprint.FingerprintAuthenticationActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.ActionSheetDialog;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.EnablingViewPager;
import com.pelvizo.companion.views.PageIndicatorView;

/**
 * Hosts the landing UI; the three walkthrough arrays are shared between the setup methods and
 * WalkthroughPagerAdapter, and must hold one entry per page at matching indexes.
 */
public class LandingActivity extends DebugLoggingActivity {
    /**
     * Values for startedBy; the splash value turns on the animated walkthrough branch in onCreate.
     */
    public static final int STARTED_BY_NONSPLASHACTIVITY = 1;
    public static final int STARTED_BY_SPLASHACTIVITY = 2;
    public static final String ARG_STARTED_BY_ACTIVITY = "started_by_activity";
    /**
     * Request code for SignInActivity, matched in onActivityResult to continue into signIn.
     */
    public static final int REQUEST_CODE_SIGN_IN = 3;
    PelvizoApp pelvizoApp;
    View overlay;
    EnablingViewPager pager;
    PageIndicatorView indicator;
    ImageView logo;
    ActionSheetDialog actionSheet;
    CallToActionButton register;
    CallToActionButton signin;
    RelativeLayout guestWrapper;
    TextView guest;
    /**
     * Page illustrations; its length is the page count used by both the adapter and the indicator.
     */
    Drawable images[];
    /**
     * Page titles; index 0 is an empty string because the first page uses a layout whose title the
     * adapter never sets.
     */
    String titles[];
    String bodies[];
    int startedBy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        pelvizoApp = PelvizoApp.getInstance();
        overlay = findViewById(R.id.overlay);
        logo = findViewById(R.id.pelvizo_w_icon);
        pager = findViewById(R.id.viewpager);
        indicator = findViewById(R.id.pageIndicator);
        actionSheet = findViewById(R.id.action_sheet);

        // All sheet buttons are looked up inside the action sheet after its content is set, so
        // setContent must run before these findViewById calls.
        if(actionSheet != null) {
            actionSheet.showCloseButton(false);
            actionSheet.showDimple(false);
            actionSheet.setScrollingEnabled(false);
            actionSheet.setContent(R.layout.layout_landing);
            register = actionSheet.findViewById(R.id.button_register);
            register.setBrand(pelvizoApp.getAppFlavorBrand());
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Registration opens without a result request; only sign-in reports back
                    // through onActivityResult.
                    Intent intent = new Intent(LandingActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_radial_in, R.anim.anim_radial_out);
                }
            });
            signin = actionSheet.findViewById(R.id.button_signin);
            signin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LandingActivity.this, SignInActivity.class);
                    // Started for a result so a successful sign-in comes back here and continues
                    // into signIn.
                    startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                    overridePendingTransition(R.anim.anim_radial_in, R.anim.anim_radial_out);
                }
            });
            guestWrapper = actionSheet.findViewById(R.id.guest);
            guest = actionSheet.findViewById(R.id.guest_text);
            guest.setTextColor(ContextCompat.getColor(LandingActivity.this, BrandUtil.getBrandTextColor(pelvizoApp.getAppFlavorBrand())));
            guestWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The guest path must accept the terms first; acceptance goes to the same
                    // signIn step as a normal sign-in, while declining leaves the user on this
                    // screen.
                    TermsAndConditionsActivity.createActivity(LandingActivity.this, true, new TermsAndConditionsActivity.TermsAndConditionsCallback() {
                        @Override
                        public void termsAccepted() {
                            signIn();
                        }

                        @Override
                        public void termsDeclined() {
                        }
                    });
                }
            });

        }

        startedBy = STARTED_BY_SPLASHACTIVITY;

        // Everything starts transparent so the chained animators below can fade it in.
        if(startedBy == STARTED_BY_SPLASHACTIVITY) {
            overlay.setAlpha(0);
            pager.setVisibility(View.VISIBLE);
            pager.setAlpha(0);
            indicator.setVisibility(View.VISIBLE);
            indicator.setAlpha(0);
            // brand 2 gets the shorter Alfa walkthrough
            if(pelvizoApp.getAppFlavorBrand() != 2) {
                setupPager();
            } else {
                setupPagerForAlfa();
            }
            // Kept disabled until the pager's fade-in ends, so the walkthrough cannot be swiped
            // while it is still appearing.
            pager.setEnabled(false);
            final ObjectAnimator overlayAnimator = ObjectAnimator.ofFloat(overlay, "alpha", 0f, 1f);
            final ObjectAnimator pagerAnimator = ObjectAnimator.ofFloat(pager, "alpha", 0f, 1f);
            final ObjectAnimator indicatorAnimator = ObjectAnimator.ofFloat(indicator, "alpha", 0f, 1f);
            // All three fades use the same medium duration, so the indicator and pager appear
            // together.
            pagerAnimator.setDuration(getResources().getInteger(R.integer.anim_duration_medium));
            indicatorAnimator.setDuration(getResources().getInteger(R.integer.anim_duration_medium));
            overlayAnimator.setDuration(getResources().getInteger(R.integer.anim_duration_medium));

            pagerAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Once the walkthrough is fully visible the logo is removed from layout and
                    // swiping is turned on.
                    logo.setVisibility(View.GONE);
                    pager.setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // The sheet's own show animation drives the order: the overlay fades as the sheet
            // starts moving, and the pager and indicator fade only after the sheet has settled.
            actionSheet.show(true, true, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    overlayAnimator.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    pagerAnimator.start();
                    indicatorAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            pager.setVisibility(View.GONE);
            pager.setEnabled(false);
            indicator.setVisibility(View.GONE);
            actionSheet.show(true, false);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the sign-in request continues the flow; other codes and
        // cancelled results fall through to the superclass unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SIGN_IN: {
                    signIn();
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chooses where to go after sign-in: fingerprint setup when all of its conditions hold,
     * otherwise the standard app entry.
     */
    private void signIn() {
        SharedPreferences shared = getSharedPreferences("app_state_shared_preferences", MODE_PRIVATE);
        // The flag defaults to true, so the prompt is offered until something stores false under
        // this key.
        boolean showFingerprintPrompt = shared.getBoolean("show_fingerprint_setupt_prompt_key", Boolean.TRUE);

        // Guest users and users with social state skip the fingerprint prompt, as does anyone
        // whose stored flag is false.
        if (!pelvizoApp.getCurrentUser().isGuestUser() && showFingerprintPrompt && !pelvizoApp.getCurrentUser().hasSocialState()) {
            FingerprintManagerCompat manager = FingerprintManagerCompat.from(this);
            // Without an enrolled fingerprint the setup screen is skipped; the return stops
            // handleAppEntry from running as well.
            if (manager.hasEnrolledFingerprints()) {
                Intent i = new Intent(LandingActivity.this, FingerprintAuthenticationActivity.class);
                startActivity(i);
                return;
            }
        }

        NavigationUtil.handleAppEntry(this);
    }

    /**
     * Builds the six-page walkthrough; image, title and body at the same index form one page, and
     * the indicator is sized from images.length so it matches getCount.
     */
    private void setupPager() {
        final Resources resources = getResources();
        final Drawable image1 = ContextCompat.getDrawable(this, R.drawable.illu_welcome_remote_start);
        final Drawable image2 = ContextCompat.getDrawable(this, R.drawable.illu_car_finder);
        final Drawable image3 = ContextCompat.getDrawable(this, R.drawable.illu_lock);
        final Drawable image4 = ContextCompat.getDrawable(this, R.drawable.illu_unlock);
        final Drawable image5 = ContextCompat.getDrawable(this, R.drawable.illu_horn_honk);
        final Drawable image6 = ContextCompat.getDrawable(this, R.drawable.illu_pushtogo);
        String emptyTitle = "";
        final String title2 = resources.getString(R.string.landing_title_car_finder);
        final String title3 = resources.getString(R.string.landing_title_lock);
        final String title4 = resources.getString(R.string.landing_title_unlock);
        final String title5 = resources.getString(R.string.landing_title_horn_honk);
        final String title6 = resources.getString(R.string.landing_title_pushtogo);
        final String body1 = resources.getString(R.string.landing_text_welcome);
        final String body2 = resources.getString(R.string.landing_text_car_finder);
        final String body3 = resources.getString(R.string.landing_text_car_lock);
        final String body4 = resources.getString(R.string.landing_text_car_unlock);
        final String body5 = resources.getString(R.string.landing_text_horn_honk);
        final String body6 = resources.getString(R.string.landing_text_pushtogo);

        images = new Drawable[] {image1, image2, image3, image4, image5, image6};
        titles = new String[] {emptyTitle, title2, title3, title4, title5, title6};
        bodies = new String[] {body1, body2, body3, body4, body5, body6};
        pager.setAdapter(new WalkthroughPagerAdapter());
        // The indicator listens for page changes so its dots follow the swipes.
        pager.addOnPageChangeListener(indicator);
        indicator.setPagesCount(images.length);
    }

    /**
     * Same as setupPager but with five pages: the unlock page is left out and the following
     * entries move up one index.
     */
    private void setupPagerForAlfa() {
        final Resources resources = getResources();
        final Drawable image1 = ContextCompat.getDrawable(this, R.drawable.illu_welcome_remote_start);
        final Drawable image2 = ContextCompat.getDrawable(this, R.drawable.illu_car_finder);
        final Drawable image3 = ContextCompat.getDrawable(this, R.drawable.illu_lock);
        final Drawable image4 = ContextCompat.getDrawable(this, R.drawable.illu_horn_honk);
        final Drawable image5 = ContextCompat.getDrawable(this, R.drawable.illu_pushtogo);
        String emptyTitle = "";
        final String title2 = resources.getString(R.string.landing_title_car_finder);
        final String title3 = resources.getString(R.string.landing_title_lock);
        final String title4 = resources.getString(R.string.landing_title_horn_honk);
        final String title5 = resources.getString(R.string.landing_title_pushtogo);
        final String body1 = resources.getString(R.string.landing_text_welcome);
        final String body2 = resources.getString(R.string.landing_text_car_finder);
        final String body3 = resources.getString(R.string.landing_text_car_lock);
        final String body4 = resources.getString(R.string.landing_text_horn_honk);
        final String body5 = resources.getString(R.string.landing_text_pushtogo);

        images = new Drawable[] {image1, image2, image3, image4, image5};
        titles = new String[] {emptyTitle, title2, title3, title4, title5};
        bodies = new String[] {body1, body2, body3, body4, body5};
        pager.setAdapter(new WalkthroughPagerAdapter());
        pager.addOnPageChangeListener(indicator);
        indicator.setPagesCount(images.length);
    }

    private void addDebugInfo() {
        TextView info = new TextView(this);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.material_margin_default), getResources().getDimensionPixelSize(R.dimen.material_margin_default));
        info.setLayoutParams(rl);
        info.setBackground(ContextCompat.getDrawable(this, R.drawable.background_ripple_circle));
        info.setText("ENV");
        info.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
        info.setPadding(8, 5, 8, 5);
        actionSheet.addView(info);

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LandingActivity.this, EnvironmentSwitcher.class);
                startActivity(i);
            }
        });
    }

    /**
     * Builds each walkthrough page on demand from the activity's arrays, using the inflated view
     * itself as the page key.
     */
    private class WalkthroughPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(LandingActivity.this);
            ViewGroup layout;
            // Page 0 uses its own layout; every other page shares the titled layout.
            if(position == 0) {
                layout = (ViewGroup) inflater.inflate(R.layout.walkhthrough_2, container, false);
            } else {
                layout = (ViewGroup) inflater.inflate(R.layout.walkhthrough_1, container, false);
            }

            ImageView image = layout.findViewById(R.id.image);
            // position indexes all three arrays, so they must be at least getCount() long.
            image.setImageDrawable(images[position]);

            // Only the titled layout is looked up for a title view, which is why page 0 has an
            // empty placeholder title.
            if(position != 0) {
                CustomFontTextView title = layout.findViewById(R.id.title);
                title.setText(titles[position]);
            }

            CustomFontTextView body = layout.findViewById(R.id.body);
            body.setText(bodies[position]);

            // The adapter adds the page to the container itself before returning it, and
            // destroyItem removes it again.
            container.addView(layout);
            return layout;
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity because instantiateItem returns the very view it
            // added.
            return view == object;
        }
    }
}
