/*
 * Visit-duration choices, each tied to a string resource used as its label. Each constant is
 * parcelled as its ordinal and read back by indexing values(), so both sides depend on the order
 * in which the constants are declared.
 */
package com.obrovan.ajt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.obrovan.ajt.R;

public enum CommunityVisitTime implements Parcelable {
    OneYear(R.string.questionary_radio_visit_1),
    TwoYears(R.string.questionary_radio_visit_2),
    ThreeYears(R.string.questionary_radio_visit_3),
    MoreThanFourYears(R.string.questionary_radio_visit_4),
    Other(R.string.questionary_radio_visit_5);

    @StringRes public final int visitTime;

    CommunityVisitTime(@StringRes int visitTime) {
        this.visitTime = visitTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the ordinal is written. Reordering the constants changes which value a written
        // number maps to.
        parcel.writeInt(ordinal());
    }

    public static final Parcelable.Creator<CommunityVisitTime> CREATOR = new Parcelable.Creator<CommunityVisitTime>() {
        @Override
        public CommunityVisitTime createFromParcel(Parcel parcel) {
            // An ordinal outside 0 to 4 would throw ArrayIndexOutOfBoundsException here.
            return CommunityVisitTime.values()[parcel.readInt()];
        }

        @Override
        public CommunityVisitTime[] newArray(int size) {
            return new CommunityVisitTime[size];
        }
    };
}
