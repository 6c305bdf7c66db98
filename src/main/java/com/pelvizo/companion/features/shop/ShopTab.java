/*
 * Defines the shop tab for the tab manager: its tab key, a ShopFragmentHome as root fragment, and
 * the keys under which the tab's fragment stack and home fragment are tracked.
 */
package com.pelvizo.companion.features.shop;

import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;

public class ShopTab extends TabManager {
    public ShopTab(ToolbarFragmentActivity activity) {
        super(activity);
    }

    @Override
    public Object getTab() {
        // Returned as a boxed Integer because getTab is typed as Object.
        return 4;
    }

    @Override
    public PelvizoFragment createHomeFragment() {
        return new ShopFragmentHome();
    }

    public static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_shop";
    private static final String TAG_FRAGMENT_HOME = "tag_fragment_shop_home";

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }
}
