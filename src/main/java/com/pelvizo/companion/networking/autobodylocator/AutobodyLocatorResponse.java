/*
 * Gson target for the shop search body; shop_list is filled from the JSON key of the same name.
 */
package com.pelvizo.companion.networking.autobodylocator;

import java.util.ArrayList;

public class AutobodyLocatorResponse {

    ArrayList<AutobodyShop> shop_list;

    public ArrayList<AutobodyShop> getShopList() {
        return shop_list;
    }
}
