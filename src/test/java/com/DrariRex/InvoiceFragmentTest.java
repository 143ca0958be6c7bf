/*
 * Exercises the invoice form in InvoiceFragment: the account spinner, today's date, the
 * required-field check, amount grouping and its spelled-out form, and the Jalali date picker. It
 * also covers drawing and erasing a signature, the confirm-and-save flow, cancelling, and
 * exporting the database through a share chooser. openForm runs before each test, so every test
 * starts with a logged-in MainActivity and a freshly opened form.
 */
package com.DrariRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.DrariRex.Fragment.HomeFragment;
import com.DrariRex.Fragment.InvoiceFragment;
import com.DrariRex.Model.AccountsModel;
import com.DrariRex.Model.InvoiceModel;

import ir.huri.jcal.JalaliCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvoiceFragmentTest extends TestSupport {

    private MainActivity activity;
    private InvoiceFragment fragment;

    @Before
    public void openForm() throws Exception {
        login();
        activity = Robolectric.setupActivity(MainActivity.class);
        click(activity.findViewById(R.id.addcard));
        fragment = (InvoiceFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_invoice");
    }

    private <T extends View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * Fills every required field. The account number is typed in Persian digits and is expected
     * back as 12345 in the saved invoice. Running the looper for 100 ms lets the spinner deliver
     * its selection of item 2.
     */
    private void fillForm() {
        view(R.id.edt_price).requestFocus();
        ((EditText) view(R.id.edt_price)).setText("1500000");
        ((EditText) view(R.id.edt_account_number)).setText("۱۲۳۴۵");
        ((EditText) view(R.id.edt_bank)).setText("ملت");
        ((EditText) view(R.id.edt_name)).setText("سارا");
        ((EditText) view(R.id.edt_family)).setText("کریمی");
        Spinner spinner = view(R.id.spinner_account);
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Draws one stroke of three segments, with every event sharing the down time t. The save step
     * refuses to proceed until such a stroke exists.
     */
    private void sign() {
        View pad = view(R.id.signaturePad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 160, 100, 0));
    }

    /**
     * A depth-first search that collects the root and every descendant of the given type, in child
     * order. The date-picker test relies on this order to tell day, month and year apart.
     */
    private static List<View> find(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    @Test
    public void formShowsAccountsTodayAndAmountInWordsAndChecksRequiredFields() {
        Spinner spinner = view(R.id.spinner_account);
        // Item 0 is the prompt entry and counts toward the 3, and the spinner tag starts as "0".
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("انتخاب حساب", ((AccountsModel) spinner.getAdapter().getItem(0)).Value);
        assertEquals("حساب پس انداز", ((AccountsModel) spinner.getAdapter().getItem(1)).Value);
        assertEquals("0", spinner.getTag().toString());

        TextView date = view(R.id.txv_date);
        JalaliCalendar today = new JalaliCalendar(new GregorianCalendar());
        // The text shows the Jalali date as year/month/day with a two-digit month and day. The tag
        // keeps the Gregorian yyyy-MM-dd that is later stored as InvoiceDate.
        assertEquals(String.format("%d/%02d/%02d", today.getYear(), today.getMonth(), today.getDay()), date.getText().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), date.getTag());

        click(view(R.id.btn_next));
        assertEquals("لطفا تمامی فیلدها را بطور کامل وارد کنید", lastToast());

        fillForm();
        // The price is regrouped with commas, and the spelled-out line reads in toman, one tenth
        // of the figure entered: 1,500,000 reads as one hundred fifty thousand toman.
        assertEquals("1,500,000", ((EditText) view(R.id.edt_price)).getText().toString());
        assertEquals("یکصد و پنجاه هزار تومان", ((TextView) view(R.id.txv_price)).getText().toString());
        ((EditText) view(R.id.edt_family)).setText("");
        click(view(R.id.btn_next));
        // With one field blank the form stays visible. Once it is refilled, next hides the form
        // and shows the signature panel.
        assertEquals(View.VISIBLE, view(R.id.lin_invoice_form).getVisibility());

        ((EditText) view(R.id.edt_family)).setText("کریمی");
        click(view(R.id.btn_next));
        assertEquals(View.GONE, view(R.id.lin_invoice_form).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rel_signature).getVisibility());
    }

    private String trimmed(String digits) {
        return fragment.num2str(digits).trim();
    }

    @Test
    public void amountIsSpelledOutByGroups() {
        // An empty string reads as zero. The other cases join three-digit groups with "and" and
        // skip empty groups: 2340000012 splits into 2, 340, 000 and 012, and the 000 group adds no
        // words.
        assertEquals("صفر", trimmed(""));
        assertEquals("دویست و پانزده", trimmed("215"));
        assertEquals("یک هزار و پانصد", trimmed("1500"));
        assertEquals("یک میلیون", trimmed("1000000"));
        assertEquals("دو میلیارد و سیصد و چهل میلیون و دوازده", trimmed("2340000012"));
    }

    @Test
    public void datePickerShowsPickedPersianDateWithGregorianTag() {
        click(view(R.id.txv_date));
        android.app.DialogFragment picker = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("Date_Picker");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        List<View> pickers = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        JalaliCalendar today = new JalaliCalendar(new GregorianCalendar());
        // find returns the three pickers in layout order as day, month and year, each starting at
        // today's Jalali date.
        assertEquals(today.getDay(), ((NumberPicker) pickers.get(0)).getValue());
        assertEquals(today.getMonth(), ((NumberPicker) pickers.get(1)).getValue());
        assertEquals(today.getYear(), ((NumberPicker) pickers.get(2)).getValue());
        ((NumberPicker) pickers.get(0)).setValue(9);
        ((NumberPicker) pickers.get(1)).setValue(5);
        ((NumberPicker) pickers.get(2)).setValue(1402);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The picked day is shown unpadded (9), unlike the padded form used for today's date. The
        // tag holds the Gregorian equivalent of 1402/05/09, which is 2023-07-31.
        assertEquals("1402/05/9", ((TextView) view(R.id.txv_date)).getText().toString());
        assertEquals("2023-07-31", view(R.id.txv_date).getTag());
    }

    @Test
    public void signAndSaveStoresInvoiceAndReturnsHome() {
        fillForm();
        click(view(R.id.btn_next));
        // The eraser is enabled only while a stroke is drawn. Erasing and going back both disable
        // it again.
        assertFalse(view(R.id.imb_eraser).isEnabled());
        click(view(R.id.btn_save));
        assertEquals("لطفا امضای خود را رسم کنید", lastToast());

        sign();
        assertTrue(view(R.id.imb_eraser).isEnabled());
        click(view(R.id.imb_eraser));
        assertFalse(view(R.id.imb_eraser).isEnabled());
        sign();
        click(view(R.id.btn_back));
        assertFalse(view(R.id.imb_eraser).isEnabled());

        click(view(R.id.btn_next));
        sign();
        click(view(R.id.btn_save));
        // A drawn signature is not enough: the confirmation checkbox must also be ticked before
        // saving.
        assertEquals("قبل از تایید امکان ثبت وجود ندارد", lastToast());

        ((CheckBox) view(R.id.chb_ok)).setChecked(true);
        click(view(R.id.btn_save));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.findViewById(R.id.btn_cancel_custom_dialog));
        assertEquals(0, new InvoiceModel().count());
        assertEquals(0, new InvoiceModel().count_test());

        click(view(R.id.btn_save));
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok_custom_dialog));
        List<InvoiceModel> saved = new InvoiceModel().listAll("_id");
        assertEquals(1, saved.size());
        InvoiceModel invoice = saved.get(0);
        // A new invoice is stored locally with Ack 0 and Status 0, which is the state MainService
        // picks up for sending.
        assertEquals(0, invoice.Ack);
        assertEquals(0, invoice.Status);
        assertEquals("ذخیره شده", invoice.StatusTitle);
        // Amount is the number without commas, and DestinationNumber holds the converted digits.
        // AccountNumber 5001 is the account at spinner position 2, and Name joins first name and
        // family with one space.
        assertEquals(1500000, invoice.Amount);
        assertEquals("12345", invoice.DestinationNumber);
        assertEquals("5001", invoice.AccountNumber);
        assertEquals("123456", invoice.Customer_Number);
        assertEquals("سارا کریمی", invoice.Name);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), invoice.InvoiceDate);
        assertFalse(invoice.refId.isEmpty());
        // The signature is Base64 of a PNG image. A PNG file starts with byte 0x89 followed by the
        // letters PNG, so bytes 1 to 3 are checked.
        byte[] png = Base64.decode(invoice.Signature, Base64.DEFAULT);
        assertEquals("PNG", new String(png, 1, 3));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frag_home") instanceof HomeFragment);
    }

    @Test
    public void formCancelReturnsHome() {
        click(view(R.id.btn_cancel));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frag_home").isVisible());
        assertEquals(0, new InvoiceModel().count());
    }

    @Test
    public void grantedPermission103ExportsDatabaseAndShares() throws Exception {
        // The result for request code 103 is delivered by a direct call. When the permission is
        // granted, the fragment copies the database to external storage as DrariRex.db and opens a
        // share chooser whose stream is a FileProvider content URI.
        fragment.onRequestPermissionsResult(103, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        File exported = new File(Environment.getExternalStorageDirectory(), "DrariRex.db");
        assertTrue(exported.length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.DrariRex.fileprovider", uri.getAuthority());
        byte[] header = new byte[15];
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(15, in.read(header));
        }
        // An SQLite database file begins with the text "SQLite format 3" followed by a zero byte.
        // Reading the first 15 bytes through the URI confirms that the shared file is the
        // database.
        assertEquals("SQLite format 3", new String(header, StandardCharsets.US_ASCII));

        exported.delete();
        // After the export is deleted, a denied result must not write the file again.
        fragment.onRequestPermissionsResult(103, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(exported.exists());
    }
}
