/*
 * Holds string resource ids for the tab titles, ordered to match TabPagerAdapter's page positions.
 */
package com.fenmemex.easypos.catalog.tabs;

import com.fenmemex.easypos.R;

public final class TabTitles {

    private static final Integer[] tabTitles;

    public static final Integer[] getTabTitles() {
        return tabTitles;
    }

    static {
        tabTitles = new Integer[]{R.string.tab_items, R.string.tab_categories, R.string.discounts};
    }
}
