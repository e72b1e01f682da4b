/*
 * Drives AddCategoryActivity through create (TYPE 0), then edit (TYPE 1 with ID), then the
 * Categories tab in MainActivity, using the helpers from ItemsTest. The chosen spinner position is
 * stored as the category's color and is selected again when the editor opens. Editing updates the
 * same record instead of adding one. A tab row's view id equals the category id, which links the
 * list to the editor and to deletion.
 */
package com.fenmemex.easypos;

import static com.fenmemex.easypos.ItemsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    private final AgentStore store = new AgentStore(RuntimeEnvironment.getApplication());

    @Test
    public void addEditListAndDelete() {
        AddCategoryActivity add = Robolectric.buildActivity(AddCategoryActivity.class,
                new Intent().putExtra("TYPE", 0)).setup().get();
        type(add, R.id.editTextName, "Drinks");
        type(add, R.id.editTextDesc, "Cold");
        ((Spinner) add.findViewById(R.id.spinnerCategory)).setSelection(2);
        add.findViewById(R.id.fab).performClick();
        assertTrue(add.isFinishing());
        // Each test starts with a fresh application and an empty store, so the one saved category
        // is at index 0.
        Category category = store.getCategories().get(0);
        assertEquals("Drinks", category.getName());
        assertEquals(2, category.getColor());

        int id = category.getId();
        AddCategoryActivity edit = Robolectric.buildActivity(AddCategoryActivity.class,
                new Intent().putExtra("TYPE", 1).putExtra("ID", id)).setup().get();
        // The edit form is filled from the stored record, including the description and the
        // spinner position.
        assertEquals("Cold", text(edit, R.id.editTextDesc));
        assertEquals(2, ((Spinner) edit.findViewById(R.id.spinnerCategory)).getSelectedItemPosition());
        type(edit, R.id.editTextDesc, "Hot");
        edit.findViewById(R.id.fab).performClick();
        // Still one category, so the edit replaced the record and did not add another.
        assertEquals(1, store.getCategories().size());
        assertEquals("Hot", store.getCategory(id).getDesc());

        MainActivity main = MainActivityTest.main(true);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The row is found by using the category id as its view id.
        View row = main.findViewById(id);
        row.performClick();
        assertEditor(shadowOf(main).getNextStartedActivity(), AddCategoryActivity.class, id);
        // The delete question uses the category name.
        confirmDelete(row, "Delete Drinks");
        assertTrue(store.getCategories().isEmpty());
    }
}
