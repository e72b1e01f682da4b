/*
 * Data holder for an order: its line items, money totals, tax and discount values, print and tax
 * flags, and timestamps, each reached through a plain getter and setter. The only constructor
 * takes the id. It starts every BigDecimal total at zero, the discount rate as an empty string and
 * the item list empty, so none of these read as null on a fresh order. Totals are not derived from
 * the items here; they change only through setters.
 */
package com.fenmemex.easypos.model;

import androidx.annotation.Keep;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

@Keep
public final class Order {

    private int id;

    private String desc;
    private long modified;
    /**
     * getItems returns this same list, so adding to it changes the order directly.
     */
    private ArrayList<Item> items;
    private long created;
    private String name;
    private String counter;
    private int version;
    /**
     * taxActive and print are not set in the constructor and start false.
     */
    private boolean taxActive;
    /**
     * code starts at 0 and is kept apart from id.
     */
    private int code;
    private BigDecimal tax;
    /**
     * The discount rate is a String, separate from the BigDecimal discount field.
     */
    private String discountRate;
    private BigDecimal price;
    private BigDecimal received;
    private boolean print;
    private BigDecimal discount;

    public int getCode() {
        return code;
    }

    public String getCounter() {
        return counter;
    }

    public long getCreated() {
        return created;
    }

    public String getDesc() {
        return desc;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public int getId() {
        return id;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public long getModified() {
        return modified;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public boolean getPrint() {
        return print;
    }

    public BigDecimal getReceived() {
        return received;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public boolean getTaxActive()
    {
        return taxActive;
    }

    public int getVersion() {
        return version;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setPrint(boolean print) {
        this.print = print;
    }

    public void setReceived(BigDecimal received) {
        this.received = received;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public void setTaxActive(boolean taxActive) {
        this.taxActive = taxActive;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Order(int id)
    {
        this.id = id;
        price = BigDecimal.ZERO;
        tax = BigDecimal.ZERO;
        received = BigDecimal.ZERO;
        discount = BigDecimal.ZERO;
        discountRate = "";
        // setItems swaps in the caller's list reference instead of copying its contents.
        items = new ArrayList<Item>();
        version = 11;
        // created is the current time in epoch milliseconds; modified stays 0.
        created =  Calendar.getInstance().getTimeInMillis();
    }

}
