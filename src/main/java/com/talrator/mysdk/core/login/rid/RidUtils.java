package com.talrator.mysdk.core.login.rid;

import java.util.Calendar;

public class RidUtils {

    private RidUtils() {
    }

    /**
     * Calculate the age using the given date and return it in years
     *
     * @param birthday The date as the format yyyyMMdd
     * @param today    a calendar set to current date
     * @return The age in years
     */
    public static int calculateAge(final String birthday, final Calendar today) {
        // Only the first 8 characters are read, as yyyyMMdd. A shorter or non-numeric string
        // throws.
        int year = Integer.parseInt(birthday.substring(0, 4));
        int month = Integer.parseInt(birthday.substring(4, 6));
        int day = Integer.parseInt(birthday.substring(6, 8));
        int age = today.get(Calendar.YEAR) - year;
        // Calendar.MONTH counts from 0, hence the +1.
        int monthDiff = today.get(Calendar.MONTH) + 1 - month;
        int dayDiff = today.get(Calendar.DAY_OF_MONTH) - day;
        // Subtracts a year if this year's birthday is still ahead. For example, born on month 6
        // day 15 and checked on month 6 day 14, 24 years later, gives 23.
        if (monthDiff < 0 || (monthDiff == 0 && dayDiff < 0)) {
            age--;
        }
        return age;
    }
}
