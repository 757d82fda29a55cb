/*
 * Parent contact details: name, phone and email. They are mapped to JSON keys with SerializedName
 * and can be passed through a Parcel. writeToParcel and the Parcel constructor handle the three
 * strings in the same order, and CREATOR uses that constructor to rebuild instances.
 */
package com.obrovan.ajt.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ParentContact implements Parcelable {
    /**
     * The JSON keys differ from the field names, so Gson relies on these annotations to bind them.
     */
    @SerializedName("parent_name")
    private String parentInfoName;
    @SerializedName("parent_phone")
    private String parentInfoPhone;
    @SerializedName("parent_email")
    private String parentInfoEmail;

    public ParentContact(String parentInfoName, String parentInfoPhone, String parentInfoEmail) {
        this.parentInfoName = parentInfoName;
        this.parentInfoPhone = parentInfoPhone;
        this.parentInfoEmail = parentInfoEmail;
    }

    /**
     * Must read the strings in the same order writeToParcel writes them, or the values land in the
     * wrong fields.
     */
    protected ParentContact(Parcel in) {
        parentInfoName = in.readString();
        parentInfoPhone = in.readString();
        parentInfoEmail = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Null strings are allowed, because Parcel.writeString accepts null and readString returns
        // it back.
        parcel.writeString(parentInfoName);
        parcel.writeString(parentInfoPhone);
        parcel.writeString(parentInfoEmail);
    }

    public static final Creator<ParentContact> CREATOR = new Creator<ParentContact>() {
        @Override
        public ParentContact createFromParcel(Parcel in) {
            return new ParentContact(in);
        }

        @Override
        public ParentContact[] newArray(int size) {
            return new ParentContact[size];
        }
    };

    public String getParentInfoName() {
        return parentInfoName;
    }

    public String getParentInfoPhone() {
        return parentInfoPhone;
    }

    public String getParentInfoEmail() {
        return parentInfoEmail;
    }
}
