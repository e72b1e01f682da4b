/*
 * Tests MainActivity's tabs, floating button and menu. The static main helper builds the activity
 * with the user_mode_admin extra and drains the main looper, and the other screen tests share it.
 * started and menu check and return the next started intent. Firebase auth is signed out before
 * each test because the profile and support entries depend on it. Signed out, profile opens
 * SignInActivity and support gets no USER_ID. After sign-in, profile opens AgentActivity and
 * support carries the uid. The last test recreates the activity and checks that each tab's row
 * still opens its editor.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.Category;
import com.fenmemex.easypos.model.Discount;
import com.fenmemex.easypos.model.Order;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void signOut() {
        // Starts each test signed out, so the signed-out menu results do not depend on earlier
        // tests.
        FirebaseAuth.getInstance().signOut();
    }

    static MainActivity main(boolean admin) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("user_mode_admin", admin)).setup().get();
        // Runs queued main-looper work, such as filling the tabs, before a test touches the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Each call takes the next intent off the queue, so consecutive checks see consecutive
        // starts. If nothing started, the test fails here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent menu(Activity activity, int id, Class<?> screen) {
        shadowOf(activity).clickMenuItem(id);
        return started(activity, screen);
    }

    @Test
    public void tabsAndFabAddTheKindShown_onlyInAdminMode() {
        MainActivity activity = main(true);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab indices 0 to 2 are Items, Categories and Discounts, which the other tests rely on.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Items", tabs.getTabAt(0).getText().toString());
        assertEquals("Categories", tabs.getTabAt(1).getText().toString());
        assertEquals("Discounts", tabs.getTabAt(2).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        Class<?>[] screens = {AddItemActivity.class, AddCategoryActivity.class, AddDiscountActivity.class};
        for (int tab = 0; tab < 3; tab++) {
            pager.setCurrentItem(tab);
            activity.findViewById(R.id.fab).performClick();
            // The floating button opens the editor for the current tab in add mode (TYPE 0).
            assertEquals(0, started(activity, screens[tab]).getIntExtra("TYPE", -1));
        }

        MainActivity user = main(false);
        // In user mode the floating button starts nothing.
        user.findViewById(R.id.fab).performClick();
        assertNull(shadowOf(user).getNextStartedActivity());
        // The item list is told it is not in admin mode.
        assertFalse(menu(user, R.id.action_item_list, CatalogListActivity.class).getBooleanExtra("user_mode_admin", true));
    }

    @Test
    public void menuEntriesStartTheirScreensWithExtras() {
        Order order = new Order(77);
        order.setName("Table 7");
        MainActivity activity = main(true);
        // The order is saved after the activity exists, so the orders dialog must read the store
        // when the menu item is clicked.
        new AgentStore(activity).saveOrder(order);

        assertEquals(0, menu(activity, R.id.action_new_order, AddOrderActivity.class).getIntExtra("TYPE", -1));
        shadowOf(activity).clickMenuItem(R.id.action_orders);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, dialog.getListView().getCount());
        // Only the end of the entry is checked; it ends with the order's name.
        assertTrue(dialog.getListView().getAdapter().getItem(0).toString().endsWith("Table 7"));
        // Picking the entry reopens that order in edit mode with its id.
        dialog.getListView().performItemClick(null, 0, 0);
        Intent reopen = started(activity, AddOrderActivity.class);
        assertEquals(1, reopen.getIntExtra("TYPE", -1));
        assertEquals(77, reopen.getIntExtra("ID", -1));

        assertTrue(menu(activity, R.id.action_item_list, CatalogListActivity.class).getBooleanExtra("user_mode_admin", false));
        assertTrue(menu(activity, R.id.action_report, ReportActivity.class).getBooleanExtra("user_mode_admin", false));
        assertTrue(menu(activity, R.id.action_settings, SettingsActivity.class).getBooleanExtra("user_mode_admin", false));
        menu(activity, R.id.action_payment_types, PaymentTypeActivity.class);
        menu(activity, R.id.action_purchase_settings, SettingsPurchaseActivity.class);
        // Signed out, support is started without a user id.
        assertFalse(menu(activity, R.id.action_support, SupportActivity.class).hasExtra("USER_ID"));
        Intent signIn = menu(activity, R.id.action_profile, SignInActivity.class);
        // The text in the result's "Result" extra is shown as a toast.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("Result", "Signed in"));
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Creating and signing in a user gives a current user, which switches profile to
        // AgentActivity and adds the uid to support.
        auth.createUserWithEmailAndPassword("t1main@example.com", "pw1234");
        auth.signInWithEmailAndPassword("t1main@example.com", "pw1234");
        menu(activity, R.id.action_profile, AgentActivity.class);
        assertEquals(auth.getCurrentUser().getUid(),
                menu(activity, R.id.action_support, SupportActivity.class).getStringExtra("USER_ID"));
    }

    @Test
    public void recreatedTabsStayEditable() {
        AgentStore store = new AgentStore(RuntimeEnvironment.getApplication());
        // The ids 501 to 503 make the row id on tab t equal to 501 + t.
        store.addItem(AddOrderActivityTest.item(501, 12, "Tea", "2.50"));
        Category category = new Category(502);
        category.setName("Drinks");
        store.addCategory(category);
        Discount discount = new Discount(503);
        discount.setName("Happy hour");
        store.addDiscount(discount);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("user_mode_admin", true)).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // As on a rotation: the system re-creates the activity and its tab fragments.
        controller.recreate();
        MainActivity activity = controller.get();
        Class<?>[] editors = {AddItemActivity.class, AddCategoryActivity.class, AddDiscountActivity.class};
        for (int tab = 0; tab < 3; tab++) {
            ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
            // Each restored row must still open its editor for the matching id.
            activity.findViewById(501 + tab).performClick();
            ItemsTest.assertEditor(shadowOf(activity).getNextStartedActivity(), editors[tab], 501 + tab);
        }
    }
}
