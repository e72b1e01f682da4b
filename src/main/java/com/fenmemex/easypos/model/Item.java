/*
 * Data holder for a catalog item: selling and buying prices, quantity fields, unit, codes,
 * category and timestamps, each with a plain getter and setter. The constructor gives every money
 * and quantity field a non-null starting value. A fresh item therefore shows a price of 0 where
 * the price is formatted, as in CatalogAdapter.
 */
package com.fenmemex.easypos.model;

import androidx.annotation.Keep;

import java.math.BigDecimal;
import java.util.Calendar;

@Keep
public final class Item {

    private BigDecimal buyPrice;
    private long modified;
    private BigDecimal price;
    private BigDecimal moq;
    /**
     * The unit label is free text and starts as "Unit".
     */
    private String uom;
    private boolean kot;
    private BigDecimal count;
    private String name;
    /**
     * The category is held as a String, not as a Category object or an int id.
     */
    private String category;
    private int code;
    private String desc;
    private long created;
    /**
     * The bar code is a long, so leading zeros are not kept; it is 0 until set.
     */
    private long barCode;
    /**
     * The id is set only by the constructor and setId; code and barCode are separate numbers that
     * start at 0.
     */
    private int id;
    private int version;

    public Item(int id) {
        this.id = id;
        kot = true;
        // Both prices start at zero, while count and moq start at one.
        price = BigDecimal.ZERO;
        buyPrice = BigDecimal.ZERO;
        uom = "Unit";
        count = BigDecimal.ONE;
        moq = BigDecimal.ONE;
        version = 11;
        // created is the current time in epoch milliseconds; modified stays 0.
        created = Calendar.getInstance().getTimeInMillis();
    }

    public long getBarCode() {
        return barCode;
    }

    public BigDecimal getBuyPrice() {
        return buyPrice;
    }

    public String getCategory() {
        return category;
    }

    public int getCode() {
        return code;
    }

    public BigDecimal getCount() {
        return count;
    }

    public long getCreated() {
        return created;
    }

    public String getDesc() {
        return desc;
    }

    public int getId() {
        return id;
    }

    public boolean getKot() {
        return kot;
    }

    public long getModified() {
        return modified;
    }

    public BigDecimal getMoq() {
        return moq;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getUom() {
        return uom;
    }

    public int getVersion() {
        return version;
    }

    public void setBarCode(long barCode) {
        this.barCode = barCode;
    }

    public void setBuyPrice(BigDecimal buyPrice) {
        this.buyPrice = buyPrice;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setKot(boolean kot) {
        this.kot = kot;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setMoq(BigDecimal moq) {
        this.moq = moq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
