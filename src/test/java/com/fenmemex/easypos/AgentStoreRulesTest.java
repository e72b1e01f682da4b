/*
 * Robolectric tests of AgentStore's record rules. updateItem succeeds only when an item with the
 * same id is already stored. saveOrder and save replace a record by id instead of adding a second
 * one. orderExists and contains are true only while the stored copy matches the object passed.
 * Reading back through a fresh AgentStore on the same context shows that each change reached
 * storage and was not just held in this instance.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.*;

import android.content.Context;

import com.fenmemex.easypos.model.Agent;
import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.Item;
import com.fenmemex.easypos.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentStoreRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AgentStore store = new AgentStore(context);

    @Test
    public void updateIsFalseWithoutARecordWithTheId() {
        Item item = new Item(3);
        assertFalse(store.updateItem(item));
        assertTrue(store.getItems().isEmpty());
        store.addItem(item);
        item.setName("Tea");
        assertTrue(store.updateItem(item));
        // Item 4 was never added, so the update fails and the stored count stays at one.
        assertFalse(store.updateItem(new Item(4)));
        assertEquals(1, store.getItems().size());
        assertEquals("Tea", new AgentStore(context).getItem(3).getName());
    }

    @Test
    public void existsOnlyWhileTheStoredRecordIsTheSame_saveReplacesById() {
        Order order = new Order(9);
        assertFalse(store.orderExists(order));
        store.saveOrder(order);
        assertTrue(store.orderExists(order));
        order.setName("Table 2");
        // Renaming after the save makes the object differ from its stored copy, so existence
        // depends on the whole record and not only on id 9.
        assertFalse(store.orderExists(order));
        store.saveOrder(order);
        assertTrue(store.orderExists(order));
        assertEquals(1, store.getOrders().size());
        assertEquals("Table 2", new AgentStore(context).getOrder(9).getName());

        Agent agent = new Agent("u1");
        store.save(agent);
        assertTrue(store.contains(agent));
        agent.setName("Ann");
        // Agents follow the same rule: after the rename, contains is false until the record is
        // saved again.
        assertFalse(store.contains(agent));
        store.save(agent);
        assertEquals("Ann", new AgentStore(context).findAgent("u1").getName());
    }
}
