/*
 * Converts Gregorian dates into Jalali date strings by two independent routes. persianFullDate
 * takes a "yyyy-MM-dd" string, passes it through convertInLocalTime, and hands the numeric year,
 * month and day to the day-counting GregorianToJalali. SolarCalendar instead takes a Date and maps
 * its day of year through cumulative month tables. It also leaves a month and a weekday display
 * string in the shared static fields strMonth and strWeekDay. The string-based methods return ""
 * instead of throwing on null, empty or unparsable input.
 */
package com.DrariRex;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ConvertDateTime {

    /**
     * Also returns "" when convertInLocalTime returns "", because the substring calls then throw
     * and the catch leaves date at its initial "".
     */
    public static String persianFullDate(String date_string) {
        String date = "";
        try {
            if (date_string == null || date_string.equals(""))
                return "";

            String convertedDate;
            convertedDate = convertInLocalTime(date_string);
            // The fixed offsets assume the "yyyy-MM-dd" layout: chars 0–3 are the year, 5–6 the
            // month and 8–9 the day.
            int y = Integer.parseInt(convertedDate.substring(0, 4));
            int m = Integer.parseInt(convertedDate.substring(5, 7));
            int d = Integer.parseInt(convertedDate.substring(8, 10));
            date = GregorianToJalali(y, m, d);
        } catch (Exception e) {
            Log.e("persianFullDate", "persianFullDate e :" + e.toString());
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Parses the leading "yyyy-MM-dd" as midnight UTC and re-formats it in the device's default
     * zone. In a zone behind UTC the day therefore moves back one, so "2020-03-21" becomes
     * "2020-03-20" at UTC-5, while zones at or ahead of UTC keep the same day.
     */
    public static String convertInLocalTime(String inputTime){
        try {
            if(inputTime == null || inputTime.equals(""))
                return "";

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = df.parse(inputTime);
            df.setTimeZone(TimeZone.getDefault());
            return df.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Converts a Gregorian date to a Jalali date string "yyyy/MM/dd", counting days from 1600
    private static String GregorianToJalali(int gy, int gm, int gd) {
        int g_days_in_month[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int jm_array[] = {31,31,31,31,31,31,30,30,30,30,30,29};

        // 1600 is a multiple of 400, so the leap-year test on the offset gy below gives the same
        // answer as a test on the real year.
        gy -= 1600;
        int gm_index = gm - 1;
        int gd_index = gd - 1;

        int days,jy,jm,jd;
        // Counts the days before 1 January of gy; the div terms add one day per earlier leap year
        // of the offset era.
        days = 365 * gy + (div(gy + 3, 4)) - (div(gy + 99, 100)) + (div(gy + 399, 400));
        for (int i = 0; i < gm_index; i++)
            days += g_days_in_month[i];
        // Adds February 29 only for March or later in a leap year.
        if (gm_index > 1 && ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0)))
            days += 1;
        // Worked example for 2020-03-21: gy=420 and days=153300+105-5+2=153402. Adding 59 for
        // January and February and 1 for the leap day gives 153462, and +20-79 gives 153403.
        days = days + gd_index - 79;

        // Continuing the example: 153403/12053 is 12, so jy=979+396=1375 and 8767 days remain.
        // Then 8767/1461 is 6, so jy=1399 with 1 day left.
        jy = 979 + 33 * (div(days, 12053));
        days %= 12053;
        jy += 4 * (div(days, 1461));
        days %= 1461;
        // Inside a 1461-day block the first year takes 366 days and the others 365, hence the step
        // back by one before dividing by 365.
        if (days >= 366) {
            jy += div((days-1), 365);
            days = (days-1) % 365;
        }
        int ind;
        // Stops at index 11 so the last month absorbs whatever days remain. In the example 1 day
        // stays in month index 0, giving "1399/01/02".
        for (ind=0; ind < 11 && days >= jm_array[ind]; ind++)
            days = days - jm_array[ind];

        jm = (ind + 1);
        jd = (days + 1);

        return (String.format("%04d",jy)+ "/" + String.format("%02d", jm) + "/" + String.format("%02d", jd) );
    }

    /**
     * Reads hour-of-day and minute in the default time zone and pads each to two digits, so 9:05
     * becomes "09:05". Unlike the other converters this is an instance method.
     */
    public String Get_Time(Date miladi_date) {
        Calendar c = Calendar.getInstance();
        c.setTime(miladi_date);
        Integer hour,minute;
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        return String.format("%s:%s",hour<10?"0"+hour.toString():hour.toString(), minute<10?"0"+minute.toString():minute.toString());
    }

    /**
     * Divides in float and truncates toward zero, which matches integer division for non-negative
     * operands.
     */
    private static int div(float dividend, float divisor){
        return (int)(dividend/divisor);
    }

    /**
     * Shared by every SolarCalendar instance and overwritten by each calcSolarCalendar call, so
     * they describe only the most recent call's date.
     */
    public static String strMonth = "";
    public static String strWeekDay = "";

    /**
     * Holds the last computed year, month and day as Integers. Both constructors compute
     * immediately, and the no-argument one uses the current time.
     */
    public static class SolarCalendar {

        Integer year;
        Integer month;
        Integer date;

        public SolarCalendar(Date given_date) {
            this.calcSolarCalendar(given_date);
        }

        public SolarCalendar() {
            Date today = new Date();
            this.calcSolarCalendar(today);
        }

        /**
         * Worked example for 2021-03-21 (2021 % 4 != 0): day of year 59+21=80 exceeds 79, so
         * date=1, month=1 and year=2021-621=1400, returning "1400/01/01".
         */
        public String calcSolarCalendar(Date given_date) {

            Calendar c = Calendar.getInstance();
            c.setTime(given_date);

            int g_y = c.get(Calendar.YEAR);
            int g_m = c.get(Calendar.MONTH) + 1;
            int g_d = c.get(Calendar.DATE);
            // Date.getDay gives the weekday in the default zone, from 0 for Sunday to 6 for
            // Saturday, matching the cases of the second switch.
            int g_h = given_date.getDay();
            // Cumulative days before each month: the first table is for non-leap years, and the
            // second includes February 29.
            int[] g_days_in_month = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
            int[] g_days_in_month2 = {0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};

            // Only g_y % 4 chooses the branch, so years such as 1900 or 2100 take the leap-year
            // path.
            if (g_y % 4 != 0) {
                date = g_days_in_month[g_m - 1] + g_d;
                if (date > 79) {
                    date = date - 79;
                    // The first 186 days after the cutoff fill six 31-day months. An exact
                    // multiple of 31 is the last day of a month, so date 62 gives month 2, day 31.
                    if (date <= 186) {
                        if (date % 31 != 0) {
                            month = (date / 31) + 1;
                            date = date % 31;
                        } else {
                            month = date / 31;
                            date = 31;
                        }
                        year = g_y - 621;
                    } else {
                        // Later days fill 30-day months from month 7 on, so date 187 becomes 1,
                        // giving month 7, day 1.
                        date = (date - 186);
                        if (date % 30 != 0) {
                            month = (date / 30) + 6 + 1;
                            date = (date % 30);
                        } else {
                            month = (date / 30) + 6;
                            date = 30;
                        }
                        year = g_y - 621;
                    }
                } else {
                    // Days up to the cutoff fall in months 10 to 12 of the previous solar year.
                    // For example, 2021-01-01 has date 1 and k=11 because 2021 % 4 == 1, so date
                    // 12 gives month 10, day 12, year 1399.
                    int k = (g_y > 1996 && g_y % 4 == 1) ? 11 : 10;
                    date = date + k;
                    if (date % 30 != 0) {
                        month = (date / 30) + 10;
                        date = (date % 30);
                    } else {
                        month = (date / 30) + 9;
                        date = 30;
                    }
                    year = g_y - 622;
                }
            } else {
                date = g_days_in_month2[g_m - 1] + g_d;
                // Leap years before 1996 use a cutoff one day later.
                int d = (g_y < 1996) ? 80 : 79;
                if (date > d) {
                    date = date - d;
                    if (date <= 186) {
                        if (date % 31 != 0) {
                            month = (date / 31) + 1;
                            date = date % 31;
                        } else {
                            month = date / 31;
                            date = 31;
                        }
                        year = g_y - 621;
                    } else {
                        date = (date - 186);
                        if (date % 30 != 0) {
                            month = (date / 30) + 6 + 1;
                            date = (date % 30);
                        } else {
                            month = (date / 30) + 6;
                            date = 30;
                        }
                        year = g_y - 621;
                    }
                } else {
                    // Same mapping as the non-leap case, but the offset is always 10.
                    date = date + 10;
                    if (date % 30 != 0) {
                        month = (date / 30) + 10;
                        date = (date % 30);
                    } else {
                        month = (date / 30) + 9;
                        date = 30;
                    }
                    year = g_y - 622;
                }
            }

            // Every branch above leaves month between 1 and 12, so one case always sets strMonth.
            switch (month) {
                case 1:
                    strMonth = "\u0641\u0631\u0648\u0631\u062f\u064a\u0646";
                    break;
                case 2:
                    strMonth = "\u0627\u0631\u062f\u064a\u0628\u0647\u0634\u062a";
                    break;
                case 3:
                    strMonth = "\u062e\u0631\u062f\u0627\u062f";
                    break;
                case 4:
                    strMonth = "\u062a\u064a\u0631";
                    break;
                case 5:
                    strMonth = "\u0645\u0631\u062f\u0627\u062f";
                    break;
                case 6:
                    strMonth = "\u0634\u0647\u0631\u064a\u0648\u0631";
                    break;
                case 7:
                    strMonth = "\u0645\u0647\u0631";
                    break;
                case 8:
                    strMonth = "\u0622\u0628\u0627\u0646";
                    break;
                case 9:
                    strMonth = "\u0622\u0630\u0631";
                    break;
                case 10:
                    strMonth = "\u062f\u064a";
                    break;
                case 11:
                    strMonth = "\u0628\u0647\u0645\u0646";
                    break;
                case 12:
                    strMonth = "\u0627\u0633\u0641\u0646\u062f";
                    break;
            }

            switch (g_h) {
                case 0:
                    strWeekDay = "\u064a\u06a9\u0634\u0646\u0628\u0647";
                    break;
                case 1:
                    strWeekDay = "\u062f\u0648\u0634\u0646\u0628\u0647";
                    break;
                case 2:
                    strWeekDay = "\u0633\u0647 \u0634\u0646\u0628\u0647";
                    break;
                case 3:
                    strWeekDay = "\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647";
                    break;
                case 4:
                    strWeekDay = "\u067e\u0646\u062c \u0634\u0646\u0628\u0647";
                    break;
                case 5:
                    strWeekDay = "\u062c\u0645\u0639\u0647";
                    break;
                case 6:
                    strWeekDay = "\u0634\u0646\u0628\u0647";
                    break;
            }
            // Month and day are padded to two digits; the year is not.
            return String.format("%s/%s/%s",year.toString(),month<10?"0"+month.toString():month.toString(),date<10?"0"+date.toString():date.toString());
        }

    }

}
