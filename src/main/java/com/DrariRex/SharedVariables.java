package com.DrariRex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and session values, kept in one SharedPreferences file. The key
 * fields are read through the instance, e.g. getString(sharedVariables.token).
 */
public class SharedVariables {

    private SharedPreferences preferences;

    public String serverAddress = "server_address";
    public String customerNumber = "customer_number";
    public String brancheCode = "branche_code";
    public String brancheName = "branche_name";
    public String token = "token";
    public String displayName = "display_name";

    // The stand-in bank server (stubs/server) listens on this machine.
    public String defaultServerAddress = "http://localhost:8080/";

    private SharedVariables(Context context) {
        preferences = context.getSharedPreferences("DrariRex", Context.MODE_PRIVATE);
    }

    public static SharedVariables getInstance(Context context) {
        return new SharedVariables(context.getApplicationContext());
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
