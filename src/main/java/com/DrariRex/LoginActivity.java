package com.DrariRex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.DrariRex.Interface.APIService;
import com.DrariRex.Interface.ApiClient;
import com.DrariRex.Model.AccountsModel;
import com.DrariRex.Model.LoginModel;
import com.DrariRex.ViewHelper.Alerts;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {
    /**
     * Log tag shared by every Log call in this activity, so all login, lookup and update messages
     * can be filtered together.
     */
    private String TAG = "Login_Activity";
    private SharedVariables sharedVariables;
    private ProgressBar progress_bar_confirm;
    private Button btn_confirm;
    /**
     * Holds the value GenerateParity computes from the customer number just before each login
     * request; it is sent as the last argument of LoginCall.
     */
    private Integer parity = 0;
    /**
     * Elapsed-realtime stamp of the last accepted confirm tap, used to drop taps that come within
     * 1000 ms of it; for example a tap at 5000 ms is accepted, one at 5600 ms is ignored (600 <
     * 1000) and one at 6100 ms is accepted.
     */
    private long mLastClickTime = 0;
    private EditText edt_customer_number, edt_password, edt_branche_code;
    private TextView txv_branche_name;
    /**
     * Values cached in SharedVariables from the last successful login and loaded in Cast;
     * branche_name is also replaced by a successful GetInstituteByCode lookup and is what Login
     * stores back.
     */
    private String customer_number = "", branche_code = "", branche_name = "";
    /**
     * Request code passed to askForPermission and matched again in onRequestPermissionsResult;
     * both places must use this same field for a grant to lead to the APK download.
     */
    private int REQ_CODE_WRITE_EXST = 100;
    /**
     * Built by ProgressDialogDownload right before UpdateTask starts; every UpdateTask callback
     * dereferences it, so it must exist before the task executes.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Single location where UpdateTask writes the downloaded APK and where installAppAuto reads it
     * back; both build their File from this string.
     */
    private String path = Environment.getExternalStorageDirectory() + File.separator + "DrariRex.apk";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Cast must run before onClick because the listeners are attached to views that Cast looks
        // up.
        Cast();
        onClick();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so view inflation for this activity passes through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Looks up the views and, when a previous login left its data in SharedVariables, pre-fills
     * the customer number, branch code and branch name.
     */
    private void Cast() {
        sharedVariables = SharedVariables.getInstance(getApplicationContext());
        btn_confirm = findViewById(R.id.btn_confirm);
        txv_branche_name = findViewById(R.id.txv_branche_name);
        edt_customer_number = findViewById(R.id.edt_customer_number);
        edt_password = findViewById(R.id.edt_password);
        edt_branche_code = findViewById(R.id.edt_branche_code);
        progress_bar_confirm = findViewById(R.id.progress_bar_confirm);


        customer_number = sharedVariables.getString(sharedVariables.customerNumber);
        branche_code = sharedVariables.getString(sharedVariables.brancheCode);
        branche_name = sharedVariables.getString(sharedVariables.brancheName);
        // Pre-fill happens only when all three stored values are non-empty; if any one is missing
        // the fields stay blank and focus is not moved.
        if (!customer_number.equals("") &&
                !branche_code.equals("") &&
                !branche_name.equals("")) {
            edt_customer_number.setText(customer_number);
            edt_branche_code.setText(branche_code);
            txv_branche_name.setText("(" + branche_name + ")");
            // With the other fields filled, the password is the only thing left to type, so focus
            // goes there.
            edt_password.requestFocus();
        }
    }

    private void onClick() {
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: a second tap within one second of the last accepted one does nothing,
                // which keeps a double tap from sending two login requests.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Any of the three fields being empty shows a toast and sends no request; the
                // button stays enabled.
                if (edt_branche_code.getText().toString().equals("") || edt_customer_number.getText().toString().equals("") || edt_password.getText().toString().equals(""))
                    Alerts.showToast(LoginActivity.this, "لطفا تمامی فیلدها را بطور کامل وارد کنید");
                else {
                    // The button is disabled and the spinner shown before Login runs; every
                    // outcome path inside Login (success, 401, other codes, exceptions, network
                    // failure) restores them.
                    btn_confirm.setText("");
                    btn_confirm.setClickable(false);
                    btn_confirm.setEnabled(false);
                    progress_bar_confirm.setVisibility(View.VISIBLE);
                    Login();
                }

            }
        });

        // Each time the branch code field loses focus the branch name is looked up again, even if
        // the code did not change or is empty.
        edt_branche_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b)
                    GetInstituteByCode();
            }
        });
    }

    /**
     * Asynchronously fetches the name for the typed branch code. On a 200 with a body it writes
     * the name to the label and to branche_name; every other code and any failure is only logged,
     * leaving the previous name in place.
     */
    public void GetInstituteByCode() {
        try {
            Call<String> call = ApiClient.getClient(getApplicationContext()).create(APIService.class).GetInstituteByCode(edt_branche_code.getText().toString());
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Log.i(TAG, "GetInstituteByCode_response_code=" + response.code());
                    try {
                        if (response.code() == 200 && response.body() != null) {
                            Log.i(TAG, "GetInstituteByCode_response.code=" + response.code());
                            String result = response.body();
                            Log.i(TAG, "result_GetInstituteByCode=" + result);
                            // Unlike the pre-fill in Cast, the looked-up name is shown without
                            // parentheses.
                            txv_branche_name.setText(result);
                            // This is the value Login later saves as the branch name, so if the
                            // lookup fails the stored or empty name is saved instead.
                            branche_name = result;
                        } else if (response.code() == 401) {
                            Log.i(TAG, "GetInstituteByCode_response.code=" + response.code());
                        } else {
                            Log.i(TAG, "GetInstituteByCode_response.code=" + response.code());
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "catch_response_GetInstituteByCode=" + e);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Log.e(TAG, "failed_GetInstituteByCode=" + t);
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "catch_GetInstituteByCode_e=" + e);
        }
    }

    /**
     * Sends branch code, customer number, password and parity to LoginCall. On success it stores
     * the session data, replaces the saved accounts and hands the server's version to
     * checkVersionAndUpdate, which decides where to navigate.
     */
    public void Login() {
        try {
            // Parity is recomputed on every attempt from the current customer-number text.
            parity = new GenerateParity().Parity(edt_customer_number.getText().toString());
            Call<LoginModel> call = ApiClient.getClient(getApplicationContext()).create(APIService.class).LoginCall(
                    edt_branche_code.getText().toString(),
                    edt_customer_number.getText().toString(),
                    edt_password.getText().toString(),
                    parity);
            call.enqueue(new Callback<LoginModel>() {
                @Override
                public void onResponse(Call<LoginModel> call, Response<LoginModel> response) {
                    Log.i(TAG, "Login_response_code=" + response.code());
                    try {
                        if (response.code() == 200 && response.body() != null) {
                            Log.i(TAG, "Login_response.code=" + response.code());
                            Log.i(TAG, "result_Login=" + response.toString());
                            LoginModel result = response.body();
                            // The token stored here is what getApkFileServer later sends with
                            // LastAPKCall.
                            sharedVariables.saveString(sharedVariables.token, result.Token);
                            sharedVariables.saveString(sharedVariables.displayName, result.Name);
                            sharedVariables.saveString(sharedVariables.brancheName, branche_name);
                            sharedVariables.saveString(sharedVariables.brancheCode, edt_branche_code.getText().toString());
                            sharedVariables.saveString(sharedVariables.customerNumber, edt_customer_number.getText().toString());
                            // All stored accounts are deleted first and each account from the
                            // response is then saved, so the local set is replaced rather than
                            // merged; if Accounts is null, size() throws and the catch below shows
                            // the server-error toast.
                            new AccountsModel().deleteAll();
                            List<AccountsModel> accountsModels = result.Accounts;
                            Log.i(TAG, "accountsModels=size=" + accountsModels.size());
                            for (AccountsModel accountsModel : accountsModels) {
                                accountsModel.save();
                            }
                            // iHamiVersion is parsed as an int; a non-numeric value throws here
                            // and lands in the catch below after the session data has already been
                            // stored.
                            checkVersionAndUpdate(Integer.parseInt(result.iHamiVersion));
                            // The button is restored after checkVersionAndUpdate returns, which
                            // may already have started MainActivity and finished this activity.
                            progress_bar_confirm.setVisibility(View.GONE);
                            btn_confirm.setText("تایید");
                            btn_confirm.setClickable(true);
                            btn_confirm.setEnabled(true);
                        } else if (response.code() == 401) {
                            Log.i(TAG, "CheckVerification_response.code=" + response.code());
                            Alerts.showToast(LoginActivity.this, "اطلاعات وارد شده معتبر نمی باشد");
                            progress_bar_confirm.setVisibility(View.GONE);
                            btn_confirm.setText("تایید");
                            btn_confirm.setClickable(true);
                            btn_confirm.setEnabled(true);
                        } else {
                            Log.i(TAG, "Login_response.code=" + response.code());
                            Alerts.showToast(LoginActivity.this, "عدم ارتباط با سرور");
                            progress_bar_confirm.setVisibility(View.GONE);
                            btn_confirm.setText("تایید");
                            btn_confirm.setClickable(true);
                            btn_confirm.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "catch_response_Login=" + e);
                        Alerts.showToast(LoginActivity.this, "عدم ارتباط با سرور");
                        progress_bar_confirm.setVisibility(View.GONE);
                        btn_confirm.setText("تایید");
                        btn_confirm.setClickable(true);
                        btn_confirm.setEnabled(true);
                    }
                }

                @Override
                public void onFailure(Call<LoginModel> call, Throwable t) {
                    Log.e(TAG, "failed_Login=" + t);
                    Alerts.showToast(LoginActivity.this, "عدم ارتباط با سرور");
                    progress_bar_confirm.setVisibility(View.GONE);
                    btn_confirm.setText("تایید");
                    btn_confirm.setClickable(true);
                    btn_confirm.setEnabled(true);
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "catch_Login_e=" + e);
            Alerts.showToast(LoginActivity.this, "عدم ارتباط با سرور");
            progress_bar_confirm.setVisibility(View.GONE);
            btn_confirm.setText("تایید");
            btn_confirm.setClickable(true);
            btn_confirm.setEnabled(true);
        }
    }


    /**
     * Compares the server's version with the installed versionCode; for example a server value of
     * 12 against 10 installed offers the update dialog, while 10 against 10 goes straight to
     * MainActivity.
     */
    private void checkVersionAndUpdate(int versionCode) {
        // get app version
        try {
            int app_versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Log.i(TAG, "versionCode=" + versionCode + " app=" + app_versionCode);
            if (versionCode > app_versionCode) {
                Alerts alerts = new Alerts();
                alerts.DialogTwoButton(LoginActivity.this, "بروز رسانی", "مایل به بروز رسانی نرم افزار هستید؟");
                alerts.btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If storage permission is already granted, askForPermission starts the
                        // download right away; otherwise the download waits for
                        // onRequestPermissionsResult.
                        askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQ_CODE_WRITE_EXST);
                        alerts.alertDialog.dismiss();
                    }
                });
                alerts.btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alerts.alertDialog.dismiss();
                        // Declining the update continues into the app with the current version.
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }
                });
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        } catch (PackageManager.NameNotFoundException exc) {
            // If the own package info cannot be read, the update check is skipped and the app
            // proceeds as if no update were needed.
            exc.printStackTrace();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Requests the latest APK with the stored token while a wait dialog is shown. A 200 with a
     * body switches to the download dialog and hands the body to UpdateTask; the wait dialog is
     * dismissed on every path.
     */
    public void getApkFileServer() {
        AlertDialog progressDialog = new Alerts().ProgressDialog(LoginActivity.this, View.GONE);
        try {
            Call<ResponseBody> call = ApiClient.getClient(getApplicationContext()).create(APIService.class).LastAPKCall(sharedVariables.getString(sharedVariables.token));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.i(TAG, "response_getApkFileServer_status=" + response.code());
                    try {
                        if (response.code() == 200 && response.body() != null) {
                            // ProgressDialogDownload has to run before execute, because
                            // UpdateTask.onPreExecute dereferences mProgressDialog.
                            ProgressDialogDownload();
                            new UpdateTask().execute(response.body());
                        } else {
                            Alerts.showToast(LoginActivity.this, "عدم ارتباط با سرور");
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "getApkFileServer_catch_e=" + e);
                    }
                    // Placed after the try so the wait dialog closes whether the body was handed
                    // off, rejected or threw.
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "failed_getApkFileServer=" + t);
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "getApkFileServer_catch_e=" + e);
            progressDialog.dismiss();
        }
    }

    /**
     * Streams the response body to path on a background thread, publishing percent progress, then
     * on the UI thread either installs the APK or falls back to MainActivity.
     */
    private class UpdateTask extends AsyncTask<ResponseBody, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(ResponseBody... responseBodies) {
            try {
                File outputFile = new File(path);
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    // The body is copied in 4096-byte chunks, so the whole APK is never held in
                    // memory at once.
                    byte[] fileReader = new byte[4096];
                    // The declared content length is the denominator for the progress percentage.
                    long fileSize = responseBodies[0].contentLength();
                    long fileSizeDownloaded = 0;
                    inputStream = responseBodies[0].byteStream();
                    outputStream = new FileOutputStream(outputFile);

                    while (true) {
                        int read = inputStream.read(fileReader);
                        if (read == -1)
                            break;

                        outputStream.write(fileReader, 0, read);
                        fileSizeDownloaded += read;
                        // Multiplying before dividing keeps integer precision; for 250,000 of
                        // 1,000,000 bytes this gives 25,000,000 / 1,000,000 = 25, whereas dividing
                        // first would give 0.
                        int taskProgress = (int) (fileSizeDownloaded * 100 / fileSize);
                        publishProgress(taskProgress);
                    }

                    // The output is flushed before reporting success; the finally block then
                    // closes both streams.
                    outputStream.flush();
                    return true;

                } catch (IOException e) {
                    Log.i(TAG, "UpdateTask_catch_e_1=" + e);
                    return false;

                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            } catch (IOException e) {
                // closing the streams failed
                Log.i(TAG, "UpdateTask_catch_e_2=" + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mProgressDialog.dismiss();
            if (result) {
                installAppAuto();
            } else {
                // A failed download still lets the user into the app rather than leaving them on
                // the login screen.
                Alerts.showToast(LoginActivity.this, "دریافت فایل برنامه انجام نشد");
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percentage published from doInBackground, within the 0–100 range
            // set on the dialog.
            mProgressDialog.setProgress(values[0]);
        }
    }

    /**
     * Opens the downloaded APK with the system installer, choosing the URI form by platform
     * version; any exception sends the user on to MainActivity.
     */
    private void installAppAuto() {
        try {
            Log.i(TAG, "file_upd_uri");

            Uri file_upd_uri;
            File file = new File(path);
            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
            // On Android O and later no install intent is launched; a toast asks the user to
            // install the file from device storage, and the app continues to MainActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Alerts.showToast(LoginActivity.this, "فایل برنامه دانلود شده، برای نصب آن به حافظه دستگاه خود رجوع کنید");
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N a content URI from FileProvider is used; the authority string
                    // must match a provider declared in the manifest, or getUriForFile throws and
                    // the catch below takes over.
                    file_upd_uri = FileProvider.getUriForFile(getApplicationContext(), "com.DrariRex", file);
                    Log.i(TAG, "file_upd_uri_ver>M=" + file_upd_uri);
                } else {
                    // Before Android N a plain file URI is used.
                    file_upd_uri = Uri.fromFile(file);
                    Log.i(TAG, "file_upd_uri_ver<M=" + file_upd_uri);
                }
                // The read grant lets the installer open the content URI produced by FileProvider.
                openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                openFileIntent.setDataAndType(file_upd_uri, "application/vnd.android.package-archive");
                // The installer is started only if some activity can handle the APK type;
                // otherwise the app proceeds to MainActivity. When the installer starts, this
                // activity is not finished.
                if (openFileIntent.resolveActivity(getApplicationContext().getPackageManager()) != null)
                    startActivity(openFileIntent);
                else {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "catch_e=" + e);
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }
    }

    /**
     * Requests the permission when it is not yet granted; the same request is made whether or not
     * a rationale is due, and the answer arrives in onRequestPermissionsResult. If it is already
     * granted, the follow-up action runs immediately.
     */
    private void askForPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(LoginActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permission)) {
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, requestCode);
            }
        } else {
            // Only the storage request code leads to the APK download.
            if (requestCode.equals(REQ_CODE_WRITE_EXST))
                getApkFileServer();
        }
    }

    /**
     * Builds the download dialog as a horizontal, determinate bar with a maximum of 100 so the
     * task's percentages map directly onto it, and makes it non-cancelable so it stays up during
     * the download.
     */
    private void ProgressDialogDownload() {
        mProgressDialog = new ProgressDialog(LoginActivity.this);
        mProgressDialog.setMessage(Html.fromHtml("<font color='#655cd2'>در حال دانلود نرم افزار</font>"));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();
        // The message TextView is looked up after show() because the dialog's content views are
        // created when it is shown.
        TextView txv = mProgressDialog.findViewById(android.R.id.message);
        txv.setGravity(Gravity.START);
        txv.setTextSize(14);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes a storage-permission grant to the download. A denial, or an empty result when the
        // request was interrupted, is only logged and leaves the user on the login screen.
        if (requestCode == REQ_CODE_WRITE_EXST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "RequestPermissions_WRITE_EXTERNAL_STORAGE_YES");
                getApkFileServer();
            } else {
                Log.i(TAG, "RequestPermissions_WRITE_EXTERNAL_STORAGE_NO");
            }
        }
    }
}
