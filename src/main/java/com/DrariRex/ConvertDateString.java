package com.DrariRex;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConvertDateString {

    private String TAG = "Convert_Date_String";

    /**
     * Parses a "yyyy-MM-dd" string as local midnight; unparsable input gives null.
     */
    public Date String_To_Date(String date_string) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date_string);
        } catch (Exception e) {
            Log.i(TAG, "catch_String_To_Date=" + e);
            return null;
        }
    }
}
