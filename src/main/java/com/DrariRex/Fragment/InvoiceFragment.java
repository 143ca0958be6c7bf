/*
 * Runs a two-step invoice entry screen. The user fills in the account, destination, name and
 * amount fields, then signs on a pad and confirms. The invoice is then saved through InvoiceModel,
 * and the screen is replaced with HomeFragment. onCreateView looks up the views in Cast, then
 * wires listeners in OnClick and Signature_Pad, which share the mLastClickTime debounce and the
 * isSignatured flag. The amount field is regrouped with commas as the user types, and num2str
 * spells it in Persian words from the digit tables at the end of the class. A permission result
 * with code 103 copies the database file to external storage and opens a share chooser.
 */
package com.DrariRex.Fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.DrariRex.Adapter.SpinnerAccountAdapter;
import com.DrariRex.ArabicToEnglish;
import com.DrariRex.Database.MDBHelper;
import com.DrariRex.DatePickerClass;
import com.DrariRex.GetUri;
import com.DrariRex.Model.AccountsModel;
import com.DrariRex.Model.InvoiceModel;
import com.DrariRex.R;
import com.DrariRex.SharedVariables;
import com.DrariRex.ViewHelper.Alerts;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the form and signature views in fields so that the listeners created in Cast, OnClick and
 * Signature_Pad can read them when they fire.
 */
public class InvoiceFragment extends Fragment {

    private View view;
    private String TAG = "Invoice_Fragment";
    private TextView txv_amount,txv_date;
    private CheckBox chb_ok;
    private EditText edt_account_number,edt_bank,edt_name,edt_family,edt_description,edt_price;
    private Spinner spinner;
    private Button btn_save, btn_cancel,btn_next,btn_back;
    private ImageButton img_eraser ;
    /**
     * Time of the last accepted click, from elapsedRealtime. The date, next, back and save
     * listeners all share it, so a click on any of them within one second of another accepted
     * click is dropped.
     */
    private long mLastClickTime = 0;
    private SharedVariables sharedVariables;
    /**
     * Set by the pad's onSigned and cleared by onClear; the save button refuses to continue while
     * it is false.
     */
    private boolean isSignatured = false;
    private LinearLayout lin_invoice_form;
    private RelativeLayout rel_signature;
    private SignaturePad signaturePad;

    /**
     * Customer number read from SharedVariables in Cast and copied into each saved invoice.
     */
    String CustomerNumber = "";


    public InvoiceFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_invoice, container, false);

        // Cast must run first, because OnClick and Signature_Pad attach listeners to the views it
        // looks up and would otherwise meet null fields.
        Cast();

        OnClick();

        Signature_Pad();



        return view;
    }

    private void Cast() {

        txv_amount = view.findViewById(R.id.txv_price);

        txv_date = view.findViewById(R.id.txv_date);
        // Fills the date view with today's date. The save handler later reads the invoice date
        // from this view's tag, not from its text.
        new DatePickerClass(getContext(),getActivity()).Current_Date(txv_date);

        btn_save = view.findViewById(R.id.btn_save);

        btn_cancel = view.findViewById(R.id.btn_cancel);

        edt_price = view.findViewById(R.id.edt_price);

        edt_account_number = view.findViewById(R.id.edt_account_number);

        edt_bank = view.findViewById(R.id.edt_bank);

        edt_name = view.findViewById(R.id.edt_name);

        edt_family = view.findViewById(R.id.edt_family);

        sharedVariables = SharedVariables.getInstance(getContext());

        CustomerNumber = sharedVariables.getString(sharedVariables.customerNumber);

        btn_next = view.findViewById(R.id.btn_next);

        btn_back = view.findViewById(R.id.btn_back);

        lin_invoice_form = view.findViewById(R.id.lin_invoice_form);

        rel_signature = view.findViewById(R.id.rel_signature);

        edt_description = view.findViewById(R.id.edt_description);

        signaturePad = view.findViewById(R.id.signaturePad);

        chb_ok = view.findViewById(R.id.chb_ok);

        img_eraser = view.findViewById(R.id.imb_eraser);

        spinner = view.findViewById(R.id.spinner_account);

        List<AccountsModel> arrayList = new ArrayList<>();
        // Placeholder entry with key 0 at position 0. The next button treats a spinner tag of "0"
        // as no account chosen.
        arrayList.add(new AccountsModel(0, "انتخاب حساب"));
        arrayList.addAll(new AccountsModel().listAll("Value"));
        SpinnerAccountAdapter spinnerAccountAdapter = new SpinnerAccountAdapter(getContext(),R.layout.spinner_item, arrayList);
        spinner.setAdapter(spinnerAccountAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                AccountsModel selected = (AccountsModel) spinner.getSelectedItem();
                // The selected account's key is kept in the spinner's tag, which both the
                // next-step check and the saved AccountNumber read.
                spinner.setTag(selected.Key);

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        edt_price.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String originalString = s.toString();

                // An emptied field is left alone, since Double.parseDouble on an empty string
                // would throw.
                if (originalString.isEmpty()) {
                    return;
                }

                String longval;
                if (originalString.contains(",")) {
                    originalString = originalString.replaceAll(",", "");
                }
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                // US symbols make the separator a comma, which the comma stripping here and in the
                // save handler relies on. With a grouping size of 3, typing 12345 becomes 12,345.
                DecimalFormat formatter = new DecimalFormat("#,###,###", symbols);
                longval = formatter.format(Double.parseDouble(originalString));

                //setting text after format to EditText
                edt_price.removeTextChangedListener(this);
                // The listener is detached around setText because setting the text would otherwise
                // re-enter onTextChanged. The cursor then moves to the end of the regrouped text.
                edt_price.setText(longval);
                edt_price.setSelection(longval.length());
                edt_price.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The field is in rials; dropping the last digit spells the amount in toman.
                if (editable.toString().contains(",")) {
                    // For 125,000 the commas go, leaving 125000, and cutting the last digit leaves
                    // 12500. num2str spells that as twelve thousand five hundred, followed by the
                    // toman word.
                    String value = editable.toString().replace(",", "");
                    txv_amount.setText(num2str(value.substring(0, value.length() - 1) )+ " تومان");
                } else if (editable.length() != 0) {
                    txv_amount.setText(num2str(editable.toString().substring(0, editable.length() - 1) )+ " تومان");
                }else {
                    // Only an empty field reaches here, and num2str returns the zero word for an
                    // empty string.
                    txv_amount.setText(num2str(editable.toString())+ " تومان");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });


    }

    private void Signature_Pad() {

        // The eraser stays disabled until something is drawn, and is disabled again whenever the
        // pad is cleared.
        img_eraser.setEnabled(false);

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                img_eraser.setEnabled(true);
                isSignatured = true;
            }

            @Override
            public void onClear() {
                img_eraser.setEnabled(false);
                isSignatured = false;
            }
        });

    }

    private void OnClick(){

        txv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1 000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                }
                new DatePickerClass(getContext(),getActivity()).DatePicker(txv_date);
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // mis-clicking prevention, using threshold of 1 000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                }

                // Every listed field must be non-empty and an account other than the placeholder
                // must be chosen; the description is optional. Only then does the form hide and
                // the signature pane show.
                if (spinner.getTag().toString().equals("0")
                        || edt_account_number.getText().toString().equals("")
                        || edt_bank.getText().toString().equals("")
                        || edt_price.getText().toString().equals("")
                        || edt_name.getText().toString().equals("")
                        || edt_family.getText().toString().equals("")) {

                    Alerts.showToast(getContext(),"لطفا تمامی فیلدها را بطور کامل وارد کنید");
                }else {

                    lin_invoice_form.setVisibility(View.GONE);
                    rel_signature.setVisibility(View.VISIBLE);
                }
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // mis-clicking prevention, using threshold of 1 000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                }

                rel_signature.setVisibility(View.GONE);
                // Clearing the pad fires onClear, which resets isSignatured and disables the
                // eraser. Going back to the form therefore also drops the signature and the
                // confirmation tick.
                signaturePad.clear();
                chb_ok.setChecked(false);
                lin_invoice_form.setVisibility(View.VISIBLE);

            }
        });

        img_eraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Goes through the same onClear callback, so the save button again requires a new
                // signature.
                signaturePad.clear();

            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mis-clicking prevention, using threshold of 1 000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                }

                // The signature is checked before the confirmation checkbox. Each missing step
                // shows its own toast, and nothing is saved.
                if (!isSignatured ){

                    Alerts.showToast(getContext(),"لطفا امضای خود را رسم کنید");
                }else if (!chb_ok.isChecked()){

                    Alerts.showToast(getContext(),"قبل از تایید امکان ثبت وجود ندارد");
                }else {

                    final Alerts alerts = new Alerts();
                    // Saving happens only from the dialog's OK button. Its listeners are attached
                    // after DialogTwoButton returns, since btn_ok and btn_cancel are read from the
                    // Alerts instance after that call.
                    alerts.DialogTwoButton(getActivity(),"ثبت اطلاعات","آیا از ثبت اطلاعات اطمینان دارید؟");
                    alerts.btn_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ArabicToEnglish arabicToEnglish = new ArabicToEnglish();
                                InvoiceModel invoiceModel = new InvoiceModel();
                                // Each text value passes through arabicToEnglish before it is
                                // stored; the date comes from the date view's tag.
                                invoiceModel.InvoiceDate = arabicToEnglish.arabicToEnglish(txv_date.getTag().toString());
                                invoiceModel.Customer_Number = arabicToEnglish.arabicToEnglish(CustomerNumber);
                                invoiceModel.AccountNumber = arabicToEnglish.arabicToEnglish(spinner.getTag().toString());
                                invoiceModel.DestinationNumber = arabicToEnglish.arabicToEnglish(edt_account_number.getText().toString());
                                invoiceModel.Name = arabicToEnglish.arabicToEnglish(edt_name.getText().toString()+" "+edt_family.getText().toString());
                                invoiceModel.DestinationBank = arabicToEnglish.arabicToEnglish(edt_bank.getText().toString());
                                // Stores the full typed value with the separators removed, so
                                // 125,000 becomes 125000, not the shortened figure shown in
                                // txv_amount. A value too large for long throws and lands in the
                                // catch below.
                                invoiceModel.Amount = Long.parseLong(edt_price.getText().toString().replace(",",""));
                                invoiceModel.Description = arabicToEnglish.arabicToEnglish(edt_description.getText().toString());
                                invoiceModel.Signature = GetSignature();
                                // Each invoice gets a fresh random UUID as refId and starts with
                                // Status 0 and Ack 0.
                                invoiceModel.refId = UUID.randomUUID().toString();
                                invoiceModel.Status = 0;
                                invoiceModel.StatusTitle = "ذخیره شده";
                                invoiceModel.Ack = 0;
                                // A save result of 1 or more counts as success. Otherwise, or on
                                // any exception, an error toast shows and the dialog stays open,
                                // because only the success branch dismisses it.
                                if (invoiceModel.save() >= 1){

                                    Alerts.showToast(getContext(),"اطلاعات با موفقیت ثبت گردید");

                                    // Replaces this fragment with HomeFragment in
                                    // frame_layout_main and adds the transaction to the back
                                    // stack, so Back returns here.
                                    getFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)
                                            .replace(R.id.frame_layout_main, new HomeFragment(),"frag_home")
                                            .addToBackStack(null)
                                            .commit();

                                    alerts.alertDialog.dismiss();

                                }else {

                                    Alerts.showToast(getContext(),"خطا در ثبت اطلاعات!");
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "catch_save=" + e);
                                Alerts.showToast(getContext(), "خطا در ثبت اطلاعات!");
                            }
                        }
                    });
                    alerts.btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alerts.alertDialog.dismiss();
                        }
                    });

                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaves for HomeFragment the same way a successful save does, but without saving
                // anything.
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace(R.id.frame_layout_main, new HomeFragment(),"frag_home")
                        .addToBackStack(null)
                        .commit();


            }
        });

    }

    /**
     * Renders the pad as a bitmap and compresses it as PNG, which is lossless, so the quality of
     * 100 has no effect. Returns the bytes Base64-encoded; Base64.DEFAULT inserts line breaks into
     * the text.
     */
    private String GetSignature() {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        Bitmap viewBitmap = signaturePad.getSignatureBitmap();
        viewBitmap.compress(Bitmap.CompressFormat.PNG, 100, ba);

        return Base64.encodeToString(ba.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Copies DrariRex.db from the app's databases directory to the external storage root and
     * offers it through a share chooser. It does nothing if storage is not writable or the
     * database file does not exist.
     */
    private void ExportDatabse(){
        try{
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                File currentDB = this.getActivity().getDatabasePath(MDBHelper.database_name);
                File backupDB = new File(sd, "DrariRex.db");
                if (currentDB.exists()) {
                    // The channels copy the whole file from position 0 in one transferFrom call.
                    // An existing DrariRex.db at the storage root is truncated and overwritten.
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    Log.i(TAG,"backupDB="+backupDB.toString());

                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    // set the type
                    shareIntent.setType("application/octet-stream");

                    final GetUri getUri = new GetUri();
                    // The Uri built by GetUri for the copied file is what the receiving app gets
                    // as EXTRA_STREAM.
                    Uri uri = getUri.getFileUri(getActivity(),backupDB);

                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    startActivity(Intent.createChooser(shareIntent, "Backup via:"));
                }
            }
        }catch (Exception e) {

            // Any failure while copying or sharing is logged and reported with a long toast.
            Log.i(TAG,"backupDB_error="+e);
            Toast.makeText(getActivity(), "خطا در ذخیره سازی", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 103 is handled. The export runs only when the first result is a grant,
        // and the empty arrays of a cancelled request count as a denial.
        switch (requestCode) {
            case 103: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG, "RequestPermissions_WRITE_EXTERNAL_STORAGE_YES");

                    ExportDatabse();

                } else {

                    Log.i(TAG, "RequestPermissions_WRITE_EXTERNAL_STORAGE_NO");


                }
            }

        }

    }

    /**
     * Word tables indexed by digit: yakan for units 0-9, dahyek for 10-19, dahgan for tens and
     * sadgan for hundreds. Their empty entries mark positions that are handled elsewhere or
     * skipped. basex holds the group names by power of a thousand, with index 0 as the plain units
     * group.
     */
    private static String[] yakan = {"صفر", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه"};
    private static String[] dahgan = {"", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود"};
    private static String[] dahyek = {"ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده"};
    private static String[] sadgan = {"", "یکصد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد"};
    private static String[] basex = { "", "هزار", "میلیون", "میلیارد", "تریلیون" };

    /**
     * Spells a value from 1 to 999 by joining its parts with " و ". For 512, d3 is 5 and d12 is
     * 12, giving sadgan[5], the joiner and dahyek[2]. For 40, dahgan[4] plus a joiner is built,
     * and the last three characters are cut. Callers pass only non-zero values; for 0, s would
     * stay empty and the cut would throw.
     */
    private static String getnum3(int num3) {
        String s = "";

        int d3 = num3 / 100;
        int d12 = num3 % 100;
        int d2 = d12 / 10;
        int d1 = d12 % 10;

        if (d3 != 0)
            s = sadgan[d3] + " و ";
        // The teens path adds no trailing joiner, so only the other branch trims three characters.
        if ((d12 >= 10) && (d12 <= 19)) {
            s = s + dahyek[d12 - 10];
        } else {
            if (d2 != 0) {
                s = s + dahgan[d2] + " و ";
            }
            if (d1 != 0)
                s = s + yakan[d1] + " و ";

            int l = s.length();
            s = s.substring(0, l - 3);
        }
        return s;
    }


    /**
     * Spells a string of decimal digits by left-padding it with zeros to whole groups of three.
     * Each non-zero group is spelled with getnum3 and followed by its basex name. For "12500", the
     * padded "012500" gives getnum3(12) with basex[1], then getnum3(500) with the empty basex[0].
     */
    public String num2str(String s) {

        try {
            StringBuilder result;
            if (s.equals(""))
                return "صفر";
            if (s.equals("0"))
                return yakan[0];
            int Le = s.length();
            // Rounds the length up to a multiple of 3: five digits give 6 and seven give 9, so the
            // zeros leftPad adds fill every group.
            int n3 = (((Le - 1) / 3) + 1) * 3;

            String snum = StringUtils.leftPad("" + s, n3, "0");
            int L = (snum.length() / 3) - 1;

            result = new StringBuilder();
            for (int i = 0; i <= L; i++) {

                String myNumber = snum.substring(i * 3, (i + 1) * 3);
                Log.i(TAG, "i+substring=" + myNumber);
                int w = Integer.parseInt(myNumber);
                // Zero groups are skipped, so 1000000 yields only the million group. basex covers
                // five groups; a string of sixteen or more digits indexes past it and ends in the
                // catch.
                if (w != 0) {
                    result.append(getnum3(w)).append(" ").append(basex[L - i]).append(" و ");
                }
            }

            int l = result.length();

            // Drops the final " و " joiner. Any input that throws, such as non-digits, or an
            // all-zero string other than "0", such as "000", which leaves the builder empty, makes
            // the method log and return the empty string.
            return result.substring(0, l - 3);
        } catch (Exception e) {
            Log.i(TAG, "catch_num2str_e=" + e);
        }

        return "";
    }
}
