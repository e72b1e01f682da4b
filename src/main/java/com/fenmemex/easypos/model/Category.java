/*
 * Data holder for a category: name, description, color and timestamps, with plain getters and
 * setters. The constructor takes the id, sets version to 11 and stamps created with the current
 * time in epoch milliseconds.
 */
package com.fenmemex.easypos.model;

import androidx.annotation.Keep;

import java.util.Calendar;

@Keep
public final class Category
{
    private String desc;
    private int id;
    private long modified;
    private long created;
    private String name;
    /**
     * The color is an int with no range check; it defaults to 0.
     */
    private int color;
    private int version;


    public Category(int id)
    {
        this.id = id;
        version = 11;
        // modified is not set here and stays 0 until setModified is called.
        created = Calendar.getInstance().getTimeInMillis();
    }

    public int getColor() {
        return color;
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

    public long getModified() {
        return modified;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public void setColor(int color) {
        this.color = color;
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

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
