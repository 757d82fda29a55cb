/*
 * Holds one filled-in questionnaire: personal details, a parent contact, how the person learned
 * about the project, how long they have visited the community, their own project, the seminars and
 * programs they took part in, and a food choice. Gson reads and writes the fields under the JSON
 * keys named in the annotations. The Parcelable methods copy the same fields to and from an
 * Android Parcel so the model can be passed between components. Several answers are kept as int
 * codes and turned into enum constants on demand by indexing the enum's values() array.
 */
package com.obrovan.ajt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuestionaryModel implements Parcelable{
    @SerializedName("country")
    private String personalInfoCountry;
    @SerializedName("city")
    private String personalInfoCity;
    @SerializedName("name")
    private String personalInfoName;
    @SerializedName("family_name")
    private String personalInfoFamilyName;
    @SerializedName("gender")
    private Gender personalInfoSex;
    @SerializedName("year_of_birth")
    private String personalInfoBirthday;
    @SerializedName("mobile_phone")
    private String personalInfoPhone;
    @SerializedName("email")
    private String personalInfoEmail;
    @SerializedName("social_link")
    private String personalInfoSocialLink;
    @SerializedName("parent_contact")
    private ParentContact parentContact;

    /**
     * Code for the how_about answer, used as an index into SourceAboutProject.values(), so 0 means
     * SocialNetworks and 3 means Other; the order of those constants fixes the meaning of each
     * code.
     */
    @SerializedName("how_about")
    private int howAboutProject;
    @SerializedName("how_about_description")
    private String otherAboutProject;
    /**
     * Transient, so Gson neither writes nor reads it; getSourceAboutProject works the enum out
     * from howAboutProject instead of reading this field.
     */
    private transient SourceAboutProject sourceAboutProject;

    /**
     * Code for visit_community_years, resolved by getCommunityVisitTime as an index into
     * CommunityVisitTime.values().
     */
    @SerializedName("visit_community_years")
    private int visitTimeYears;
    @SerializedName("additional_visit_community")
    private String otherVisitTimeYears;
    /**
     * Excluded from Gson like sourceAboutProject; getCommunityVisitTime computes the value from
     * visitTimeYears.
     */
    private transient CommunityVisitTime communityVisitTime;

    @SerializedName("have_a_project")
    private int haveAJTProject;//1 - true, 0 - false
    @SerializedName("project_description")
    private String projectDescription;

    /**
     * Gson writes these as the names given by each constant's SerializedName, for example
     * "SportsDay", not as ordinals.
     */
    @SerializedName("seminars_ajt")
    private List<SeminarsAJT> participatedSeminars;
    @SerializedName("programms_ajt")
    private List<ProgramsAJT> participatedPrograms;

    /**
     * Code for the food answer, resolved by getFood as an index into Food.values().
     */
    @SerializedName("food")
    private int foodType;
    private transient Food food;

    /**
     * Stores each answer as given, without checking it; the int codes are resolved only later,
     * when an enum getter or toString runs.
     */
    public QuestionaryModel(String personalInfoCountry, String personalInfoCity, String personalInfoName,
                            String personalInfoFamilyName, Gender personalInfoSex, String personalInfoBirthday,
                            String personalInfoPhone, String personalInfoEmail, String personalInfoSocialLink,
                            ParentContact parentContact, int howAboutProject, String otherAboutProject,
                            int visitTimeYears, String otherVisitTimeYears, int haveAJTProject, String projectDescription,
                            List<SeminarsAJT> participatedSeminars, List<ProgramsAJT> participatedPrograms,
                            int foodType) {
        this.personalInfoCountry = personalInfoCountry;
        this.personalInfoCity = personalInfoCity;
        this.personalInfoName = personalInfoName;
        this.personalInfoFamilyName = personalInfoFamilyName;
        this.personalInfoSex = personalInfoSex;
        this.personalInfoBirthday = personalInfoBirthday;
        this.personalInfoPhone = personalInfoPhone;
        this.personalInfoEmail = personalInfoEmail;
        this.personalInfoSocialLink = personalInfoSocialLink;
        this.parentContact = parentContact;
        this.howAboutProject = howAboutProject;
        this.otherAboutProject = otherAboutProject;
        this.visitTimeYears = visitTimeYears;
        this.otherVisitTimeYears = otherVisitTimeYears;
        this.haveAJTProject = haveAJTProject;
        this.projectDescription = projectDescription;
        this.participatedSeminars = participatedSeminars;
        this.participatedPrograms = participatedPrograms;
        this.foodType = foodType;
    }

    /**
     * Rebuilds the model from a Parcel filled by writeToParcel. Each field must be read with the
     * same type and in the same order as it was written there, or every later field picks up the
     * wrong data. The transient enum fields are not part of the parcel.
     */
    protected QuestionaryModel(Parcel in) {
        personalInfoCountry = in.readString();
        personalInfoCity = in.readString();
        personalInfoName = in.readString();
        personalInfoFamilyName = in.readString();
        // readParcelable needs a class loader that can find Gender, since writeParcelable stores
        // the concrete class name ahead of the object's data.
        personalInfoSex = in.readParcelable(Gender.class.getClassLoader());
        personalInfoBirthday = in.readString();
        personalInfoPhone = in.readString();
        personalInfoEmail = in.readString();
        personalInfoSocialLink = in.readString();
        parentContact = in.readParcelable(ParentContact.class.getClassLoader());
        howAboutProject = in.readInt();
        otherAboutProject = in.readString();
        visitTimeYears = in.readInt();
        otherVisitTimeYears = in.readString();
        haveAJTProject = in.readInt();
        projectDescription = in.readString();
        // SeminarsAJT.CREATOR turns each stored ordinal back into a constant, matching the
        // writeTypedList calls in writeToParcel.
        participatedSeminars = in.createTypedArrayList(SeminarsAJT.CREATOR);
        participatedPrograms = in.createTypedArrayList(ProgramsAJT.CREATOR);
        foodType = in.readInt();
    }

    /**
     * Maps the stored code to a constant by position, so a code of 1 gives Friends. A code below
     * 0, or one at least the number of constants, throws ArrayIndexOutOfBoundsException.
     */
    public SourceAboutProject getSourceAboutProject() {
        return SourceAboutProject.values()[howAboutProject];
    }

    /**
     * Same position lookup as getSourceAboutProject, and it throws the same way for a code outside
     * CommunityVisitTime's range.
     */
    public CommunityVisitTime getCommunityVisitTime() {
        return CommunityVisitTime.values()[visitTimeYears];
    }

    /**
     * Any value other than 1, such as 2 or -1, counts as false.
     */
    public boolean isHaveAJTProject() {
        return haveAJTProject == 1;
    }

    /**
     * Position lookup into Food.values(); an out-of-range foodType throws like the other enum
     * getters.
     */
    public Food getFood() {
        return Food.values()[foodType];
    }

    public String getPersonalInfoCountry() {
        return personalInfoCountry;
    }

    public String getPersonalInfoCity() {
        return personalInfoCity;
    }

    public String getPersonalInfoName() {
        return personalInfoName;
    }

    public String getPersonalInfoFamilyName() {
        return personalInfoFamilyName;
    }

    public Gender getPersonalInfoSex() {
        return personalInfoSex;
    }

    public String getPersonalInfoBirthday() {
        return personalInfoBirthday;
    }

    public String getPersonalInfoPhone() {
        return personalInfoPhone;
    }

    public String getPersonalInfoEmail() {
        return personalInfoEmail;
    }

    public String getPersonalInfoSocialLink() {
        return personalInfoSocialLink;
    }

    public ParentContact getParentContact() {
        return parentContact;
    }

    public int getHowAboutProject() {
        return howAboutProject;
    }

    public String getOtherAboutProject() {
        return otherAboutProject;
    }

    public int getVisitTimeYears() {
        return visitTimeYears;
    }

    public String getOtherVisitTimeYears() {
        return otherVisitTimeYears;
    }

    public int getHaveAJTProject() {
        return haveAJTProject;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    public List<SeminarsAJT> getParticipatedSeminars() {
        return participatedSeminars;
    }

    public List<ProgramsAJT> getParticipatedPrograms() {
        return participatedPrograms;
    }

    public int getFoodType() {
        return foodType;
    }

    /**
     * Calls the three enum getters, so building this string throws when any stored code is out of
     * range for its enum.
     */
    @NonNull
    @Override
    public String toString() {
        return "QuestionaryModel{" +
                "personalInfoCountry='" + personalInfoCountry + '\'' +
                ", personalInfoCity='" + personalInfoCity + '\'' +
                ", personalInfoName='" + personalInfoName + '\'' +
                ", personalInfoFamilyName='" + personalInfoFamilyName + '\'' +
                ", personalInfoSex=" + personalInfoSex +
                ", personalInfoBirthday='" + personalInfoBirthday + '\'' +
                ", personalInfoPhone='" + personalInfoPhone + '\'' +
                ", personalInfoEmail='" + personalInfoEmail + '\'' +
                ", personalInfoSocialLink='" + personalInfoSocialLink + '\'' +
                ", parentContact=" + parentContact +
                ", howAboutProject=" + howAboutProject +
                ", otherAboutProject='" + otherAboutProject + '\'' +
                ", sourceAboutProject=" + getSourceAboutProject() +
                ", visitTimeYears=" + visitTimeYears +
                ", otherVisitTimeYears='" + otherVisitTimeYears + '\'' +
                ", communityVisitTime=" + getCommunityVisitTime() +
                ", haveAJTProject=" + haveAJTProject +
                ", projectDescription='" + projectDescription + '\'' +
                ", isHaveAJTProject=" + isHaveAJTProject() +
                ", participatedSeminars=" + participatedSeminars +
                ", participatedPrograms=" + participatedPrograms +
                ", foodType=" + foodType +
                ", food=" + getFood() +
                '}';
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every non-transient field in exactly the order the Parcel constructor reads them
     * back, so adding or moving a field needs the same change in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(personalInfoCountry);
        dest.writeString(personalInfoCity);
        dest.writeString(personalInfoName);
        dest.writeString(personalInfoFamilyName);
        dest.writeParcelable(personalInfoSex, flags);
        dest.writeString(personalInfoBirthday);
        dest.writeString(personalInfoPhone);
        dest.writeString(personalInfoEmail);
        dest.writeString(personalInfoSocialLink);
        dest.writeParcelable(parentContact, flags);
        dest.writeInt(howAboutProject);
        dest.writeString(otherAboutProject);
        dest.writeInt(visitTimeYears);
        dest.writeString(otherVisitTimeYears);
        dest.writeInt(haveAJTProject);
        dest.writeString(projectDescription);
        dest.writeTypedList(participatedSeminars);
        dest.writeTypedList(participatedPrograms);
        dest.writeInt(foodType);
    }

    /**
     * Used by the Android framework to rebuild instances from a Parcel through the protected
     * constructor.
     */
    public static final Creator<QuestionaryModel> CREATOR = new Creator<QuestionaryModel>() {
        @Override
        public QuestionaryModel createFromParcel(Parcel in) {
            return new QuestionaryModel(in);
        }

        @Override
        public QuestionaryModel[] newArray(int size) {
            return new QuestionaryModel[size];
        }
    };
}
