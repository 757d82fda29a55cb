/*
 * Program choices, each with a display string resource and a fixed value string that matches its
 * JSON name. Gson binds each constant to its SerializedName. Parcelling writes only the ordinal,
 * which createFromParcel turns back into a constant through values(), so the declaration order
 * must stay the same on both sides.
 */
package com.obrovan.ajt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.obrovan.ajt.R;
import com.google.gson.annotations.SerializedName;

public enum ProgramsAJT implements Parcelable {
    /**
     * The SerializedName and the value string are the same text, so the JSON form and the value
     * field agree.
     */
    @SerializedName("SZARVAS")
    SZARVAS(R.string.questionary_checkbox_SZARVAS,"SZARVAS"),
    @SerializedName("ILTC")
    ILTC(R.string.questionary_checkbox_ILTC,"ILTC"),
    @SerializedName("ILSI")
    ILSI(R.string.questionary_checkbox_ILSI,"ILSI"),
    @SerializedName("CLTC")
    CLTC(R.string.questionary_checkbox_CLTC,"CLTC"),
    @SerializedName("KHALLA")
    KHALLA(R.string.questionary_checkbox_KHALLA,"KHALLA"),
    @SerializedName("BulgariaAmbassador")
    BulgariaAmbassador(R.string.questionary_checkbox_ambassador,"BulgariaAmbassador");

    @StringRes
    public final int description;
    /**
     * Plain text value for each program, distinct from the localized description resource.
     */
    public final String value;

    ProgramsAJT(@StringRes int description, String value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the ordinal is stored, so inserting or reordering constants changes how written
        // numbers are read back.
        parcel.writeInt(ordinal());
    }

    public static final Creator<ProgramsAJT> CREATOR = new Creator<ProgramsAJT>() {
        @Override
        public ProgramsAJT createFromParcel(Parcel parcel) {
            // Reading an ordinal outside 0 to 5 would throw ArrayIndexOutOfBoundsException.
            return ProgramsAJT.values()[parcel.readInt()];
        }

        @Override
        public ProgramsAJT[] newArray(int size) {
            return new ProgramsAJT[size];
        }
    };
}
