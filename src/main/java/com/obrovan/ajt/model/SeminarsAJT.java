/*
 * Lists the seminar choices offered in the questionnaire, each pairing the string resource for its
 * checkbox label with a fixed name. Gson uses the SerializedName values for JSON, while parcels
 * carry only the ordinal. Reordering the constants therefore changes what parcelled data means but
 * leaves the JSON unchanged.
 */
package com.obrovan.ajt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.obrovan.ajt.R;
import com.google.gson.annotations.SerializedName;

public enum SeminarsAJT implements Parcelable {
    @SerializedName("Regional") Regional(R.string.questionary_checkbox_regional, "Regional"),
    @SerializedName("Team") Team(R.string.questionary_checkbox_team, "Team"),
    @SerializedName("SportsDay") SportsDay(R.string.questionary_checkbox_sports_day, "SportsDay"),
    @SerializedName("BBYO") BBYO(R.string.questionary_checkbox_BBYO, "BBYO"),
    @SerializedName("SongLeaders") SongLeaders(R.string.questionary_checkbox_song_leaders, "SongLeaders"),
    @SerializedName("Dance") Dance(R.string.questionary_checkbox_dance, "Dance"),
    @SerializedName("Torah") Torah(R.string.questionary_checkbox_torah, "Torah"),
    @SerializedName("Eco") Eco(R.string.questionary_checkbox_eco, "Eco"),
    @SerializedName("Conference") Conference(R.string.questionary_checkbox_conference, "Conference"),
    @SerializedName("Travel") Travel(R.string.questionary_checkbox_travel, "Travel");

    @StringRes
    public final int description;
    /**
     * Holds the same text as the constant's SerializedName.
     */
    public final String value;

    SeminarsAJT(@StringRes int description, String value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the position is written, and CREATOR reads it back through values(), so sender and
        // receiver need the same constant order.
        dest.writeInt(ordinal());
    }

    public static final Creator<SeminarsAJT> CREATOR = new Creator<SeminarsAJT>() {
        @Override
        public SeminarsAJT createFromParcel(Parcel in) {
            // A stored number outside 0 to 9 throws ArrayIndexOutOfBoundsException.
            return SeminarsAJT.values()[in.readInt()];
        }

        @Override
        public SeminarsAJT[] newArray(int size) {
            return new SeminarsAJT[size];
        }
    };
}
