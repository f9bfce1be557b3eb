package com.adcolony.sdk;

/**
 * Stand-in for the AdColony SDK's user metadata: age and gender.
 */
public class AdColonyUserMetadata {
    private int mAge;
    private String mGender;

    public AdColonyUserMetadata setUserAge(int age) {
        mAge = age;
        return this;
    }

    public int getUserAge() {
        return mAge;
    }

    public AdColonyUserMetadata setUserGender(String gender) {
        mGender = gender;
        return this;
    }

    public String getUserGender() {
        return mGender;
    }
}
