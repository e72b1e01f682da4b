/*
 * Shows the stored catalog items as three-line text rows and, only in admin mode, lets the user
 * tap a row to edit that item, long-press it to delete it after a yes/no dialog, or use the
 * floating button to add a new item. The adapter rows and the items list are filled together by
 * reloadItems, so a row position from the ListView indexes the same item in both. reloadItems runs
 * on every onResume, so rows refresh after returning from AddItemActivity, and deleteItem calls it
 * directly. Admin mode comes from the "user_mode_admin" launch extra, which onCreate requires.
 */
package com.fenmemex.easypos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.CommonMethods;
import com.fenmemex.easypos.model.Item;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CatalogListActivity extends AppCompatActivity {
    private Context context;
    /**
     * Overwritten in onCreate from the launch extras; when false, every tap, long press and button
     * handler returns without doing anything.
     */
    private boolean adminMode = true;
    private Bundle extras;
    private ArrayAdapter<String> adapter;
    /**
     * Holds the Item objects in the same order as the adapter's row strings; it stays null until
     * reloadItems gets a non-null list from the store.
     */
    private ArrayList<Item> items;
    private final AdapterView.OnItemClickListener itemClickListener;
    private final AdapterView.OnItemLongClickListener itemLongClickListener;
    /**
     * Maps view ids to views already found by findCachedView, so repeated lookups skip
     * findViewById.
     */
    public Map<Integer, View> viewCache;
    public CatalogListActivity() {
        // Both listeners capture this instance; onCreate attaches them to the list view.
        itemClickListener = (parent, view, which, rowId) -> openItemEditor(this, parent, view, which, rowId);
        itemLongClickListener = (parent, view, which, rowId) -> confirmDeleteItem(this, parent, view, which, rowId);
        viewCache = new LinkedHashMap<>();
    }

    /**
     * Replaces this activity's own intent via setIntent, so getIntent afterwards returns the
     * editor intent rather than the launch intent. Type 1 and request code 1 mark an edit of the
     * tapped item's id.
     */
    private static final void openItemEditor(CatalogListActivity catalogListActivity, AdapterView<?> parent, View view, int which, long rowId) {
        Intrinsics.checkNotNullParameter(catalogListActivity, "this$0");
        if (catalogListActivity.adminMode) {
            catalogListActivity.setIntent(new Intent(catalogListActivity.context, AddItemActivity.class));
            Intent intent = catalogListActivity.getIntent();
            CommonMethods commonMethods = CommonMethods.INSTANCE;
            ArrayList<Item> arrayList = catalogListActivity.items;
            // Rows exist only after reloadItems has set items, so a tapped row always has a
            // matching entry here.
            if (arrayList == null) {
                Intrinsics.throwUninitializedPropertyAccessException("arrayList");
                throw null;
            }
            intent.putExtra(commonMethods.getID(), arrayList.get(which).getId());
            catalogListActivity.getIntent().putExtra(commonMethods.getTYPE(), 1);
            catalogListActivity.startActivityForResult(catalogListActivity.getIntent(), 1);
        }
    }

    /**
     * Returns true even outside admin mode, so the long press is always consumed and no ordinary
     * tap follows it.
     */
    private static final boolean confirmDeleteItem(CatalogListActivity catalogListActivity, AdapterView<?> parent, View view, int which, long rowId) {
        Intrinsics.checkNotNullParameter(catalogListActivity, "this$0");
        if (catalogListActivity.adminMode) {
            // One listener serves both buttons and captures the row position at the moment the
            // dialog opens; deleteItem decides by which button was pressed.
            DialogInterface.OnClickListener dialogClickListener = (dialog, button) -> deleteItem(catalogListActivity, which, dialog, button);
            AlertDialog.Builder builder = new AlertDialog.Builder(catalogListActivity);
            StringBuilder sb = new StringBuilder();
            sb.append(catalogListActivity.getString(R.string.delete_question_item));
            sb.append(' ');
            ArrayList<Item> arrayList = catalogListActivity.items;
            if (arrayList == null) {
                Intrinsics.throwUninitializedPropertyAccessException("arrayList");
                throw null;
            }
            // The message is the localized question followed by a space and the item's code.
            sb.append(arrayList.get(which).getCode());
            builder.setMessage(sb.toString());
            builder.setPositiveButton(catalogListActivity.getString(R.string.yes), dialogClickListener);
            builder.setNegativeButton(catalogListActivity.getString(R.string.no), dialogClickListener);
            builder.show();
        }
        return true;
    }

    /**
     * Only the Yes button (DialogInterface.BUTTON_POSITIVE) deletes. No just closes the
     * dialog.
     */
    private static final void deleteItem(CatalogListActivity catalogListActivity, int which, DialogInterface dialog, int button) {
        Intrinsics.checkNotNullParameter(catalogListActivity, "this$0");
        if (button == DialogInterface.BUTTON_POSITIVE) {
            AgentStore agentStore = new AgentStore(catalogListActivity);
            ArrayList<Item> arrayList = catalogListActivity.items;
            if (arrayList == null) {
                Intrinsics.throwUninitializedPropertyAccessException("arrayList");
                throw null;
            }
            // Deletes by the item's id in the store, then reloadItems re-reads it so both the rows
            // and items drop the entry before the toast shows.
            agentStore.deleteItem(arrayList.get(which).getId());
            catalogListActivity.reloadItems();
            Toast.makeText(catalogListActivity, R.string.item_deleted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Type 0 and request code 0 tell AddItemActivity to create a new item instead of editing one.
     */
    private static final void openAddItem(CatalogListActivity catalogListActivity, View view) {
        Intrinsics.checkNotNullParameter(catalogListActivity, "this$0");
        if (catalogListActivity.adminMode) {
            catalogListActivity.setIntent(new Intent(catalogListActivity.context, AddItemActivity.class));
            catalogListActivity.getIntent().putExtra(CommonMethods.INSTANCE.getTYPE(), 0);
            catalogListActivity.startActivityForResult(catalogListActivity.getIntent(), 0);
        }
    }

    /**
     * Rebuilds every row from the store: code, name and price, with the price prefixed by the
     * "currency" preference or, if that is unset, by the symbol of the default locale's currency.
     */
    private final void reloadItems() {

        // Falls back to USD when the default locale has no usable currency
        Currency currency;
        try {
            currency = Currency.getInstance(Locale.getDefault());
            Intrinsics.checkNotNullExpressionValue(currency, "{\n            Currency.g…e.getDefault())\n        }");
        } catch (NullPointerException | IllegalArgumentException e) {
            currency = Currency.getInstance(new Locale("en", "US"));
            Intrinsics.checkNotNullExpressionValue(currency, "{\n            Currency.g…le(\"en\", \"US\"))\n        }");
        }

        // When the store returns null, nothing is cleared, so the old rows and the old items list
        // stay as they were.
        if (new AgentStore(this).getItems() != null) {
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("arrayAdapter");
                throw null;
            }
            // Clearing first keeps rows from being added again on each resume.
            adapter.clear();
            ArrayList<Item> arrayList = new AgentStore(this).getItems();
            Intrinsics.checkNotNull(arrayList);
            items = arrayList;
            if (arrayList == null) {
                Intrinsics.throwUninitializedPropertyAccessException("arrayList");
                throw null;
            }
            for (Item item : arrayList) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                Intrinsics.checkNotNull(sharedPreferences);
                // The label paddings differ so the colons roughly line up; the currency symbol is
                // joined to the price with no space between them.
                String rowText = getString(R.string.item_code) + "  \t: " + item.getCode() + "\n" +
                        getString(R.string.item_name) + " \t: " + item.getName() + "\n" +
                        getString(R.string.price) + "           \t: " + sharedPreferences.getString("currency", currency.getSymbol()) + item.getPrice();
                if (adapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("arrayAdapter");
                    throw null;
                }
                adapter.add(rowText);
            }
        }
    }

    /**
     * A view missing from the layout returns null and is not cached, so later calls look it up
     * again.
     */
    public View findCachedView(int id) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view == null) {
                view = null;
            } else {
                map.put(id, view);
            }
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before any lookup; the toolbar becomes the action bar, which is
        // why getSupportActionBar is not null below.
        setContentView(R.layout.activity_catalog_list);
        setSupportActionBar((Toolbar)findCachedView(R.id.toolbar));
        this.context = this;
        ActionBar actionBar = getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.extras = getIntent().getExtras();
        // Throws if the activity was started without extras; a missing "user_mode_admin" key reads
        // as false.
        Intrinsics.checkNotNull(extras);
        this.adminMode = extras.getBoolean("user_mode_admin");
        // Each row is inflated from R.layout.category_item, which ArrayAdapter fills with the row
        // string.
        this.adapter = new ArrayAdapter<>(this, R.layout.category_item);
        ListView listView = (ListView) findViewById(R.id.items_list);
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("arrayAdapter");
            throw null;
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        ((FloatingActionButton)findCachedView(R.id.fab)).setOnClickListener((view ) -> openAddItem(this, view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // The up arrow in the toolbar acts the same as the back button.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Runs after onCreate on first display and again on every return, including from
        // AddItemActivity.
        reloadItems();
    }
}
