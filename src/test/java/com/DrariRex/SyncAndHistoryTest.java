/*
 * Exercises MainService's background sync and the history screen against the BankServer that
 * TestSupport starts. Each test logs in and stores two saved invoices of customer 123456, then
 * drives sync runs, back-office status changes on the server and UI taps. It checks the database
 * rows, the status broadcasts and the bound list rows. The service is built once per test on the
 * first sync(), and later runs come from advancing the main looper, so the order of calls in a
 * test decides which run each check observes.
 */
package com.DrariRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.DrariRex.Adapter.HistoryAdapter;
import com.DrariRex.Model.InvoiceModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SyncAndHistoryTest extends TestSupport {

    /**
     * Null until the first sync(); after that, sync() advances the clock instead of building the
     * service again.
     */
    private ServiceController<MainService> service;

    @Before
    public void loginAndSave() throws Exception {
        // The two rows below are expected to get ids 1 and 2 in this order, which stored(1) and
        // stored(2) rely on. Both use 123456, the customer number that login() stores.
        login();
        save("5001", 1500000, "ملت", "سارا کریمی", "2023-07-31", "123456");
        save("5002", 250000, "ملی", "رضا نیک", "2023-08-01", "123456");
    }

    /**
     * Each call draws a fresh random refId, so the server's lookup by refId always finds nothing
     * and records a new request. Ack and InvoiceRequestId are left unset here.
     */
    private static InvoiceModel save(String account, long amount, String bank, String name, String date, String customer) {
        InvoiceModel invoice = new InvoiceModel();
        invoice.AccountNumber = account;
        invoice.Amount = amount;
        invoice.DestinationBank = bank;
        invoice.DestinationNumber = "778899";
        invoice.Name = name;
        invoice.Description = "قسط " + name;
        invoice.InvoiceDate = date;
        invoice.Customer_Number = customer;
        invoice.Signature = "";
        invoice.refId = UUID.randomUUID().toString();
        invoice.StatusTitle = "ذخیره شده";
        invoice.save();
        return invoice;
    }

    /**
     * The tests call this again after a sync instead of keeping the earlier object, as with the
     * second stored(2), so they read what that run wrote.
     */
    private static InvoiceModel stored(long id) {
        return new InvoiceModel().findById(id);
    }

    /**
     * Returns the latest intent whatever its action, which is why sync() asserts the action
     * separately; it returns null when nothing was broadcast since the last clear.
     */
    private static Intent lastStatusBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** Starts the service, or lets its interval pass, and waits for the broadcast of that run. */
    private Intent sync() throws InterruptedException {
        // Clearing first means the wait below can only match a broadcast from this run, not one
        // left over from an earlier run.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        if (service == null)
            service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        else
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The run's HTTP calls finish off the main thread, so one idle is not enough; waitFor
        // keeps polling for about five seconds.
        waitFor(() -> lastStatusBroadcast() != null);
        assertEquals(MainService.Br_Status, lastStatusBroadcast().getAction());
        return lastStatusBroadcast();
    }

    @Test
    public void serviceSendsSavedInvoicesFollowsStatusAndStops() throws Exception {
        // First run: both saved invoices are posted, so Send_Request is "1". No status had changed
        // yet, so change_status is 0.
        Intent broadcast = sync();
        assertEquals("1", broadcast.getStringExtra("Send_Request"));
        assertEquals(0, broadcast.getIntExtra("change_status", -1));
        InvoiceModel first = stored(1), second = stored(2);
        assertEquals(1, first.Ack);
        assertEquals(1, first.Status);
        assertEquals("ثبت شده", first.StatusTitle);
        assertEquals(1, second.Ack);
        // The server numbers requests 1, 2, … in arrival order, so the two ids are 1 and 2 in
        // either order and always sum to 3.
        assertEquals(3, first.InvoiceRequestId + second.InvoiceRequestId);
        // Reads the body the app posted, as the server kept it under this invoice's refId.
        assertEquals(1500000, server.request(first.refId).get("Amount").getAsLong());

        // Second run has nothing new to send and no change on the server, so both flags are off.
        broadcast = sync();
        assertEquals("0", broadcast.getStringExtra("Send_Request"));
        assertEquals(0, broadcast.getIntExtra("change_status", -1));

        // The comment given to the server here must come back as the row's Comment after the next
        // run.
        server.setStatus(second.InvoiceRequestId, 3, "واریز شد");
        broadcast = sync();
        assertEquals("1", broadcast.getStringExtra("Send_Request"));
        assertEquals(1, broadcast.getIntExtra("change_status", -1));
        second = stored(2);
        assertEquals(3, second.Status);
        assertEquals("واریز شده", second.StatusTitle);
        assertEquals("واریز شد", second.Comment);

        // After destroy, advancing the clock past the interval again must produce no broadcast, so
        // no run is left scheduled.
        service.destroy();
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(lastStatusBroadcast());
    }

    @Test
    public void failedSendLeavesInvoicesSavedForTheNextRun() throws Exception {
        // Stopping the server before the first run makes every call of that run fail. The run must
        // still broadcast with both flags 0 and leave the rows unacknowledged, with no request id.
        server.stop();
        Intent broadcast = sync();
        assertEquals("0", broadcast.getStringExtra("Send_Request"));
        assertEquals(0, broadcast.getIntExtra("change_status", -1));
        assertEquals(0, stored(1).Ack);
        assertEquals(0, stored(1).InvoiceRequestId);
    }

    @Test
    public void homeBadgeShowsChangedStatusCount() throws Exception {
        // The activity exists before any sync, so the badge has to update on its own after each
        // run. A run with no changes leaves it hidden.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView badge = activity.findViewById(R.id.txv_counter_change_status);
        sync();
        assertEquals(View.GONE, badge.getVisibility());

        // Two requests move to different statuses (2 without a comment, 4 with one), so two rows
        // change and the badge reads "2".
        server.setStatus(stored(1).InvoiceRequestId, 2, null);
        server.setStatus(stored(2).InvoiceRequestId, 4, "حساب مقصد نامعتبر");
        sync();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    /**
     * Creates and binds a new holder directly instead of reading an on-screen child, so any
     * position can be checked whatever the list's layout; view type 0 is passed.
     */
    private HistoryAdapter.ViewHolder row(RecyclerView list, int position) {
        HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
        HistoryAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private RecyclerView openHistory(MainActivity activity) {
        click(activity.findViewById(R.id.historycard));
        return activity.findViewById(R.id.rec_history);
    }

    @Test
    public void historyListsCustomersInvoicesFiltersAndReloads() throws Exception {
        // A fourth-customer invoice with customer number 778899. Of the four stored rows, ids 1, 2
        // and 4 belong to 123456, which is why the history below counts 3.
        save("5001", 999, "سپه", "دیگری", "2023-08-02", "778899");
        sync();
        server.setStatus(stored(1).InvoiceRequestId, 3, "واریز شد");
        sync();
        save("5002", 120000, "تجارت", "مینا راد", "2023-08-03", "123456");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = openHistory(activity);
        assertEquals(3, list.getAdapter().getItemCount());

        // Rows run from newest to oldest, and ids and dates both descend (4, 2, 1). So position 0
        // is the unsent row saved last, 1 is the registered 5002 invoice and 2 is the deposited
        // 5001 invoice.
        HistoryAdapter.ViewHolder saved = row(list, 0);
        assertEquals("وضعیت: ذخیره شده", saved.txv_status.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.save_color), saved.txv_status.getCurrentTextColor());
        // No cancel link on a saved row. The registered row below has one, and the server only
        // cancels requests at status 1.
        assertEquals(View.GONE, saved.txv_cancel.getVisibility());
        assertEquals("تجارت", saved.txv_bank.getText().toString());

        HistoryAdapter.ViewHolder registered = row(list, 1);
        assertEquals("وضعیت: ثبت شده", registered.txv_status.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.posted_color), registered.txv_status.getCurrentTextColor());
        assertEquals(View.VISIBLE, registered.txv_cancel.getVisibility());
        assertEquals("حساب پس انداز(5002)", registered.txv_account.getText().toString());

        HistoryAdapter.ViewHolder deposited = row(list, 2);
        assertEquals("وضعیت: واریز شده", deposited.txv_status.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.deposited_color), deposited.txv_status.getCurrentTextColor());
        // Shown as the Persian date: 1402 began on 21 March 2023, and Mordad 1 fell on 23 July, so
        // 31 July is 1402/05/09.
        assertEquals("1402/05/09", deposited.txv_date.getText().toString());
        assertEquals("حساب جاری(5001)", deposited.txv_account.getText().toString());
        // 1500000 is grouped by thousands with commas and followed by the word for rial.
        assertEquals("1,500,000 ریال", deposited.txv_amount.getText().toString());
        assertEquals("778899", deposited.txv_destination_number.getText().toString());
        assertEquals("سارا کریمی", deposited.txv_name.getText().toString());
        assertEquals("قسط سارا کریمی", deposited.txv_description.getText().toString());
        assertEquals("واریز شد", deposited.txv_status_description.getText().toString());

        // a recycled holder shows the cancel link and the comment as a new one does
        HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
        // The saved holder had its cancel link hidden when bound to position 0, so these rebinds
        // prove the views are switched back on.
        adapter.onBindViewHolder(saved, 1);
        assertEquals(View.VISIBLE, saved.txv_cancel.getVisibility());
        adapter.onBindViewHolder(saved, 2);
        assertEquals(View.VISIBLE, saved.lin_status.getVisibility());

        Spinner states = activity.findViewById(R.id.spinner_history);
        // Index 4 must leave only the deposited row, Sara's. The short idle lets whatever the
        // selection posted to the looper run.
        states.setSelection(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("سارا کریمی", row(list, 0).txv_name.getText().toString());
        states.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, list.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.edt_search_history)).setText("تجار");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        states.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) activity.findViewById(R.id.edt_search_history)).setText("نیک");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("رضا نیک", row(list, 0).txv_name.getText().toString());

        save("5001", 5000, "ملت", "امیر", "2023-08-04", "123456");
        // The service's status broadcast is sent by hand instead of a sync. A count of 4 with the
        // new row first shows the open list reloaded, and it did not keep the earlier one-row
        // search result.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MainService.Br_Status).putExtra("Send_Request", "1"));
        idle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("امیر", row(list, 0).txv_name.getText().toString());
    }

    @Test
    public void cancelOnRegisteredRowCancelsOnServerAndSyncShowsIt() throws Exception {
        // One sync registers both invoices at status 1 and gives them request ids that the cancel
        // call can name.
        sync();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = openHistory(activity);
        // Position 1 is the older invoice, id 1, which is the row stored(1) checks below.
        HistoryAdapter.ViewHolder registered = row(list, 1);
        click(registered.txv_cancel);
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok_custom_dialog));
        waitFor(() -> "درخواست با موفقیت لغو شد".equals(lastToast()));

        // The same request is now at status 5, so the server refuses a second cancel and the app
        // shows the refusal toast.
        click(registered.txv_cancel);
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok_custom_dialog));
        waitFor(() -> "لغو درخواست امکان پذیر نیست".equals(lastToast()));

        // The cancellation reaches the local row only through the next sync, which reports one
        // changed status.
        assertEquals(1, sync().getIntExtra("change_status", -1));
        InvoiceModel cancelled = stored(1);
        assertEquals(5, cancelled.Status);
        assertEquals("لغو شده", cancelled.StatusTitle);
        HistoryAdapter.ViewHolder row = row(list, 1);
        assertEquals("وضعیت: لغو شده", row.txv_status.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.cancel_color), row.txv_status.getCurrentTextColor());

        // With the server down, cancelling the other registered row at position 0 fails at the
        // connection, and the no-connection toast is shown.
        server.stop();
        click(row(list, 0).txv_cancel);
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok_custom_dialog));
        waitFor(() -> "ارتباط با سرور برقرار نمی باشد".equals(lastToast()));
    }
}
