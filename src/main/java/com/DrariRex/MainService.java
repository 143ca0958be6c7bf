/*
 * Each run is one chain of asynchronous calls. sync loads the Ack 0 invoices, and SendInvoices
 * posts them one at a time, calling itself again from each callback. CheckStatus then asks about
 * every Ack 1 invoice, and Finish broadcasts and queues the next run. The handler and the Retrofit
 * callbacks both run on the main looper, so sent_count is only touched from that thread. Within
 * one chain at most one request is in flight at a time.
 */
package com.DrariRex;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.DrariRex.Interface.APIService;
import com.DrariRex.Interface.ApiClient;
import com.DrariRex.Model.InvoiceModel;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the saved invoices (Ack 0) to the server and follows the status of the sent ones, when
 * started and then every SYNC_INTERVAL while it runs. After each run it broadcasts Br_Status with
 * Send_Request "1" when anything was sent or changed, and change_status, the number of changed
 * statuses.
 */
public class MainService extends Service {

    public static final String Br_Status = "com.DrariRex.Br_Status";
    /**
     * One minute, in milliseconds. It is counted from the end of the previous run, not from its
     * start.
     */
    private static final long SYNC_INTERVAL = 60 * 1000;

    private String TAG = "Main_Service";
    private SharedVariables sharedVariables;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The Ack 0 rows are read afresh at the start of each run, so an invoice saved during a run
     * waits for the next one.
     */
    private final Runnable sync = new Runnable() {
        @Override
        public void run() {
            SendInvoices(new InvoiceModel().listAll("Ack=?", "_id", "0"), 0);
        }
    };
    /**
     * Counts the invoices the server accepted in the current run. Finish reads it and sets it back
     * to 0.
     */
    private int sent_count = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedVariables = SharedVariables.getInstance(getApplicationContext());
        // A pending delayed run is cleared before an immediate one is posted, so a repeated start
        // does not queue two timers.
        handler.removeCallbacks(sync);
        handler.post(sync);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sync);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the invoices one after another; a failed one stays Ack 0 for the next run.
     */
    private void SendInvoices(List<InvoiceModel> invoices, int index) {
        // Past the last invoice, the chain moves on to the status check. An empty list goes there
        // at once, and with three invoices, index 3 ends the sending.
        if (index >= invoices.size()) {
            CheckStatus();
            return;
        }
        InvoiceModel invoiceModel = invoices.get(index);
        // The next invoice is sent only from this call's callback, either response or failure,
        // which keeps the sends strictly one after another.
        ApiClient.getClient(getApplicationContext()).create(APIService.class)
                .InvoiceRequestCall(invoiceModel.refId, sharedVariables.getString(sharedVariables.token), invoiceModel)
                .enqueue(new Callback<InvoiceModel>() {
                    @Override
                    public void onResponse(Call<InvoiceModel> call, Response<InvoiceModel> response) {
                        Log.i(TAG, "InvoiceRequest_response_code=" + response.code());
                        // Only a 200 with a body marks the invoice as sent. Any other code leaves
                        // it at Ack 0, so it is sent again next run.
                        if (response.code() == 200 && response.body() != null) {
                            InvoiceModel result = response.body();
                            // InvoiceRequestId is set by the server and is the id CheckStatus
                            // later asks about.
                            invoiceModel.InvoiceRequestId = result.InvoiceRequestId;
                            invoiceModel.Status = result.Status;
                            invoiceModel.StatusTitle = result.StatusTitle;
                            invoiceModel.Ack = 1;
                            invoiceModel.save();
                            sent_count++;
                        }
                        SendInvoices(invoices, index + 1);
                    }

                    @Override
                    public void onFailure(Call<InvoiceModel> call, Throwable t) {
                        Log.e(TAG, "failed_InvoiceRequest=" + t);
                        SendInvoices(invoices, index + 1);
                    }
                });
    }

    private void CheckStatus() {
        // Every invoice marked Ack 1 is polled on each run, whatever its current status.
        List<InvoiceModel> sentInvoices = new InvoiceModel().listAll("Ack=?", "_id", "1");
        List<Integer> ids = new ArrayList<>();
        for (InvoiceModel invoiceModel : sentInvoices)
            ids.add(invoiceModel.InvoiceRequestId);
        ApiClient.getClient(getApplicationContext()).create(APIService.class)
                .InvoiceRequestStatusCall(sharedVariables.getString(sharedVariables.token), ids)
                .enqueue(new Callback<List<InvoiceModel>>() {
                    @Override
                    public void onResponse(Call<List<InvoiceModel>> call, Response<List<InvoiceModel>> response) {
                        Log.i(TAG, "InvoiceRequestStatus_response_code=" + response.code());
                        int change_status = 0;
                        if (response.code() == 200 && response.body() != null) {
                            for (InvoiceModel status : response.body()) {
                                for (InvoiceModel invoiceModel : sentInvoices) {
                                    // A row changes only when the ids match and the status number
                                    // differs, so a repeated answer counts nothing. For example,
                                    // local Status 1 and server Status 2 for the same id update
                                    // that row and add 1 to change_status.
                                    if (invoiceModel.InvoiceRequestId == status.InvoiceRequestId
                                            && invoiceModel.Status != status.Status) {
                                        invoiceModel.Status = status.Status;
                                        invoiceModel.StatusTitle = status.StatusTitle;
                                        invoiceModel.Comment = status.Comment;
                                        invoiceModel.save();
                                        change_status++;
                                    }
                                }
                            }
                        }
                        Finish(change_status);
                    }

                    @Override
                    public void onFailure(Call<List<InvoiceModel>> call, Throwable t) {
                        Log.e(TAG, "failed_InvoiceRequestStatus=" + t);
                        // A failed status call still ends the run with 0 changes, so the next run
                        // is still queued.
                        Finish(0);
                    }
                });
    }

    private void Finish(int change_status) {
        Intent intent = new Intent(Br_Status);
        // For example, one accepted invoice and no changed status gives "1"; nothing accepted and
        // nothing changed gives "0".
        intent.putExtra("Send_Request", (sent_count > 0 || change_status > 0) ? "1" : "0");
        intent.putExtra("change_status", change_status);
        sendBroadcast(intent);
        sent_count = 0;
        handler.removeCallbacks(sync);
        // The next run is queued only here, at the end of a finished chain.
        handler.postDelayed(sync, SYNC_INTERVAL);
    }
}
