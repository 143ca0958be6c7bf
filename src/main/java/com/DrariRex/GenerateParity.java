/*
 * Computes a checksum of a string by summing each character's numeric value raised to the power of
 * its index mod 8.
 */
package com.DrariRex;

import android.util.Log;

public class GenerateParity {

    private String TAG = "Generate_Parity";

    public Integer Parity(String input_parity_string) {
        char[] in_tmp_array;
        int[] array_of_char_to_int,coefficient_array,calc_array;
        Integer parity_code = 0;
        Log.i(TAG,"string=" + input_parity_string);
        in_tmp_array = input_parity_string.toCharArray();
        array_of_char_to_int = new int[in_tmp_array.length];
        coefficient_array = new int[in_tmp_array.length];
        calc_array = new int[in_tmp_array.length];
        // For "123" the sum is 1^0 + 2^1 + 3^2 = 12. Empty input gives 0, and letters count as
        // 10–35 through Character.getNumericValue.
        for (int i = 0; i < in_tmp_array.length; i++) {
            array_of_char_to_int[i] = Character.getNumericValue(in_tmp_array[i]);
            coefficient_array[i] = i % 8;
            calc_array[i] = (int) Math.pow(array_of_char_to_int[i],coefficient_array[i]);
        }
        for (int k : calc_array)
            parity_code += k;
        Log.i(TAG,"parity_code=" + parity_code);
        return parity_code;
    }
}
