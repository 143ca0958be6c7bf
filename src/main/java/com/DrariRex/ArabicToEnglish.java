package com.DrariRex;

/**
 * Turns Persian (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits into Latin digits and
 * leaves every other character as it is.
 */
public class ArabicToEnglish {

    public String arabicToEnglish(String input) {
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '\u06F0' && chars[i] <= '\u06F9')
                chars[i] = (char) ('0' + chars[i] - '\u06F0');
            else if (chars[i] >= '\u0660' && chars[i] <= '\u0669')
                chars[i] = (char) ('0' + chars[i] - '\u0660');
        }
        return new String(chars);
    }
}
