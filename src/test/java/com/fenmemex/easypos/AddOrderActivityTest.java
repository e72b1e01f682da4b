/*
 * Drives the order screen under Robolectric through its dialogs and floating menu, then reads its
 * heading and items tables back as pipe-joined text rows. Before each test tax is switched on at a
 * rate of 0.10, and items, discounts or whole orders are written to the local store before the
 * screen opens. Helpers press dialog buttons and then idle the main looper so posted work finishes
 * before rows are read. The cases cover a full order with edits, deletion, two discounts, tax,
 * payment and reopening; a cancelled table dialog; invalid input; and the order of rounding.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.CommonMethods;
import com.fenmemex.easypos.model.Discount;
import com.fenmemex.easypos.model.Item;
import com.fenmemex.easypos.model.Order;
import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddOrderActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on the application context, so it opens the same preferences file as the activity's
     * own store.
     */
    private final AgentStore store = new AgentStore(context);

    @Before
    public void taxOn() {
        // commit writes synchronously, so the tax settings are in place before any activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("tax", true).putString("tax_rate", "0.10").commit();
    }

    @Test
    public void orderWithLinesDiscountsTaxPaymentAndReopen() {
        store.addItem(item(1, 7, "Tea", "2.50"));
        store.addItem(item(2, 8, "Cake", "4.00"));
        store.addDiscount(discount(1, true, "10"));
        store.addDiscount(discount(2, false, "2"));
        // TYPE 0 starts a new order, and the screen opens with a dialog asking for customer and
        // counter.
        AddOrderActivity activity = open(0, 0);

        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextNameInput)).setText("Table 5");
        assertEquals("Counter 1", text(dialog, R.id.editTextCounterInput));
        ok(dialog);
        assertTrue(rows(activity, R.id.headingTable).contains("Customer|Table 5"));

        dialog = addDialog(activity, "7", "2");
        assertEquals("Tea", text(dialog, R.id.textViewItemNameInput));
        assertEquals("2.50", text(dialog, R.id.editTextPriceInput));
        ok(dialog);
        // 2 x 2.50 gives the 5.00 line total.
        assertTrue(rows(activity, R.id.itemsTable).contains("2.50|X 2|5.00"));

        // Relies on item rows getting view ids counted from 1; clicking the first opens its
        // quantity editor.
        activity.findViewById(1).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextQuantityInput)).setText("4");
        ok(dialog);
        ok(addDialog(activity, "8", "1"));
        // Tea at 4 is 10.00 and one Cake adds 4.00, so the subtotal is 14.00.
        assertTrue(rows(activity, R.id.itemsTable).contains("Sub total||14.00"));

        // A long click on the second row, Cake, asks to delete it; OK removes the row and shows
        // the Deleted toast.
        activity.findViewById(2).performLongClick();
        ok(latestDialog());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        List<String> rows = rows(activity, R.id.itemsTable);
        assertFalse(rows.contains("Cake"));
        assertTrue(rows.contains("2.50|X 4|10.00"));

        // Position 0 is the 10 percent discount: 10% of 10.00 shows as -1.00.
        discount(activity, 0);
        assertTrue(rows(activity, R.id.itemsTable).contains("Discount||-1.00"));
        // Position 1 is the fixed 2 discount, which replaces the first: 10.00 - 2.00 = 8.00, tax
        // 0.80, net 8.80.
        discount(activity, 1);
        rows = rows(activity, R.id.itemsTable);
        assertTrue(rows.contains("Discount||-2.00"));
        assertTrue(rows.contains("Tax||0.80"));
        assertTrue(rows.contains("Net total||8.80"));

        activity.findViewById(R.id.buttonPay).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPayInput)).setText("20");
        ok(dialog);
        rows = rows(activity, R.id.itemsTable);
        assertTrue(rows.contains("Received||20.00"));
        // Balance is received minus net: 20.00 - 8.80 = 11.20.
        assertTrue(rows.contains("Balance||11.20"));

        ArrayList<Order> orders = store.getOrders();
        // By now the order has been stored exactly once, under one id.
        assertEquals(1, orders.size());
        AddOrderActivity reopened = open(1, orders.get(0).getId());
        assertEquals(rows(activity, R.id.headingTable), rows(reopened, R.id.headingTable));
        // Reopening with TYPE 1 rebuilds both tables from the stored order, so every shown value
        // must survive the round trip.
        assertEquals(rows, rows(reopened, R.id.itemsTable));
    }

    @Test
    public void cancelledTableDialogStillTakesItems() {
        store.addItem(item(1, 7, "Tea", "2.50"));
        AddOrderActivity activity = open(0, 0);
        // Cancelling leaves the Table row empty, yet the order still takes items.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ok(addDialog(activity, "7", "1"));
        assertTrue(rows(activity, R.id.headingTable).contains("Table|"));
        assertTrue(rows(activity, R.id.itemsTable).contains("2.50|X 1|2.50"));
    }

    @Test
    public void emptyFieldsAndNoDiscountsLeaveTheOrderAsItWas() {
        store.addItem(item(1, 7, "Tea", "2.50"));
        AddOrderActivity activity = open(0, 0);
        ok(latestDialog());
        ok(addDialog(activity, "7", "2"));
        List<String> before = rows(activity, R.id.itemsTable);

        // No discounts are stored, so choosing one changes nothing.
        discount(activity, 0);
        activity.findViewById(1).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextQuantityInput)).setText("");
        ok(dialog);
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buttonPay).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPayInput)).setText("");
        // Clears toasts so the next check cannot pass on the earlier Invalid number toast.
        ShadowToast.reset();
        ok(dialog);
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows(activity, R.id.itemsTable));
        // A rejected payment saves nothing.
        assertTrue(store.getOrders().isEmpty());
    }

    @Test
    public void totalsRoundEachLineThenDiscountThenTaxOnTheRest() {
        // Orders are stored directly with the rate as text; a trailing % marks a percentage,
        // otherwise it is a fixed amount.
        store.saveOrder(order(1, "12.50%"));
        store.saveOrder(order(2, "2.00"));

        List<String> percent = rows(open(1, 1), R.id.itemsTable);
        // 2.499 x 2 = 4.998 shows as 5.00; 10.00 + 4.998 = 15.00
        assertTrue(percent.contains("2.50|X 2|5.00"));
        assertTrue(percent.contains("Sub total||15.00"));
        // Lines are rounded first, so the subtotal is 10.00 + 5.00 = 15.00; 12.50% of that is
        // 1.875, shown as 1.88.
        assertTrue(percent.contains("Discount||-1.88"));
        // Tax is 10% of the remaining 13.12, so 1.312 shows as 1.31, and net is 13.12 + 1.31 =
        // 14.43.
        assertTrue(percent.contains("Tax||1.31"));
        assertTrue(percent.contains("Net total||14.43"));
        // Nothing was received, so the balance is minus the net total.
        assertTrue(percent.contains("Balance||-14.43"));

        List<String> fixed = rows(open(1, 2), R.id.itemsTable);
        assertTrue(fixed.contains("Discount||-2.00"));
        // 15.00 - 2.00 = 13.00, tax 1.30, net 14.30.
        assertTrue(fixed.contains("Tax||1.30"));
        assertTrue(fixed.contains("Net total||14.30"));
    }

    private AddOrderActivity open(int type, int id) {
        // ID is added only for TYPE 1, the case that reloads a stored order.
        Intent intent = new Intent(context, AddOrderActivity.class).putExtra(CommonMethods.TYPE, type);
        if (type == 1) intent.putExtra(CommonMethods.ID, id);
        // setup drives the lifecycle through resume, so dialogs shown at start exist when the test
        // looks for them.
        return Robolectric.buildActivity(AddOrderActivity.class, intent).setup().get();
    }

    private static AlertDialog addDialog(Activity activity, String code, String count) {
        fab(activity, R.string.item);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextCodeInput)).setText(code);
        ((EditText) dialog.findViewById(R.id.editTextQuantityInput)).setText(count);
        return dialog;
    }

    private static void discount(Activity activity, int position) {
        fab(activity, R.string.discount);
        AlertDialog dialog = latestDialog();
        ((Spinner) dialog.findViewById(R.id.editTextCodeInput)).setSelection(position);
        ok(dialog);
    }

    private static void fab(Activity activity, int title) {
        // Scans the floating menu's buttons and clicks every one whose title matches; with no
        // match nothing is clicked and the latest dialog stays an older one.
        ViewGroup menu = activity.findViewById(R.id.fab_menu_button);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton
                    && activity.getString(title).equals(((FloatingActionButton) child).getTitle())) {
                child.performClick();
            }
        }
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the click has run before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Each table row as its cells' texts joined by "|". */
    private static List<String> rows(Activity activity, int table) {
        TableLayout layout = activity.findViewById(table);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Children that are not rows are skipped; each cell must be a TextView or the cast
            // fails.
            if (!(layout.getChildAt(i) instanceof TableRow)) continue;
            TableRow row = (TableRow) layout.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) cells.add(((TextView) row.getChildAt(j)).getText().toString());
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    /**
     * Count is not set here; order sets it explicitly only for item B.
     */
    static Item item(int id, int code, String name, String price) {
        Item item = new Item(id);
        item.setCode(code);
        item.setName(name);
        item.setPrice(new BigDecimal(price));
        return item;
    }

    private static Discount discount(int id, boolean percentage, String amount) {
        Discount discount = new Discount(id);
        discount.setName("D" + id);
        discount.setPercentage(percentage);
        discount.setDiscount(new BigDecimal(amount));
        return discount;
    }

    private static Order order(int id, String discountRate) {
        Order order = new Order(id);
        order.getItems().add(item(10, 1, "A", "10.00"));
        Item b = item(11, 2, "B", "2.499");
        b.setCount(new BigDecimal("2"));
        order.getItems().add(b);
        order.setDiscountRate(discountRate);
        return order;
    }
}
