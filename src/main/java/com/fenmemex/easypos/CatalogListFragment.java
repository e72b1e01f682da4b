/*
 * Shows the catalog items from AgentStore in a RecyclerView, either as a grid or as a
 * single-column list. Companion.newInstance puts the column count into the fragment's arguments.
 * onCreate reads the count back before any view exists. onCreateView then picks the layout manager
 * from it and attaches a CatalogAdapter over items freshly loaded from the store.
 */
package com.fenmemex.easypos;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.Item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A fragment representing a list of Items.
 */
public final class CatalogListFragment extends Fragment {

    /**
     * This default of 2 columns applies only when no arguments bundle was set.
     */
    private int columnCount = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A bundle without the key yields 0, which onCreateView treats as a single list.
            columnCount = arguments.getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // For example, a count of 3 gives a three-column grid, while 0 or 1 gives a vertical
            // list.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // Items are read again from AgentStore every time the view is created.
            AgentStore store = new AgentStore(context);
            ArrayList<Item> items = store.getItems();
            // Fails with NullPointerException, before any adapter is attached, if the store
            // returns no list.
            Objects.requireNonNull(items);
            recyclerView.setAdapter(new CatalogAdapter(items));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }


    /**
     * The single shared factory instance; the private constructor keeps it the only one.
     */
    public static final Companion companion = new Companion();
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Called from onDestroyView.
     */
    public void clearViewCache() {
        this.viewCache.clear();
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Stores columnCount under ARG_COLUMN_COUNT in a new bundle, which onCreate later reads back.
         */
        public CatalogListFragment newInstance(int columnCount) {

            CatalogListFragment fragment = new CatalogListFragment();
            Bundle args = new Bundle();
            args.putInt(CatalogListFragment.ARG_COLUMN_COUNT, columnCount);
            fragment.setArguments(args);

            return fragment;
        }
    }

    /**
     * Bundle key shared by newInstance and onCreate, so both must use this constant.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
}
