/*
 * Holds a user's account id, birth time, derived age, gender and names, built either from a JSON
 * object or from given values. The JSON constructor reads each key leniently and derives age from
 * the birth year, using GENDER.fromString to map the gender text.
 */
package com.dorvolin.sdk.core;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONObject;

public class UserProfile {

    public enum GENDER {
        MALE,
        FEMALE,
        UNKNOWN;

        /**
         * Matches case-insensitively against MALE and FEMALE; null, unmatched text or "unknown"
         * all reach the UNKNOWN fallback.
         */
        static GENDER fromString(String gStr) {
            if (gStr != null) {
                for(GENDER g: GENDER.values()) {
                    if (g != UNKNOWN) {
                        if (g.name().equalsIgnoreCase(gStr)) {
                            return g;
                        }
                    }
                }
            }
            return UNKNOWN;
        }
    }
    public UserProfile(JSONObject up) {

        /** full user id from account referencing to */
        try {
            // optString gives an empty string for a missing key, which makes fromString throw and
            // leaves accountId null.
            this.accountId = UUID.fromString(up.optString("account_id"));
        } catch (Throwable t) {
            /* dont care */
        }
        /** can be null */
        this.dob_ms = up.isNull("dob") ? null : up.optLong("dob");
        /** can be empty but not null */
        this.firstName = up.optString("first_name");
        /** can be empty but not null */
        this.lastName = up.optString("last_name");
        /** non null */
        this.gender = GENDER.fromString(up.optString("gender"));

        // isNull is true both for a missing key and for JSON null, so either skips age and leaves
        // it null.
        if (dob_ms != null) {
            Calendar calendar = new GregorianCalendar();
            // TODO: Should we also check the day-of-month?
            int currentYear = calendar.get(Calendar.YEAR);
            calendar.setTime(new Date(this.dob_ms)); // dob_ms is in ms since epoch
            int dobYear = calendar.get(Calendar.YEAR);
            // Only years are compared: a birth year 30 below the current one gives 30, and the
            // same or a later year gives null.
            this.age = (currentYear>dobYear)? currentYear-dobYear : null;
        }
    }

    /**
     * firstName, lastName and dob_ms stay null with this constructor.
     */
    public UserProfile(UUID accountId, GENDER gender, int age) {
        this.accountId = accountId;
        this.gender = gender;
        this.age = age;
    }

    public UUID accountId;
    public Long dob_ms;
    public Integer age;
    public GENDER gender;
    public String firstName;
    public String lastName;

    public String toString() {
        return accountId + ":" + firstName + ":" + lastName + ":" + age + ":" + gender;
    }
}
