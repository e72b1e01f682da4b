/*
 * Plain data holder for an agent's account, contact and status fields, with one getter and one
 * setter per field and no logic between them. @Keep stops code shrinking from removing or renaming
 * the class, so its members keep their names. The two constructors differ: the no-argument one
 * leaves version at 0 and userId empty, while the id constructor sets version to 11.
 */
package com.fenmemex.easypos.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public final class Agent
{
    private String mail;
    private String imageUrl;
    private String token;
    private String group;
    private boolean status;
    private String areaCode;
    private boolean visible;
    private boolean busy;
    private String businessCode;
    private int type;
    private String userId;
    /**
     * The phone number is a long, so leading zeros and symbols such as + cannot be kept.
     */
    private long phone;
    /**
     * The modified and created timestamps are plain longs, set only through their setters.
     */
    private long modified;
    private String name;
    private int version;
    private long created;

    /**
     * Starts active with an empty user id. All other fields keep Java defaults, so strings are
     * null, numbers are 0, and busy and visible are false.
     */
    public Agent()
    {
        status = true;
        userId = "";
    }

    /**
     * Same active status as the other constructor, but stores the given id and sets version to 11.
     */
    public Agent(@NonNull String id)
    {
        status = true;
        userId = id;
        version = 11;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public boolean getBusy() {
        return busy;
    }

    public long getCreated() {
        return created;
    }

    public String getGroup() {
        return group;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMail() {
        return mail;
    }

    public long getModified() {
        return modified;
    }

    public String getName() {
        return name;
    }

    public long getPhone() {
        return phone;
    }

    public boolean getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public int getVersion() {
        return version;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(long phone) {
        this.phone = phone;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
