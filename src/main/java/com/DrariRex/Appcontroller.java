/*
 * Application subclass that does one-time process setup in onCreate. It registers InvoiceModel and
 * AccountsModel through MDB.init, stores the default server address when none is saved, and
 * installs a process-wide ViewPump font interceptor.
 */
package com.DrariRex;

import android.app.Application;
import android.util.Log;

import com.DrariRex.Database.MDB;
import com.DrariRex.Model.AccountsModel;
import com.DrariRex.Model.InvoiceModel;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class Appcontroller extends Application {

    private String TAG = "App_controller";

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    private void initialize() {
        MDB.init(this, InvoiceModel.class, AccountsModel.class);

        SharedVariables sharedVariables = SharedVariables.getInstance(getApplicationContext());

        String addr = sharedVariables.getString(sharedVariables.serverAddress);
        Log.i(TAG, "initialize_addr_1=" + addr);
        // Only an empty stored address is replaced, so a value saved earlier survives restarts.
        if (addr.equals(""))
            sharedVariables.saveString(sharedVariables.serverAddress, sharedVariables.defaultServerAddress);

        // Views without their own fontPath attribute get the default font from the assets folder.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/iransans.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

    }
}
