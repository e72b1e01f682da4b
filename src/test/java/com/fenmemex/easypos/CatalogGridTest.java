/*
 * Checks that the catalog menu entry shows a grid fragment in the main container and hides the tab
 * pager, and that back brings the pager back. Two items are written through AgentStore before
 * MainActivity is built. Each grid cell is then compared with the stored name and price text.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class CatalogGridTest {

    @Test
    public void menuShowsTheGridOfStoredItemsOverTheTabs() {
        AgentStore store = new AgentStore(RuntimeEnvironment.getApplication());
        // Each row is a name and a price text, used both to build the item and as the exact text
        // its cell must show.
        String[][] stored = {{"Tea", "2.50"}, {"Cake", "3.75"}};
        for (int i = 0; i < stored.length; i++) {
            // Ids start at 1, so row i is stored as item i + 1.
            Item item = new Item(i + 1);
            item.setName(stored[i][0]);
            item.setPrice(new BigDecimal(stored[i][1]));
            store.addItem(item);
        }
        MainActivity main = MainActivityTest.main(true);
        shadowOf(main).clickMenuItem(R.id.action_catalog);
        // Runs pending main-looper work, such as the fragment change, before the container is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment grid = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(grid instanceof CatalogListFragment);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.viewpager).getVisibility());

        RecyclerView recycler = (RecyclerView) grid.getView();
        // The grid lays out two cells per row, and there are as many cells as stored items.
        assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals(2, recycler.getAdapter().getItemCount());
        for (int i = 0; i < stored.length; i++) {
            // This relies on both cells already being bound; an unbound position has no view
            // holder and the test fails here.
            View cell = recycler.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(stored[i][0], ((TextView) cell.findViewById(R.id.item_name)).getText().toString());
            assertEquals(stored[i][1], ((TextView) cell.findViewById(R.id.content)).getText().toString());
        }

        // Back removes the grid, and once the looper has run, the pager is visible again.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewpager).getVisibility());
    }
}
