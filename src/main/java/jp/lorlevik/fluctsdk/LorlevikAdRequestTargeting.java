/*
 * Collects the user and treatment values an app attaches to an ad request, and carries them across
 * Parcels. The setters fill plain fields. writeToParcel writes the fields in a fixed order, using
 * sentinels for absent values, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order. getChildDirectedConfigs packs the two child-directed values into a new
 * object.
 */
package jp.lorlevik.fluctsdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Date;

/**
 * What the app tells the ad server about the user and the treatment a request needs. It travels
 * in Bundles (mediation extras), so it is Parcelable.
 */
public class LorlevikAdRequestTargeting implements Parcelable {

    /**
     * Sent by ordinal.
     */
    public enum LorlevikGender {
        /**
         * Parcels store the ordinal, so reordering these constants changes what a passed value
         * reads back as.
         */
        UNKNOWN, MALE, FEMALE
    }

    private boolean childDirectedTreatmentRequired;
    private boolean underAgeOfConsent;
    @Nullable
    private MaxAdContentRating maxAdContentRating;
    @Nullable
    private Integer age;
    @Nullable
    private Date birthday;
    @Nullable
    private LorlevikGender gender;

    public LorlevikAdRequestTargeting() {
    }

    /**
     * Must read exactly what writeToParcel writes, in the same order; a field added to one side
     * only shifts every later read.
     */
    protected LorlevikAdRequestTargeting(Parcel in) {
        childDirectedTreatmentRequired = in.readInt() != 0;
        underAgeOfConsent = in.readInt() != 0;
        int rating = in.readInt();
        // −1 stands for no rating; any other value is used as an index into the enum's values.
        maxAdContentRating = rating < 0 ? null : MaxAdContentRating.values()[rating];
        // readValue gives back null when null was written, so an unset age survives the round
        // trip.
        age = (Integer) in.readValue(Integer.class.getClassLoader());
        long time = in.readLong();
        // Long.MIN_VALUE marks a missing birthday, so a Date holding exactly that time reads back
        // as null.
        birthday = time == Long.MIN_VALUE ? null : new Date(time);
        int genderOrdinal = in.readInt();
        gender = genderOrdinal < 0 ? null : LorlevikGender.values()[genderOrdinal];
    }

    public void setIsChildDirectedTreatmentRequired(boolean childDirectedTreatmentRequired) {
        this.childDirectedTreatmentRequired = childDirectedTreatmentRequired;
    }

    public void setIsUnderAgeOfConsent(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public void setMaxAdContentRating(@Nullable MaxAdContentRating maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    public void setAge(@Nullable Integer age) {
        this.age = age;
    }

    public void setBirthday(@Nullable Date birthday) {
        this.birthday = birthday;
    }

    public void setGender(@Nullable LorlevikGender gender) {
        this.gender = gender;
    }

    /**
     * A new object on every call; underAgeOfConsent and the personal fields are not part of it.
     */
    public ChildDirectedConfigs getChildDirectedConfigs() {
        return new ChildDirectedConfigs(childDirectedTreatmentRequired, maxAdContentRating);
    }

    public boolean isUnderAgeOfConsent() {
        return underAgeOfConsent;
    }

    @Nullable
    public Integer getAge() {
        return age;
    }

    @Nullable
    public Date getBirthday() {
        return birthday;
    }

    @Nullable
    public LorlevikGender getGender() {
        return gender;
    }

    /**
     * True when any of age, birthday or gender is set.
     */
    public static boolean isTargetingInfoDefined(@Nullable LorlevikAdRequestTargeting targeting) {
        return targeting != null && (targeting.age != null || targeting.birthday != null || targeting.gender != null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(childDirectedTreatmentRequired ? 1 : 0);
        dest.writeInt(underAgeOfConsent ? 1 : 0);
        // A null rating or gender is written as −1, a value no ordinal can take.
        dest.writeInt(maxAdContentRating == null ? -1 : maxAdContentRating.ordinal());
        dest.writeValue(age);
        dest.writeLong(birthday == null ? Long.MIN_VALUE : birthday.getTime());
        dest.writeInt(gender == null ? -1 : gender.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LorlevikAdRequestTargeting> CREATOR = new Creator<LorlevikAdRequestTargeting>() {
        @Override
        public LorlevikAdRequestTargeting createFromParcel(Parcel in) {
            return new LorlevikAdRequestTargeting(in);
        }

        @Override
        public LorlevikAdRequestTargeting[] newArray(int size) {
            return new LorlevikAdRequestTargeting[size];
        }
    };
}
