/*
 * Maps an integer brand index to brand strings stored in parallel string-array resources, one
 * array per kind of name or id, and maps a brand name back to an index. Every string getter goes
 * through getStringFromBrandArray, so the same index picks the same position in each array and
 * returns null past its end. getFCABrandFromSimpleName searches the lower-case names array and
 * passes the matching position through getDefBrandFromInt.
 */
package com.obdaren.fcaclient.util;

import android.app.Application;

import com.obdaren.fcaclient.R;

public class FCABrandTools
{
    public static String getBrandTweddleName(Application app, int brand)
    {
        return getStringFromBrandArray(app, brand,R.array.brand_tweddle_names);
    }

    public static String getBrandCappedTweddleName(Application app, int brand)
    {
        // Upper-cases the first character; null or empty names are returned unchanged by the else
        // branch. For "alfa_romeo" the result "Alfa_romeo" matches below ignoring case, so
        // "Alfa_Romeo" is returned instead; "abc" gives "Abc".
        String s = getStringFromBrandArray(app,brand,R.array.brand_tweddle_names);
        if( s != null && !s.isEmpty())
        {
            String newStr = s.substring(0,1).toUpperCase() + s.substring(1);
            if(newStr.equalsIgnoreCase("Alfa_romeo")) return "Alfa_Romeo";
            return (s.substring(0,1).toUpperCase() + s.substring(1));
        }
        else
        {
            return s;
        }
    }

    public static String getBrandTweddleDisplayName(Application app, int brand)
    {
        return getStringFromBrandArray(app, brand, R.array.brand_tweddle_display_names);
    }

    public static String getBrandSimpleLCName(Application app, int brand)
    {
        return getStringFromBrandArray(app, brand, R.array.brand_simple_lc_names);
    }

    public static String getFCAAPIBrandLetter(Application app, int brand)
    {
        return getStringFromBrandArray(app, brand, R.array.fca_brand_letters);
    }

    public static String getDealerAPIBrandLetter(Application app, int brand)
    {
        return getStringFromBrandArray(app, brand, R.array.dealer_brand_letters);
    }

    public static String getBrandDisplayName(Application app, int brand)
    {
        return getStringFromBrandArray(app, brand, R.array.brand_display_names);
    }

    public static String getBrandFCAWebsiteName(Application app, int brand)
    {
        return getStringFromBrandArray(app, brand, R.array.brand_website_names);
    }

    public static String getBrandAppId(Application app, int brand)
    {
        return getStringFromBrandArray(app, brand, R.array.brand_app_ids);
    }

    public static String getBrandRegisterSocialAppId(Application app, int brand)
    {
        return getStringFromBrandArray(app, brand, R.array.brand_social_register_app_ids);
    }

    public static String getRegistrationBrandAppId(Application app, int brand)
    {
        return getStringFromBrandArray(app, brand, R.array.brand_register_ids);
    }

    private static String getStringFromBrandArray(Application app, int brand, int arrayId)
    {
        String[] array = app.getResources().getStringArray(arrayId);
        // Only the upper bound is checked: an index at or past the array's length yields null
        // instead of throwing, so callers must handle null.
        if(brand < array.length)
        {
            return array[brand];
        }
        else
        {
            return null;
        }
    }

    public static int getFCABrandFromSimpleName(Application app, String brandName)
    {
        // A null name and a name not found both fall back to 1. "Alfa Romeo" with a space is
        // matched first and returns 2 without reading resources. A name matching position 3
        // returns 3.
        if(brandName == null) return 1;
        if("Alfa Romeo".equalsIgnoreCase(brandName)) return 2;
        String[] brandNames = app.getResources().getStringArray(R.array.brand_simple_lc_names);
        for(int i=0;i<brandNames.length;i++)
        {
            if(brandName.equalsIgnoreCase(brandNames[i]))
            {
                return getDefBrandFromInt(i);
            }
        }
        return 1;
    }

    public static int getDefBrandFromInt(int index)
    {
        // Positions 0 through 7 map to themselves; any other value, including negatives and 8 or
        // more, falls back to 0.
        switch (index)
        {
            case 0: return 0;
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 5: return 5;
            case 6: return 6;
            case 7: return 7;
            default: return 0;
        }
    }
}
