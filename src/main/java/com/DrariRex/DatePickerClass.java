/*
 * Shows a Jalali date picker and writes the chosen date into a TextView in two forms. The visible
 * text is the Jalali year/month/day, and the tag is the equivalent Gregorian "yyyy-MM-dd" string
 * passed through ArabicToEnglish. Current_Date fills a TextView the same way for today using
 * ConvertDateTime.SolarCalendar, so in both cases the tag, not the text, holds the Gregorian form.
 */
package com.DrariRex;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.huri.jcal.JalaliCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerClass {

    private String current_date = "";
    private Context context;
    private Activity activity;
    private ArabicToEnglish arabicToEnglish;

    public DatePickerClass(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        arabicToEnglish = new ArabicToEnglish();
    }

    public void DatePicker(TextView tv_date_to_update) {
        PersianCalendar now = new PersianCalendar();
        // The dialog opens on today's Jalali date. monthOfYear in the callback is zero-based,
        // hence the +1 before building the JalaliCalendar and the padded month.
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                (datePickerDialog1, year, monthOfYear, dayOfMonth) -> {
                    String strMonth, strDay;
                    JalaliCalendar calendar = new JalaliCalendar(year, (monthOfYear + 1), dayOfMonth);
                    GregorianCalendar gc = calendar.toGregorian();
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(gc.getTimeInMillis());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // current_date is overwritten on every selection and then stored as the tag.
                    current_date = sdf.format(c.getTime().getTime());
                    current_date = arabicToEnglish.arabicToEnglish(current_date);
                    strMonth = String.valueOf(monthOfYear + 1);
                    if ((monthOfYear + 1) < 10) {
                        strMonth = "0" + strMonth;
                    }
                    strDay = String.valueOf(dayOfMonth);
                    // Only the month is padded, so year 1402, month index 0 and day 5 show as
                    // "1402/01/5".
                    tv_date_to_update.setText(year + "/" + strMonth + "/" + strDay);
                    tv_date_to_update.setTag(current_date);
                },
                now.getPersianYear(),
                now.getPersianMonth(),
                now.getPersianDay()
        );
        datePickerDialog.setOnCancelListener(dialog -> datePickerDialog.dismiss());
        datePickerDialog.show(activity.getFragmentManager(), "Date_Picker");
    }

    /**
     * The tag gets today's Gregorian date and the text gets the SolarCalendar result. That result
     * pads the day, unlike DatePicker. The call also updates the static strMonth and strWeekDay.
     */
    public void Current_Date(TextView tv_date_to_update) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        tv_date_to_update.setTag(arabicToEnglish.arabicToEnglish(sdf.format(date)));
        Date miladi_c_date = new ConvertDateString().String_To_Date(sdf.format(date));
        String shamsi_c_date = new ConvertDateTime.SolarCalendar().calcSolarCalendar(miladi_c_date);
        tv_date_to_update.setText(shamsi_c_date);
    }
}
