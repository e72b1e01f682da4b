/*
 * Exercises AddDiscountActivity and the Discounts tab. An empty amount shows an "Invalid number"
 * toast, keeps the form open and stores nothing. A valid amount saves a percentage discount, and
 * an edit clears the percentage flag. The edit form shows the amount as "10.00", and the test
 * saves that text unchanged, so the form must accept its own formatted output. The tab row shows
 * the amount in its second cell, and its view id is the discount id.
 */
package com.fenmemex.easypos;

import static com.fenmemex.easypos.ItemsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.Discount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscountsTest {
    private final AgentStore store = new AgentStore(RuntimeEnvironment.getApplication());

    @Test
    public void addEditListAndDelete_badAmountStays() {
        AddDiscountActivity add = Robolectric.buildActivity(AddDiscountActivity.class,
                new Intent().putExtra("TYPE", 0)).setup().get();
        type(add, R.id.editTextName, "Happy hour");
        // An empty amount is the bad input here.
        type(add, R.id.editTextDiscount, "");
        add.findViewById(R.id.fab).performClick();
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertTrue(store.getDiscounts().isEmpty());
        type(add, R.id.editTextDiscount, "10");
        add.findViewById(R.id.fab).performClick();
        assertTrue(add.isFinishing());
        Discount discount = store.getDiscounts().get(0);
        // The checkbox is never touched before this save, yet the discount is a percentage, so a
        // new discount defaults to percentage.
        assertTrue(discount.getPercentage());
        // The amount is stored at the scale it was typed in, "10", not as the two-decimal display
        // form.
        assertEquals("10", discount.getDiscount().toPlainString());

        int id = discount.getId();
        AddDiscountActivity edit = Robolectric.buildActivity(AddDiscountActivity.class,
                new Intent().putExtra("TYPE", 1).putExtra("ID", id)).setup().get();
        // The editor shows the stored amount with two decimals.
        assertEquals("10.00", text(edit, R.id.editTextDiscount));
        ((CheckBox) edit.findViewById(R.id.checkBoxPercentage)).setChecked(false);
        // the unchanged formatted amount must save again
        edit.findViewById(R.id.fab).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(1, store.getDiscounts().size());
        // Only the flag changed, and the same single record now holds it.
        assertFalse(store.getDiscount(id).getPercentage());

        MainActivity main = MainActivityTest.main(true);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        TableRow row = main.findViewById(id);
        // Child 1 of the row holds the formatted amount.
        assertEquals("10.00", ((TextView) row.getChildAt(1)).getText().toString());
        row.performClick();
        assertEditor(shadowOf(main).getNextStartedActivity(), AddDiscountActivity.class, id);
        // Deletion asks about the discount by name and then removes it from the store.
        confirmDelete(row, "Delete Happy hour");
        assertTrue(store.getDiscounts().isEmpty());
    }
}
