/*
 * Data holder for a discount, with a name, a description, an amount and a percentage flag, using
 * plain getters and setters. The constructor fills in defaults, so a new discount has a zero
 * amount, the percentage flag on, version 11, and a creation time of now in epoch milliseconds.
 */
package com.fenmemex.easypos.model;

import androidx.annotation.Keep;

import java.math.BigDecimal;
import java.util.Calendar;

@Keep
public final class Discount
{
    private String desc;
    private int id;
    private long modified;
    private long created;
    private boolean percentage;
    /**
     * BigDecimal keeps exact decimal amounts; setDiscount accepts any value without checks,
     * including negative amounts.
     */
    private BigDecimal discount;
    private String name;
    private int version;

    public Discount(int id)
    {
        this.id = id;
        percentage = true;
        discount = BigDecimal.ZERO;
        version = 11;
        created = Calendar.getInstance().getTimeInMillis();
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

    public int getId() {
        return id;
    }

    public long getModified() {
        return modified;
    }

    public String getName() {
        return name;
    }

    public boolean getPercentage() {
        return percentage;
    }

    public int getVersion() {
        return version;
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

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Nothing here updates modified automatically; callers must set it.
     */
    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
