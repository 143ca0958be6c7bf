package com.DrariRex.Interface;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.DrariRex.SharedVariables;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the stored server address. Callbacks run on the main thread, so
 * the callers may touch their views.
 */
public class ApiClient {

    public static Retrofit getClient(Context context) {
        SharedVariables sharedVariables = SharedVariables.getInstance(context);
        return new Retrofit.Builder()
                .baseUrl(sharedVariables.getString(sharedVariables.serverAddress))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
