/*
 * Feeds a tab pager its fragments and titles. getItem and getPageTitle both use the pager
 * position, so the order of the switch cases and the order of the TabTitles array must agree.
 */
package com.fenmemex.easypos.catalog.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fenmemex.easypos.CategoryListFragment;
import com.fenmemex.easypos.DiscountListFragment;
import com.fenmemex.easypos.ItemListFragment;

/**
 * Three tabs: items, categories and discounts. Each fragment is created with the same editable
 * flag.
 */
public final class TabPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final boolean editable;

    public TabPagerAdapter(Context context, FragmentManager fm, boolean editable) {
        super(fm);

        this.context = context;
        this.editable = editable;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new ItemListFragment(editable);
                break;

            case 1:
                fragment = new CategoryListFragment(editable);
                break;

            case 2:
                fragment = new DiscountListFragment(editable);
                break;

            // Positions outside 0 to 2 fall back to the item list; getCount returning 3 keeps the
            // pager from asking for them.
            default:
                fragment = new ItemListFragment(editable);
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must equal the length of the TabTitles array, which getPageTitle indexes.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Converts the resource id at this position into display text.
        return context.getResources().getString(TabTitles.getTabTitles()[position]);
    }
}
