package com.up.ads.sdkcheck;

import java.util.Calendar;
import java.util.Date;

/**
 * COPPA code of a birth date: the whole months from that date to now (157 is 13 years 1 month).
 */
public class BirthdayHelper {

    public static int toCoppaCode(Date birthday) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar now = Calendar.getInstance();
        int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
                + now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        // The month in progress isn't whole yet. Born on the 20th and checked on the 10th, one
        // month is taken off the count.
        if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        // A birth date in the future gives a negative count, which is returned as 0.
        return Math.max(months, 0);
    }
}
