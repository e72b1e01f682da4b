/*
 * Robolectric tests for the report screen. Each test seeds an AgentStore with catalog stock
 * through addItem and with orders through the order helper, then starts ReportActivity with an
 * admin flag. It reads both report tables back as flat strings through rows(). The tests cover how
 * order lines, totals and remaining stock are worked out, the confirm-then-delete flow that only
 * admin mode offers, and export running without a storage permission request.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.Item;
import com.fenmemex.easypos.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    private final AgentStore store = new AgentStore(RuntimeEnvironment.getApplication());

    @Test
    public void showsSalesAndRemainingStockThenRemovesAllOrders() {
        // Catalog stock for Tea is 10. The items table shows this figure minus the sold quantity
        // as "Remaining".
        store.addItem(item(1, "Tea", "10"));
        // 10 % of 19.55 is 1.955: the receipt rounds it half up to 1.96 and shows 17.59.
        order(7, "T1", "19.55", "10%", "1.76", item(1, "Tea", "0.25"), item(100005, "Cake", "1"));
        // Admin mode is needed here so that the zero button later opens the confirmation dialog.
        Activity report = start(true);
        assertEquals(Arrays.asList("Order|User|$", "-", "7|T1|17.59", "-",
                "Sub total||17.59", "Tax||1.76", "Net total||19.35", "-"), rows(report, R.id.salesReportTable));
        // Quantities are shown to one decimal place, so 0.25 becomes 0.3 and 10 - 0.25 = 9.75
        // becomes 9.8. Cake (id 100005) was never added to the catalog, so its remaining cell
        // reads "Not in catalog".
        assertEquals(Arrays.asList("Name|Qty|Remaining", "-", "Tea|0.3|9.8", "Cake|1.0|Not in catalog", "-"),
                rows(report, R.id.itemsReportTable));

        // In admin mode the click only asks for confirmation; nothing is deleted until the
        // positive button is pressed.
        report.findViewById(R.id.buttonZero).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(report.getString(R.string.delete_question_report),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the deletion before the assertions read the store
        // and the tables.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.getOrders().isEmpty());
        // With no orders, the header and divider rows remain and every total falls to 0.00.
        assertEquals(Arrays.asList("Order|User|$", "-", "-", "Sub total||0.00", "Tax||0.00", "Net total||0.00", "-"),
                rows(report, R.id.salesReportTable));
        assertEquals(Arrays.asList("Name|Qty|Remaining", "-", "-"), rows(report, R.id.itemsReportTable));
        assertEquals(report.getString(R.string.zero), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mergesItemsAcrossOrdersAndRemoveDoesNothingOutsideAdmin() {
        store.addItem(item(1, "Tea", "10"));
        // A rate without "%" acts as a fixed amount: 30.00 - 5 gives 25.00. The empty rate on
        // order 2 leaves its 10.00 untouched.
        order(1, "A", "30.00", "5", "2.50", item(1, "Tea", "2"));
        order(2, "B", "10.00", "", "1.00", item(1, "Tea", "1.5"));
        Activity report = start(false);
        // The totals are 25.00 + 10.00 = 35.00 and tax 2.50 + 1.00 = 3.50, so the net is 38.50.
        assertEquals(Arrays.asList("Order|User|$", "-", "1|A|25.00", "2|B|10.00", "-",
                "Sub total||35.00", "Tax||3.50", "Net total||38.50", "-"), rows(report, R.id.salesReportTable));
        // Tea sold in both orders (2 + 1.5) merges into one row of 3.5, leaving 10 - 3.5 = 6.5.
        assertEquals(Arrays.asList("Name|Qty|Remaining", "-", "Tea|3.5|6.5", "-"), rows(report, R.id.itemsReportTable));

        report.findViewById(R.id.buttonZero).performClick();
        // Outside admin mode the zero button opens no dialog and both orders remain in the store.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, store.getOrders().size());
    }

    @Test
    public void exportAsksForNoLegacyStoragePermission() {
        Activity report = start(true);
        report.findViewById(R.id.buttonReport).performClick();
        // Export must complete its click without calling requestPermissions.
        assertNull(shadowOf(report).getLastRequestedPermission());
    }

    /**
     * setup() drives the activity through create, start and resume. The extra chooses admin or
     * user mode.
     */
    private static Activity start(boolean admin) {
        return Robolectric.buildActivity(ReportActivity.class,
                new Intent().putExtra("user_mode_admin", admin)).setup().get();
    }

    /**
     * The same helper builds catalog stock (count = units on hand) and order lines (count = units
     * sold).
     */
    private static Item item(int id, String name, String count) {
        Item item = new Item(id);
        item.setName(name);
        item.setCount(new BigDecimal(count));
        return item;
    }

    /**
     * The rate is passed as raw text: "10%" is a percentage, "5" a fixed amount and "" no
     * discount. The items are wrapped in an ArrayList so the order holds a resizable list rather
     * than the fixed-size view that Arrays.asList returns.
     */
    private void order(int id, String counter, String price, String rate, String tax, Item... items) {
        Order order = new Order(id);
        order.setCounter(counter);
        order.setPrice(new BigDecimal(price));
        order.setDiscountRate(rate);
        order.setTax(new BigDecimal(tax));
        order.setItems(new ArrayList<>(Arrays.asList(items)));
        store.saveOrder(order);
    }

    /** Each table row as its cells joined by "|"; a divider line as "-". */
    private static List<String> rows(Activity activity, int tableId) {
        TableLayout table = activity.findViewById(tableId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View child = table.getChildAt(i);
            // Any child that is not a TableRow, such as a divider view, is recorded as "-".
            if (!(child instanceof TableRow)) {
                rows.add("-");
                continue;
            }
            StringBuilder row = new StringBuilder();
            for (int j = 0; j < ((TableRow) child).getChildCount(); j++) {
                // Every cell is cast to TextView, so a row holding any other view type would throw
                // ClassCastException.
                row.append(j > 0 ? "|" : "").append(((TextView) ((TableRow) child).getChildAt(j)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }
}
