/*
 * Drives MainActivity and its home screen under Robolectric. It covers the greeting, the started
 * MainService, the two cards that open the invoice and history screens, and the redirect to login
 * without a token. It also covers the change-password dialog, with its local checks and server
 * answers, and logout. Menus and dialogs are reached through Robolectric shadows. Session setup,
 * clicks, idling, waiting, toasts and the server come from TestSupport.
 */
package com.DrariRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.DrariRex.Fragment.HistoryFragment;
import com.DrariRex.Fragment.InvoiceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends TestSupport {

    private MainActivity activity;

    /**
     * Opens the options popup and fires its listener with the chosen item directly. idle then
     * drains the main looper so the menu action completes before the caller asserts.
     */
    private void openMenu(int itemId) {
        click(activity.findViewById(R.id.img_option));
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(itemId));
        idle();
    }

    /**
     * Fills the dialog the menu action has just opened and presses confirm. The dialog is returned
     * so callers can check whether it stayed open.
     */
    private AlertDialog changePassword(String old, String password, String repeat) {
        openMenu(R.id.action_change_password);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_old_password)).setText(old);
        ((EditText) dialog.findViewById(R.id.edt_new_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.edt_repeat_new_password)).setText(repeat);
        click(dialog.findViewById(R.id.btn_confirm));
        return dialog;
    }

    @Test
    public void homeShowsNameStartsServiceAndCardsOpenScreens() throws Exception {
        login();
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("(علی رضایی)", ((TextView) activity.findViewById(R.id.txv_name)).getText().toString());
        // The service is only recorded as started, so MainService makes no calls here.
        assertEquals(MainService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        click(activity.findViewById(R.id.addcard));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frag_invoice") instanceof InvoiceFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        click(activity.findViewById(R.id.historycard));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frag_history") instanceof HistoryFragment);
    }

    @Test
    public void noTokenSendsBackToLogin() {
        // Without login() no token is stored, so the screen starts LoginActivity and the activity
        // finishes itself.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changePasswordChecksLocallyThenAsksServer() throws Exception {
        login();
        activity = Robolectric.setupActivity(MainActivity.class);

        // These two cases, a mismatched repeat and a new password equal to the current one, fail
        // the local checks. Their toasts are read at once, with no waitFor.
        AlertDialog dialog = changePassword("1234", "5555", "6666");
        assertEquals("کلمه عبور جدید با تکرار آن همخوانی ندارد", lastToast());
        dialog.dismiss();
        dialog = changePassword("1234", "1234", "1234");
        assertEquals("کلمه عبور جدید با کلمه عبور جاری یکسان است!", lastToast());
        dialog.dismiss();

        // A wrong current password reaches the server. The failure toast arrives asynchronously,
        // and the dialog stays open for another try.
        dialog = changePassword("9999", "5555", "5555");
        waitFor(() -> "تغییر کلمه عبور ناموفق بود".equals(lastToast()));
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        dialog = changePassword("1234", "5555", "5555");
        waitFor(() -> "کلمه عبور با موفقیت تغییر یافت".equals(lastToast()));
        assertFalse(dialog.isShowing());
        // the new password is in force on the server
        AlertDialog again = changePassword("5555", "7777", "7777");
        waitFor(() -> !again.isShowing());

        // With the server stopped the request fails, and the connection-error toast is awaited.
        server.stop();
        changePassword("7777", "8888", "8888");
        waitFor(() -> "ارتباط با سرور برقرار نمی باشد".equals(lastToast()));
    }

    @Test
    public void logoutClearsSessionStopsServiceAndOpensLogin() throws Exception {
        login();
        activity = Robolectric.setupActivity(MainActivity.class);
        // Nothing is awaited after the menu action, so clearing the session, stopping the service
        // and starting login must all happen synchronously.
        openMenu(R.id.action_exit);

        assertEquals("", sharedVariables.getString(sharedVariables.token));
        assertEquals("", sharedVariables.getString(sharedVariables.displayName));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(MainService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
