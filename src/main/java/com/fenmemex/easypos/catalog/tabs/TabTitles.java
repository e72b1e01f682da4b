package com.fenmemex.easypos.catalog.tabs;

import com.fenmemex.easypos.R;

public final class TabTitles {

    private static final Integer[] tabTitles;

    /**
     * Returns the shared array itself, so writing into it changes the titles for every caller.
     */
    public static final Integer[] getTabTitles() {
        return tabTitles;
    }

    static {
        // The order must match TabPagerAdapter positions 0, 1 and 2.
        tabTitles = new Integer[]{Integer.valueOf(R.string.tab_items), Integer.valueOf(R.string.tab_categories), Integer.valueOf(R.string.discounts)};
    }
}
