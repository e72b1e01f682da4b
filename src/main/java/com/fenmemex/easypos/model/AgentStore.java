/*
 * Persists items, categories, discounts, orders and agents as JSON arrays through Gson, one
 * SharedPreferences string per list. Each public call reads the whole array, changes it in memory
 * and writes it back, so no array is cached between calls. Records are matched on a key field,
 * "id" for most lists and "userId" for agents, compared as JSON elements. Orders and agents are
 * saved by trying update and adding on a miss, while items, categories and discounts expose add
 * and update separately.
 */
package com.fenmemex.easypos.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The app's local store: each list is kept as a JSON array under its own key in one private
 * SharedPreferences file.
 */
public final class AgentStore {

    private static final String ITEMS = "items";
    private static final String CATEGORIES = "categories";
    private static final String DISCOUNTS = "discounts";
    private static final String ORDERS = "orders";
    private static final String AGENTS = "agents";
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public AgentStore(Context context) {
        // Stores opened from any context of the app reach this one file by name, so separate
        // instances see each other's writes.
        preferences = context.getSharedPreferences("agent_store", Context.MODE_PRIVATE);
    }

    public ArrayList<Item> getItems() {
        return list(ITEMS, Item.class);
    }

    public ArrayList<Category> getCategories() {
        return list(CATEGORIES, Category.class);
    }

    public ArrayList<Discount> getDiscounts() {
        return list(DISCOUNTS, Discount.class);
    }

    public ArrayList<Order> getOrders() {
        return list(ORDERS, Order.class);
    }

    public Item getItem(int id) {
        // The id becomes a JSON number so it compares equal to the stored number field.
        return find(ITEMS, "id", gson.toJsonTree(id), Item.class);
    }

    public Category getCategory(int id) {
        return find(CATEGORIES, "id", gson.toJsonTree(id), Category.class);
    }

    public Discount getDiscount(int id) {
        return find(DISCOUNTS, "id", gson.toJsonTree(id), Discount.class);
    }

    public Order getOrder(int id) {
        return find(ORDERS, "id", gson.toJsonTree(id), Order.class);
    }

    public Agent findAgent(String userId) {
        return find(AGENTS, "userId", gson.toJsonTree(userId), Agent.class);
    }

    public void addItem(Item item) {
        add(ITEMS, item);
    }

    public void addCategory(Category category) {
        add(CATEGORIES, category);
    }

    public void addDiscount(Discount discount) {
        add(DISCOUNTS, discount);
    }

    public boolean updateItem(Item item) {
        return update(ITEMS, "id", item);
    }

    public boolean updateCategory(Category category) {
        return update(CATEGORIES, "id", category);
    }

    public boolean updateDiscount(Discount discount) {
        return update(DISCOUNTS, "id", discount);
    }

    public void deleteItem(int id) {
        delete(ITEMS, gson.toJsonTree(id));
    }

    public void deleteCategory(int id) {
        delete(CATEGORIES, gson.toJsonTree(id));
    }

    public void deleteDiscount(int id) {
        delete(DISCOUNTS, gson.toJsonTree(id));
    }

    public void deleteOrder(int id) {
        delete(ORDERS, gson.toJsonTree(id));
    }

    public boolean orderExists(Order order) {
        return holds(ORDERS, "id", order);
    }

    public void saveOrder(Order order) {
        // Update-then-add keeps one record per id: saving order 5 twice replaces it instead of
        // adding a copy.
        if (!update(ORDERS, "id", order)) add(ORDERS, order);
    }

    public boolean contains(Agent agent) {
        return holds(AGENTS, "userId", agent);
    }

    public void save(Agent agent) {
        if (!update(AGENTS, "userId", agent)) add(AGENTS, agent);
    }

    public void setAgents(ArrayList<Agent> agents) {
        // Replaces the whole agents list, so any agent missing from the given list is dropped.
        write(AGENTS, gson.toJsonTree(agents).getAsJsonArray());
    }

    private JsonArray read(String key) {
        // A key never written reads as "[]", so the lists come back empty, never null.
        return JsonParser.parseString(preferences.getString(key, "[]")).getAsJsonArray();
    }

    private void write(String key, JsonArray array) {
        // apply updates the in-memory preferences at once and writes to disk later, so a read
        // right after sees the change.
        preferences.edit().putString(key, array.toString()).apply();
    }

    private static int indexOf(JsonArray array, String field, JsonElement id) {
        for (int i = 0; i < array.size(); i++) {
            // JsonElement equality tells the number 5 from the string "5"; a record lacking the
            // field gives null and cannot match a non-null id. The first match wins.
            if (Objects.equals(id, array.get(i).getAsJsonObject().get(field))) return i;
        }
        return -1;
    }

    private <T> ArrayList<T> list(String key, Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        for (JsonElement element : read(key)) list.add(gson.fromJson(element, type));
        return list;
    }

    private <T> T find(String key, String field, JsonElement id, Class<T> type) {
        JsonArray array = read(key);
        int i = indexOf(array, field, id);
        // Null when no record carries the key.
        return i < 0 ? null : gson.fromJson(array.get(i), type);
    }

    private void add(String key, Object record) {
        JsonArray array = read(key);
        array.add(gson.toJsonTree(record));
        write(key, array);
    }

    private boolean update(String key, String field, Object record) {
        JsonArray array = read(key);
        JsonElement element = gson.toJsonTree(record);
        // The key comes from the record itself, so a record whose id is not stored yet returns
        // false and nothing is written.
        int i = indexOf(array, field, element.getAsJsonObject().get(field));
        if (i < 0) return false;
        array.set(i, element);
        write(key, array);
        return true;
    }

    private void delete(String key, JsonElement id) {
        JsonArray array = read(key);
        // Always matched on "id", and only the first match is removed; a miss writes nothing.
        int i = indexOf(array, "id", id);
        if (i < 0) return;
        array.remove(i);
        write(key, array);
    }

    /** True when the stored record with this record's id has the same JSON as the record. */
    private boolean holds(String key, String field, Object record) {
        JsonArray array = read(key);
        JsonElement element = gson.toJsonTree(record);
        int i = indexOf(array, field, element.getAsJsonObject().get(field));
        // Compares serialized text, so any changed field makes this false even when the id
        // matches.
        return i >= 0 && array.get(i).toString().equals(element.toString());
    }
}
