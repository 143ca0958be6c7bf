/*
 * Stand-in for the Persian date picker library's calendar (not served by any registry here):
 * only what the app calls. Today's date in the Persian calendar, through ir.huri:JalaliCalendar.
 */
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import ir.huri.jcal.JalaliCalendar;

import java.util.GregorianCalendar;

public class PersianCalendar {

    private final JalaliCalendar jalali = new JalaliCalendar(new GregorianCalendar());

    public int getPersianYear() {
        return jalali.getYear();
    }

    /** 0-based, as in java.util.Calendar: Farvardin is 0. */
    public int getPersianMonth() {
        return jalali.getMonth() - 1;
    }

    public int getPersianDay() {
        return jalali.getDay();
    }
}
