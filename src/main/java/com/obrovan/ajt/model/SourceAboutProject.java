/*
 * Lists the answers to how the person learned about the project, each linked to the string
 * resource for its radio button. QuestionaryModel stores the chosen answer as its position, so 0
 * is SocialNetworks and 3 is Other.
 */
package com.obrovan.ajt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.obrovan.ajt.R;

public enum SourceAboutProject implements Parcelable {
    SocialNetworks(R.string.questionary_radio_about_1),
    Friends(R.string.questionary_radio_about_2),
    ClubManager(R.string.questionary_radio_about_3),
    Other(R.string.questionary_radio_about_4);

    @StringRes
    public final int source;

    SourceAboutProject(@StringRes int source) {
        this.source = source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the position only; CREATOR maps it back through values(), so a number outside 0
        // to 3 throws.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<SourceAboutProject> CREATOR = new Creator<SourceAboutProject>() {
        @Override
        public SourceAboutProject createFromParcel(Parcel in) {
            return SourceAboutProject.values()[in.readInt()];
        }

        @Override
        public SourceAboutProject[] newArray(int size) {
            return new SourceAboutProject[size];
        }
    };
}
