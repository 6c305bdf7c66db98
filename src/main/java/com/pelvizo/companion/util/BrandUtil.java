/*
 * Maps a brand int onto per-brand colour and drawable resource ids, style ids and strings read
 * from resource arrays. Every per-brand lookup first passes the brand through index, which keeps
 * brands 0 to 7 and replaces any other value with the app's flavour brand, or 0. Because of this,
 * all the id arrays and every string array must hold their entries in the same brand order, one
 * per index. Some getters take the brand as an argument; others read the current or flavour brand
 * from the application singleton. Nothing is cached: string arrays are read again from resources
 * on each call.
 */
package com.pelvizo.companion.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ArrayRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Brand-dependent resources: colours, icons, phone numbers, social pages and push ids. Brands
 * are the FCA brand ints: 0 Pelvizo, 1 Chrysler, 2 Alfa Romeo, 3 FIAT, 4 Jeep, 5 Ram, 6 Dodge,
 * 7 SRT; any other value is treated as the app's flavour brand.
 */
public class BrandUtil {
    /**
     * Bounds the valid indexes; each id array below holds exactly this many entries in brand
     * order, so a new brand needs an entry added to every array and to every brand string array in
     * resources.
     */
    private static final int BRAND_COUNT = 8;

    /**
     * Also serves as the brand text colour, so changing an entry changes both button fills and
     * brand-coloured text.
     */
    private static final int[] MAIN_COLORS = {R.color.brand_main_pelvizo, R.color.brand_main_chrysler, R.color.brand_main_alfa_romeo,
            R.color.brand_main_fiat, R.color.brand_main_jeep, R.color.brand_main_ram, R.color.brand_main_dodge, R.color.brand_main_srt};
    private static final int[] PRESSED_COLORS = {R.color.brand_main_pressed_pelvizo, R.color.brand_main_pressed_chrysler,
            R.color.brand_main_pressed_alfa_romeo, R.color.brand_main_pressed_fiat, R.color.brand_main_pressed_jeep,
            R.color.brand_main_pressed_ram, R.color.brand_main_pressed_dodge, R.color.brand_main_pressed_srt};
    private static final int[] DISABLED_COLORS = {R.color.brand_main_disabled_pelvizo, R.color.brand_main_disabled_chrysler,
            R.color.brand_main_disabled_alfa_romeo, R.color.brand_main_disabled_fiat, R.color.brand_main_disabled_jeep,
            R.color.brand_main_disabled_ram, R.color.brand_main_disabled_dodge, R.color.brand_main_disabled_srt};
    private static final int[] ICONS = {R.drawable.brand_icon_pelvizo, R.drawable.brand_icon_chrysler, R.drawable.brand_icon_alfa_romeo,
            R.drawable.brand_icon_fiat, R.drawable.brand_icon_jeep, R.drawable.brand_icon_ram, R.drawable.brand_icon_dodge, R.drawable.brand_icon_srt};
    private static final int[] ARROWS = {R.drawable.brand_arrow_pelvizo, R.drawable.brand_arrow_chrysler, R.drawable.brand_arrow_alfa_romeo,
            R.drawable.brand_arrow_fiat, R.drawable.brand_arrow_jeep, R.drawable.brand_arrow_ram, R.drawable.brand_arrow_dodge, R.drawable.brand_arrow_srt};
    private static final int[] STARS_EMPTY = {R.drawable.brand_star_empty_pelvizo, R.drawable.brand_star_empty_chrysler,
            R.drawable.brand_star_empty_alfa_romeo, R.drawable.brand_star_empty_fiat, R.drawable.brand_star_empty_jeep,
            R.drawable.brand_star_empty_ram, R.drawable.brand_star_empty_dodge, R.drawable.brand_star_empty_srt};
    private static final int[] STARS_FILLED = {R.drawable.brand_star_filled_pelvizo, R.drawable.brand_star_filled_chrysler,
            R.drawable.brand_star_filled_alfa_romeo, R.drawable.brand_star_filled_fiat, R.drawable.brand_star_filled_jeep,
            R.drawable.brand_star_filled_ram, R.drawable.brand_star_filled_dodge, R.drawable.brand_star_filled_srt};
    private static final int[] STARS_SMALL = {R.drawable.brand_star_small_pelvizo, R.drawable.brand_star_small_chrysler,
            R.drawable.brand_star_small_alfa_romeo, R.drawable.brand_star_small_fiat, R.drawable.brand_star_small_jeep,
            R.drawable.brand_star_small_ram, R.drawable.brand_star_small_dodge, R.drawable.brand_star_small_srt};
    private static final int[] VEHICLES = {R.drawable.brand_vehicle_pelvizo, R.drawable.brand_vehicle_chrysler, R.drawable.brand_vehicle_alfa_romeo,
            R.drawable.brand_vehicle_fiat, R.drawable.brand_vehicle_jeep, R.drawable.brand_vehicle_ram, R.drawable.brand_vehicle_dodge,
            R.drawable.brand_vehicle_srt};
    private static final int[] MAP_PINS = {R.drawable.brand_map_pin_pelvizo, R.drawable.brand_map_pin_chrysler, R.drawable.brand_map_pin_alfa_romeo,
            R.drawable.brand_map_pin_fiat, R.drawable.brand_map_pin_jeep, R.drawable.brand_map_pin_ram, R.drawable.brand_map_pin_dodge,
            R.drawable.brand_map_pin_srt};
    private static final int[] STAR_MAP_PINS = {R.drawable.brand_star_map_pin_pelvizo, R.drawable.brand_star_map_pin_chrysler,
            R.drawable.brand_star_map_pin_alfa_romeo, R.drawable.brand_star_map_pin_fiat, R.drawable.brand_star_map_pin_jeep,
            R.drawable.brand_star_map_pin_ram, R.drawable.brand_star_map_pin_dodge, R.drawable.brand_star_map_pin_srt};
    private static final int[] ALERT_DIALOG_STYLES = {R.style.BrandAlertDialog_Pelvizo, R.style.BrandAlertDialog_Chrysler,
            R.style.BrandAlertDialog_AlfaRomeo, R.style.BrandAlertDialog_Fiat, R.style.BrandAlertDialog_Jeep, R.style.BrandAlertDialog_Ram,
            R.style.BrandAlertDialog_Dodge, R.style.BrandAlertDialog_Srt};

    private BrandUtil() {
    }

    /** The brand as an index 0..7; unknown brands fall back to the flavour brand. */
    private static int index(int brand) {
        // An in-range brand is its own index: brand 5 gives 5, while -1 or 9 fall through to the
        // flavour brand.
        if (brand >= 0 && brand < BRAND_COUNT) {
            return brand;
        }
        PelvizoApp app = PelvizoApp.getInstance();
        // Without an application instance the flavour defaults to 0.
        int flavor = app == null ? 0 : app.getAppFlavorBrand();
        // A flavour outside 0 to 7 also becomes 0, so the result is always a valid index for the
        // eight-entry arrays.
        return flavor >= 0 && flavor < BRAND_COUNT ? flavor : 0;
    }

    private static int currentBrand() {
        PelvizoApp app = PelvizoApp.getInstance();
        // The current brand is returned raw; callers still pass it through index, so an
        // out-of-range value is corrected there.
        return app == null ? 0 : app.getCurrentBrand();
    }

    private static int flavorBrand() {
        PelvizoApp app = PelvizoApp.getInstance();
        return app == null ? 0 : app.getAppFlavorBrand();
    }

    private static String brandString(@ArrayRes int array, int brand) {
        Resources resources = PelvizoApp.getInstance().getResources();
        // The string array must have an entry at every index 0 to 7; a shorter array throws
        // ArrayIndexOutOfBoundsException for the brands it lacks.
        return resources.getStringArray(array)[index(brand)];
    }

    //region colours (colour resource ids unless a Context is given)

    @ColorRes
    public static int getBrandColorMain(int brand) {
        return MAIN_COLORS[index(brand)];
    }

    @ColorRes
    public static int getBrandColorMainPressed(int brand) {
        return PRESSED_COLORS[index(brand)];
    }

    @ColorRes
    public static int getBrandColorMainDisabled(int brand) {
        return DISABLED_COLORS[index(brand)];
    }

    /** Text in the brand colour on a light background. */
    @ColorRes
    public static int getBrandTextColor(int brand) {
        return MAIN_COLORS[index(brand)];
    }

    @ColorRes
    public static int getBrandDisabledTextColor(int brand) {
        // The brand argument is ignored; every brand gets the same resource, as in the two
        // foreground text getters below.
        return R.color.brand_disabled_text;
    }

    /** Text on a brand-coloured background. */
    @ColorRes
    public static int getBrandForegroundTextColor(int brand) {
        return R.color.brand_foreground_text;
    }

    @ColorRes
    public static int getBrandForegroundDisabledTextColor(int brand) {
        return R.color.brand_foreground_disabled_text;
    }

    @ColorRes
    public static int getCurrentBrandColor() {
        // Gives a resource id; the overload below turns it into a colour value using the given
        // context.
        return getBrandColorMain(currentBrand());
    }

    /** The current brand's main colour as a colour value. */
    public static int getCurrentBrandColor(Context context) {
        // ContextCompat.getColor resolves the id against the context's resources, so the context
        // must not be null.
        return ContextCompat.getColor(context, getCurrentBrandColor());
    }

    /** Colour resources by state: 0 enabled, 1 pressed, 2 disabled. */
    public static Map<Integer, Integer> getBrandColors(int brand) {
        // A fresh map is built on each call, keyed by state: for brand 3 it holds {0: main, 1:
        // pressed, 2: disabled}, each taken from index 3 of its array.
        Map<Integer, Integer> colors = new HashMap<>();
        colors.put(0, getBrandColorMain(brand));
        colors.put(1, getBrandColorMainPressed(brand));
        colors.put(2, getBrandColorMainDisabled(brand));
        return colors;
    }

    @StyleRes
    public static int getBrandAlertDialogStyle(int brand) {
        return ALERT_DIALOG_STYLES[index(brand)];
    }

    //endregion

    //region drawables

    @DrawableRes
    public static int getBrandIconDrawable(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandRightArrowDrawable(int brand) {
        return ARROWS[index(brand)];
    }

    @DrawableRes
    public static int getBrandShareIcon(int brand) {
        // Share, camera, PDF, manual, info, video and estimate icons, and the selected tab icons,
        // all return the same ICONS entry as the brand icon; giving one of them its own drawable
        // needs a separate array.
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandCameraIcon(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandPdfIcon(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandOwnersManual(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandInfoIcon(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandHowToVideosIcon(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandGetEstimationIcon(int brand) {
        return ICONS[index(brand)];
    }

    /** A bitmap (map markers are made from it). */
    @DrawableRes
    public static int getBrandMapPin(int brand) {
        return MAP_PINS[index(brand)];
    }

    /** A bitmap: the marker of the preferred dealer. */
    @DrawableRes
    public static int getBrandStarMapPin(int brand) {
        return STAR_MAP_PINS[index(brand)];
    }

    @DrawableRes
    public static int getBrandStarLargeEmpty(int brand) {
        return STARS_EMPTY[index(brand)];
    }

    @DrawableRes
    public static int getBrandStarLargeFilled(int brand) {
        return STARS_FILLED[index(brand)];
    }

    @DrawableRes
    public static int getBrandStarSmall(int brand) {
        return STARS_SMALL[index(brand)];
    }

    @DrawableRes
    public static int getBrandDashboardSelectedIcon(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandDashboardUnselectedIcon(int brand) {
        // The unselected tab icon is the same for every brand; only the selected variants vary by
        // brand.
        return R.drawable.brand_tab_unselected;
    }

    @DrawableRes
    public static int getBrandMaintenanceSelectedIcon(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandKnowledgeSelectedIcon(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandOfferSelectedIcon(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandShopSelectedIcon(int brand) {
        return ICONS[index(brand)];
    }

    @DrawableRes
    public static int getBrandMoreSelectedIcon(int brand) {
        return ICONS[index(brand)];
    }

    /** The vehicle picture shown when there is no picture of the vehicle itself. */
    @DrawableRes
    public static int getDefaultBrandImage(int brand) {
        return VEHICLES[index(brand)];
    }

    /** The shop banner: a band in the brand colour. */
    public static Drawable getShopBannerImage(Context context, int brand) {
        // A new drawable is built on each call; no size is set, so it fills whatever bounds the
        // view gives it, and its colour is read through the context at call time.
        GradientDrawable banner = new GradientDrawable();
        banner.setShape(GradientDrawable.RECTANGLE);
        banner.setColor(ContextCompat.getColor(context, getBrandColorMain(brand)));
        return banner;
    }

    //endregion

    //region names, numbers, addresses

    /** The brand's display name, e.g. "Jeep". */
    public static String getBrandName(int brand) {
        // The brand is normalised first, so an unknown brand is named as the flavour brand.
        return FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), index(brand));
    }

    /** The prefix of the brand's analytics keys. */
    public static String getBrandPackageName(int brand) {
        return brandString(R.array.brand_package_names, brand);
    }

    /** The name of the app of the flavour brand. */
    public static String getBrandedAppName() {
        // Uses the flavour brand, not the current one, so the app name stays the same when the
        // user switches brand.
        return brandString(R.array.brand_app_names, flavorBrand());
    }

    /** The dealer API's letter for the current brand. */
    public static String getDealerBrandCode() {
        // Based on the current brand, normalised by index.
        return FCABrandTools.getDealerAPIBrandLetter(PelvizoApp.getInstance(), index(currentBrand()));
    }

    public static String getBrandRoadsideAssistancePhoneNumber(int brand) {
        return brandString(R.array.brand_roadside_phone_numbers, brand);
    }

    public static String getBrandVINPhoneNumber(int brand) {
        return brandString(R.array.brand_vin_phone_numbers, brand);
    }

    /** Customer care of the current brand. */
    public static String getCustomerCareBrandNumber() {
        return brandString(R.array.brand_customer_care_phone_numbers, currentBrand());
    }

    /** Customer care of the brand whose dealer letter is the current dealer brand code. */
    public static String getCustomerCareBrandNumberUsingBrandCode() {
        // The dealer letter is computed from the current brand, then searched for in the
        // brand-ordered letter array.
        String code = getDealerBrandCode();
        String[] letters = PelvizoApp.getInstance().getResources().getStringArray(R.array.dealer_brand_letters);
        // The loop stops at the shorter of the letter array and the eight brands, so a longer
        // array cannot yield an index beyond the phone-number array. The first letter that matches
        // ignoring case wins: if the code equals letters[4], entry 4 of the customer care numbers
        // is returned.
        for (int brand = 0; brand < letters.length && brand < BRAND_COUNT; brand++) {
            if (letters[brand].equalsIgnoreCase(code)) {
                return brandString(R.array.brand_customer_care_phone_numbers, brand);
            }
        }
        // With no match, or with a null code (equalsIgnoreCase(null) is false), the number of the
        // current brand is used instead.
        return getCustomerCareBrandNumber();
    }

    public static String getFacebookProfileIdByCurrentBrand() {
        // These social page getters take no brand and always use the current brand.
        return brandString(R.array.brand_facebook_page_ids, currentBrand());
    }

    public static String getFacebookUrlByBrand() {
        return brandString(R.array.brand_facebook_urls, currentBrand());
    }

    public static String getTwitterIdByBrand() {
        return brandString(R.array.brand_twitter_ids, currentBrand());
    }

    public static String getTwitterUrlByBrand() {
        return brandString(R.array.brand_twitter_urls, currentBrand());
    }

    /** The vehicle protection (MVP) page of the current brand. */
    public static String getMVPURL() {
        return brandString(R.array.brand_mvp_urls, currentBrand());
    }

    public static String getPushNotificationApplicationId(int brand) {
        // The three push values are read by index from parallel arrays, so entry n of each must
        // belong to the same brand n.
        return brandString(R.array.brand_push_application_ids, brand);
    }

    public static String getPushNotificationAccessToken(int brand) {
        return brandString(R.array.brand_push_access_tokens, brand);
    }

    public static String getPushNotificationSenderId(int brand) {
        return brandString(R.array.brand_push_sender_ids, brand);
    }

    //endregion
}
