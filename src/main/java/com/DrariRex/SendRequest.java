package com.DrariRex;

import android.content.Context;
import android.util.Log;

import com.DrariRex.Interface.APIService;
import com.DrariRex.Interface.ApiClient;
import com.DrariRex.ViewHelper.Alerts;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Requests that are sent straight from a screen; the result is shown as a toast.
 */
public class SendRequest {

    private String TAG = "Send_Request";
    private Context context;
    private SharedVariables sharedVariables;

    public SendRequest(Context context) {
        this.context = context;
        sharedVariables = SharedVariables.getInstance(context);
    }

    /**
     * The server answers true when the request was still registered (Status 1) and is now
     * cancelled; the list shows the new state after the next status sync of MainService.
     */
    public void CancelInvoiceRequest(int invoiceRequestId) {
        try {
            Call<Boolean> call = ApiClient.getClient(context).create(APIService.class)
                    .CancelInvoiceRequestCall(sharedVariables.getString(sharedVariables.token), invoiceRequestId);
            call.enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    Log.i(TAG, "CancelInvoiceRequest_response_code=" + response.code());
                    if (response.code() == 200 && response.body() != null) {
                        if (response.body())
                            Alerts.showToast(context, "درخواست با موفقیت لغو شد");
                        else
                            Alerts.showToast(context, "لغو درخواست امکان پذیر نیست");
                    } else {
                        Alerts.showToast(context, "ارتباط با سرور برقرار نمی باشد");
                    }
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    Log.e(TAG, "failed_CancelInvoiceRequest=" + t);
                    Alerts.showToast(context, "ارتباط با سرور برقرار نمی باشد");
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "catch_CancelInvoiceRequest_e=" + e);
            Alerts.showToast(context, "ارتباط با سرور برقرار نمی باشد");
        }
    }
}
