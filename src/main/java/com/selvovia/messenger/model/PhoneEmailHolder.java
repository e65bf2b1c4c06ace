/*
 * Holds one phone or email entry for PhoneContact: a string value and an int type, both mapped to
 * JSON keys. It also carries an int holderType that has no serialization annotations and can be
 * changed after construction.
 */
package com.selvovia.messenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhoneEmailHolder {

    @Expose
    @SerializedName("value")
    private String value;

    @Expose
    @SerializedName("type")
    private int type;

    private int holderType;

    public PhoneEmailHolder(final int holderType, final int type, final String value){
        this.holderType = holderType;
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getHolderType() {
        return holderType;
    }

    public void setHolderType(int holderType) {
        this.holderType = holderType;
    }
}
