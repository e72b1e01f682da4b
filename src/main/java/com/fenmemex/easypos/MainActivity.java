/*
 * Hosts the catalog as a tabbed pager and routes the options menu to the app's other screens.
 * adminMode is read once from the launching intent and passed on to the tab adapter and to the
 * list, report and settings screens; it also gates the floating button. The catalog grid is pushed
 * as a fragment on the back stack, and a listener hides the pager while any entry is there. The
 * orders entry lists every saved order and reopens the chosen one in the order screen with TYPE 1.
 */
package com.fenmemex.easypos;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.fenmemex.easypos.catalog.tabs.TabPagerAdapter;
import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.CommonMethods;
import com.fenmemex.easypos.model.Order;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

/**
 * Catalog tabs (items, categories, discounts), a FAB that adds the kind of the tab shown in admin
 * mode, and a menu to every other screen.
 */
public final class MainActivity extends AppCompatActivity {
    /**
     * False unless the launching intent carries user_mode_admin as true; while false the floating
     * button does nothing.
     */
    private boolean adminMode;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        adminMode = getIntent().getBooleanExtra("user_mode_admin", false);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(this, getSupportFragmentManager(), adminMode));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        // The catalog grid is added over the tabs; the pager is hidden while it is on the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> viewPager.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.INVISIBLE));
        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(view -> addForTab());
    }

    private void addForTab() {
        if (adminMode) {
            int tab = viewPager.getCurrentItem();
            // Tab position 1 opens categories, 2 opens discounts, and 0 or any other position
            // opens items.
            Class<?> screen = tab == 1 ? AddCategoryActivity.class : tab == 2 ? AddDiscountActivity.class : AddItemActivity.class;
            // TYPE 0 tells each add screen to build a new record rather than load a stored one.
            startActivity(new Intent(this, screen).putExtra(CommonMethods.INSTANCE.getTYPE(), 0));
        }
    }

    private void showOrders() {
        // Kept in a local so the click handler indexes the same list the names were built from;
        // which is a position in both.
        ArrayList<Order> orders = new AgentStore(this).getOrders();
        String[] names = new String[orders.size()];
        for (int i = 0; i < names.length; i++) {
            Order order = orders.get(i);
            // Id, counter and name joined by two spaces, for example "3  Counter 1  Table 5".
            names[i] = order.getId() + "  " + order.getCounter() + "  " + order.getName();
        }
        new AlertDialog.Builder(this).setTitle(R.string.menu_orders).setItems(names, (dialog, which) ->
                startActivity(new Intent(this, AddOrderActivity.class).putExtra(CommonMethods.INSTANCE.getTYPE(), 1)
                        .putExtra(CommonMethods.INSTANCE.getID(), orders.get(which).getId()))).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Fetched once for the profile and support entries; null means nobody is signed in.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        switch (menuItem.getItemId()) {
            case R.id.action_new_order:
                startActivity(new Intent(this, AddOrderActivity.class).putExtra(CommonMethods.INSTANCE.getTYPE(), 0));
                return true;
            case R.id.action_orders:
                showOrders();
                return true;
            case R.id.action_item_list:
                startActivity(new Intent(this, CatalogListActivity.class).putExtra("user_mode_admin", adminMode));
                return true;
            case R.id.action_catalog:
                // The transaction goes on the back stack, so back removes the grid and the
                // listener set in onCreate shows the pager again.
                getSupportFragmentManager().beginTransaction().add(R.id.container, CatalogListFragment.companion.newInstance(2))
                        .addToBackStack(null).commit();
                return true;
            case R.id.action_report:
                startActivity(new Intent(this, ReportActivity.class).putExtra("user_mode_admin", adminMode));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class).putExtra("user_mode_admin", adminMode));
                return true;
            case R.id.action_profile:
                // onActivityResult toasts the Result text of any returned intent, whatever the
                // request code.
                startActivityForResult(new Intent(this, user != null ? AgentActivity.class : SignInActivity.class), 1);
                return true;
            case R.id.action_support:
                Intent support = new Intent(this, SupportActivity.class);
                if (user != null) {
                    // USER_ID is added only for a signed-in user; otherwise the support screen
                    // starts without it.
                    support.putExtra(CommonMethods.INSTANCE.getUSER_ID(), user.getUid());
                }
                startActivity(support);
                return true;
            case R.id.action_payment_types:
                startActivity(new Intent(this, PaymentTypeActivity.class));
                return true;
            case R.id.action_purchase_settings:
                startActivity(new Intent(this, SettingsPurchaseActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AgentActivity and SignInActivity report what happened in the "Result" extra.
        if (data != null) {
            Toast.makeText(this, data.getStringExtra("Result"), Toast.LENGTH_SHORT).show();
        }
    }
}
