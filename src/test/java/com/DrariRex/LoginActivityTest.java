/*
 * Drives LoginActivity against the server provided by TestSupport. It covers prefilling from
 * stored settings, the branch-name lookup when the code field loses focus, and the empty-field
 * check. A good login stores the session, replaces the saved accounts and opens MainActivity. It
 * also covers a wrong password, no server, and the update offer when the server reports a newer
 * version. Server answers arrive asynchronously, so the tests wait for a toast, log line, dialog
 * or started activity through waitFor.
 */
package com.DrariRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.DrariRex.Model.AccountsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TestSupport {

    private LoginActivity activity;

    private void fill(String branch, String customer, String password) {
        ((EditText) activity.findViewById(R.id.edt_branche_code)).setText(branch);
        ((EditText) activity.findViewById(R.id.edt_customer_number)).setText(customer);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
    }

    /**
     * Peeks while waiting so the started activity is not consumed, then takes it for the caller.
     */
    private Intent loginAndWaitForMain() throws InterruptedException {
        click(activity.findViewById(R.id.btn_confirm));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * After each outcome the confirm button must be enabled again and show its normal label.
     */
    private void assertButtonBack() {
        Button confirm = activity.findViewById(R.id.btn_confirm);
        assertTrue(confirm.isEnabled());
        assertEquals("تایید", confirm.getText().toString());
    }

    @Test
    public void storedCustomerAndBranchArePrefilled() {
        sharedVariables.saveString(sharedVariables.customerNumber, "123456");
        sharedVariables.saveString(sharedVariables.brancheCode, "1001");
        sharedVariables.saveString(sharedVariables.brancheName, "شعبه مرکزی");
        activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("123456", ((EditText) activity.findViewById(R.id.edt_customer_number)).getText().toString());
        assertEquals("1001", ((EditText) activity.findViewById(R.id.edt_branche_code)).getText().toString());
        // The stored branch name is shown in parentheses.
        assertEquals("(شعبه مرکزی)", ((TextView) activity.findViewById(R.id.txv_branche_name)).getText().toString());
    }

    @Test
    public void leavingBranchCodeShowsBranchNameAndUnknownCodeLeavesIt() throws Exception {
        activity = Robolectric.setupActivity(LoginActivity.class);
        EditText code = activity.findViewById(R.id.edt_branche_code);
        TextView name = activity.findViewById(R.id.txv_branche_name);
        code.setText("1002");
        // Focusing the code field and then moving focus away is what triggers the branch lookup.
        code.requestFocus();
        activity.findViewById(R.id.edt_password).requestFocus();
        waitFor(() -> name.getText().toString().equals("شعبه بازار"));

        code.setText("9999");
        code.requestFocus();
        activity.findViewById(R.id.edt_password).requestFocus();
        // The unknown code 9999 gets a 404, which is awaited through the log. The name from the
        // earlier lookup must stay unchanged.
        waitFor(() -> ShadowLog.getLogsForTag("Login_Activity").stream()
                .anyMatch(log -> log.msg.equals("GetInstituteByCode_response_code=404")));
        assertEquals("شعبه بازار", name.getText().toString());
    }

    @Test
    public void emptyFieldGivesToast() {
        activity = Robolectric.setupActivity(LoginActivity.class);
        fill("1001", "123456", "");
        click(activity.findViewById(R.id.btn_confirm));
        assertEquals("لطفا تمامی فیلدها را بطور کامل وارد کنید", lastToast());
        assertButtonBack();
    }

    @Test
    public void loginStoresSessionReplacesAccountsAndOpensMain() throws Exception {
        // A stale row with key 99 is saved first. After login exactly two accounts remain, which
        // shows the saved accounts are replaced rather than added to.
        new AccountsModel(99, "حساب قدیمی").save();
        activity = Robolectric.setupActivity(LoginActivity.class);
        fill("1001", "123456", "1234");
        Intent next = loginAndWaitForMain();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The login screen finishes once MainActivity is started.
        assertTrue(activity.isFinishing());
        assertFalse(sharedVariables.getString(sharedVariables.token).isEmpty());
        assertEquals("علی رضایی", sharedVariables.getString(sharedVariables.displayName));
        assertEquals("1001", sharedVariables.getString(sharedVariables.brancheCode));
        assertEquals("123456", sharedVariables.getString(sharedVariables.customerNumber));
        List<AccountsModel> accounts = new AccountsModel().listAll("Key");
        assertEquals(2, accounts.size());
        assertEquals(5002, accounts.get(0).Key);
        assertEquals("حساب جاری", accounts.get(1).Value);
        assertButtonBack();
    }

    @Test
    public void wrongPasswordAndNoServerGiveTheirToasts() throws Exception {
        activity = Robolectric.setupActivity(LoginActivity.class);
        // The server rejects password 0000, so no token is stored.
        fill("1001", "123456", "0000");
        click(activity.findViewById(R.id.btn_confirm));
        waitFor(() -> "اطلاعات وارد شده معتبر نمی باشد".equals(lastToast()));
        assertButtonBack();
        assertEquals("", sharedVariables.getString(sharedVariables.token));

        // Stopping the server turns the next attempt into a connection failure with its own toast.
        server.stop();
        click(activity.findViewById(R.id.btn_confirm));
        waitFor(() -> "عدم ارتباط با سرور".equals(lastToast()));
        assertButtonBack();
    }

    private AlertDialog loginWithNewerVersionOnServer() throws InterruptedException {
        // A latestVersion of 12 on the server makes login offer an update in a dialog before any
        // screen is started.
        server.data.latestVersion = 12;
        activity = Robolectric.setupActivity(LoginActivity.class);
        fill("1001", "123456", "1234");
        click(activity.findViewById(R.id.btn_confirm));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionAsksAndCancelOpensMain() throws Exception {
        AlertDialog dialog = loginWithNewerVersionOnServer();
        assertEquals("بروز رسانی", ((TextView) dialog.findViewById(R.id.txv_header_dialog)).getText().toString());
        // Nothing is started while the dialog is open. Cancel then goes on to MainActivity and
        // closes the dialog.
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);

        click(dialog.findViewById(R.id.btn_cancel_custom_dialog));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    /** Taps OK on the update dialog, grants the storage permission it asks for and waits for the next screen. */
    private Intent updateWithStorageGranted() throws InterruptedException {
        click(loginWithNewerVersionOnServer().findViewById(R.id.btn_ok_custom_dialog));
        // Request code 100 identifies the storage request, and the same code is passed back below.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // the permission request is itself a started activity; take it off so the wait below
        // sees the screen the download leads to
        shadowOf(activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void updateAsksPermissionDownloadsApkAndOpensMain() throws Exception {
        Intent next = updateWithStorageGranted();

        // Even after a download the app goes on to MainActivity. DrariRex.apk on external storage
        // must match the server's latest.apk byte for byte.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("فایل برنامه دانلود شده، برای نصب آن به حافظه دستگاه خود رجوع کنید", lastToast());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/latest.apk").toPath()),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DrariRex.apk").toPath()));
    }

    @Test
    public void failedApkWriteSaysSoAndOpensMain() throws Exception {
        // A directory already sitting at DrariRex.apk makes the file write fail, so the failure
        // toast is shown and MainActivity still opens.
        new File(Environment.getExternalStorageDirectory(), "DrariRex.apk").mkdirs();
        Intent next = updateWithStorageGranted();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("دریافت فایل برنامه انجام نشد", lastToast());
    }

}
