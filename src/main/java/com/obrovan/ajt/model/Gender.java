/*
 * Gender choices. Each carries a display string resource and a server string resource. Gson reads
 * and writes them as "male" and "female". They are parcelled by ordinal and read back from
 * values().
 */
package com.obrovan.ajt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.obrovan.ajt.R;
import com.google.gson.annotations.SerializedName;

public enum Gender implements Parcelable {
    @SerializedName("male")
    Male(R.string.sex_male, R.string.sex_male_server),
    @SerializedName("female")
    Female(R.string.sex_female, R.string.sex_female_server);

    @StringRes public final int description;
    /**
     * String resource for the form of the value sent to the server, kept apart from the display
     * label in description.
     */
    @StringRes public final int value;

    Gender(@StringRes int description, @StringRes int value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The ordinal is written, so the reader maps 0 to Male and 1 to Female by declaration
        // order.
        parcel.writeInt(ordinal());
    }

    public static final Creator<Gender> CREATOR = new Creator<Gender>() {
        @Override
        public Gender createFromParcel(Parcel parcel) {
            return Gender.values()[parcel.readInt()];
        }

        @Override
        public Gender[] newArray(int size) {
            return new Gender[size];
        }
    };
}
