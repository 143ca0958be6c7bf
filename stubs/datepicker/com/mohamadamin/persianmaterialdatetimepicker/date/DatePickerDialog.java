/*
 * Stand-in for the Persian date picker library's dialog (not served by any registry here): only
 * what the app calls. A plain dialog with year, month and day pickers that starts on the given
 * Persian date and hands the chosen one (month 0-based) to the listener on confirm.
 */
package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import ir.huri.jcal.JalaliCalendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private DialogInterface.OnCancelListener cancelListener;
    private int year, monthOfYear, dayOfMonth;
    private NumberPicker yearPicker, monthPicker, dayPicker;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        yearPicker = picker(year - 100, year + 100, year);
        monthPicker = picker(1, 12, monthOfYear + 1);
        dayPicker = picker(1, 31, dayOfMonth);
        NumberPicker.OnValueChangeListener fitDays = (picker, oldVal, newVal) -> dayPicker.setMaxValue(
                new JalaliCalendar(yearPicker.getValue(), monthPicker.getValue(), 1).getMonthLength());
        yearPicker.setOnValueChangedListener(fitDays);
        monthPicker.setOnValueChangedListener(fitDays);
        fitDays.onValueChange(monthPicker, 0, 0);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(dayPicker, new LinearLayout.LayoutParams(0, -2, 1));
        layout.addView(monthPicker, new LinearLayout.LayoutParams(0, -2, 1));
        layout.addView(yearPicker, new LinearLayout.LayoutParams(0, -2, 1));
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton("تایید", (dialog, which) -> listener.onDateSet(this,
                        yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue()))
                .setNegativeButton("انصراف", (dialog, which) -> dialog.cancel())
                .create();
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null)
            cancelListener.onCancel(dialog);
    }
}
