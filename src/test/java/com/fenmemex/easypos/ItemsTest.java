/*
 * Tests items through AddItemActivity, CatalogListActivity and the Items tab. It also holds static
 * helpers that CategoriesTest, DiscountsTest and MainActivityTest import. type and text set and
 * read a TextView by id. assertEditor checks that an intent opens a given editor in edit mode for
 * an id. confirmDelete walks through the long-press delete dialog. The add test shows that a comma
 * decimal is rejected while the form stays open, that a valid save stores code, name, price and
 * count, and that an edit keeps the code while changing the name.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
    private final AgentStore store = new AgentStore(RuntimeEnvironment.getApplication());

    /**
     * Sets the text directly, without key events, so only the final field value counts.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void assertEditor(Intent intent, Class<?> screen, int id) {
        // The editor is identified by the class name of the intent's component.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of matching. TYPE 1 means edit
        // mode.
        assertEquals(1, intent.getIntExtra("TYPE", -1));
        assertEquals(id, intent.getIntExtra("ID", -1));
    }

    /** Long-presses the row, checks the question and answers Yes. */
    static void confirmDelete(View row, String question) {
        // performLongClick is true only if a listener handled it, so the row must have a
        // long-click handler.
        assertTrue(row.performLongClick());
        // The dialog just opened by the long press is the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button is the Yes answer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the confirm on the main looper, so the deletion and its toast
        // happen before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addThenEditThroughTheForm_badNumberStays() {
        AddItemActivity add = Robolectric.buildActivity(AddItemActivity.class,
                new Intent().putExtra("TYPE", 0)).setup().get();
        type(add, R.id.editTextCode, "12");
        type(add, R.id.editTextName, "Tea");
        // A comma decimal is rejected, even though a valid code, name and count are filled in.
        type(add, R.id.editTextPrice, "2,5");
        type(add, R.id.editTextCount, "5");
        add.findViewById(R.id.fab).performClick();
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertTrue(store.getItems().isEmpty());

        type(add, R.id.editTextPrice, "2.5");
        add.findViewById(R.id.fab).performClick();
        assertTrue(add.isFinishing());
        Item item = store.getItems().get(0);
        assertEquals(12, item.getCode());
        assertEquals("Tea", item.getName());
        // Price and count are stored at the scale they were typed in: "2.5" and "5".
        assertEquals("2.5", item.getPrice().toPlainString());
        assertEquals("5", item.getCount().toPlainString());

        AddItemActivity edit = Robolectric.buildActivity(AddItemActivity.class,
                new Intent().putExtra("TYPE", 1).putExtra("ID", item.getId())).setup().get();
        assertEquals("Tea", text(edit, R.id.editTextName));
        // The editor shows the price with two decimals.
        assertEquals("2.50", text(edit, R.id.editTextPrice));
        type(edit, R.id.editTextName, "Green tea");
        edit.findViewById(R.id.fab).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(1, store.getItems().size());
        assertEquals("Green tea", store.getItem(item.getId()).getName());
        // The code survives an edit that changed only the name.
        assertEquals(12, store.getItem(item.getId()).getCode());
    }

    @Test
    public void listsOpenTheEditor_tabDeletesAfterConfirm() {
        Item item = new Item(501);
        item.setCode(12);
        item.setName("Tea");
        item.setPrice(new java.math.BigDecimal("2.5"));
        store.addItem(item);

        // The list is opened in admin mode.
        CatalogListActivity list = Robolectric.buildActivity(CatalogListActivity.class,
                new Intent().putExtra("user_mode_admin", true)).setup().get();
        ListView rows = list.findViewById(R.id.items_list);
        assertTrue(rows.getAdapter().getItem(0).toString().contains("Tea"));
        // A click on row 0 is simulated with a null view and id 0. Only the position selects the
        // item.
        rows.performItemClick(null, 0, 0);
        assertEditor(shadowOf(list).getNextStartedActivity(), AddItemActivity.class, 501);

        MainActivity main = MainActivityTest.main(true);
        // The tab row's view id is the item id.
        TableRow row = main.findViewById(501);
        assertEquals("Tea", ((TextView) row.getChildAt(1)).getText().toString());
        // Child 1 holds the name and child 2 holds the price formatted to two decimals.
        assertEquals("2.50", ((TextView) row.getChildAt(2)).getText().toString());
        row.performClick();
        assertEditor(shadowOf(main).getNextStartedActivity(), AddItemActivity.class, 501);
        // For items, the delete question names the code, not the name.
        confirmDelete(row, "Delete 12");
        assertTrue(store.getItems().isEmpty());
        // After deletion the row is also gone from the tab.
        assertNull(main.findViewById(501));
    }
}
