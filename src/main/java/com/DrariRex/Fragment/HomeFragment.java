/*
 * Home screen that shows the user's display name, a counter of status changes broadcast by the
 * service, and two cards that open invoice entry and invoice history. onCreate loads
 * SharedVariables and, when the stored token is empty, starts LoginActivity and finishes the host
 * activity. onCreateView then inflates the layout and calls Cast, which needs sharedVariables to
 * be set already. An options icon opens a popup offering a password change, which validates input
 * in a dialog and sends it with Retrofit, and exit, which clears the stored name and token and
 * stops MainService. The status receiver is registered in Cast and unregistered in onDestroyView.
 */
package com.DrariRex.Fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.DrariRex.Interface.APIService;
import com.DrariRex.Interface.ApiClient;
import com.DrariRex.LoginActivity;
import com.DrariRex.MainService;
import com.DrariRex.R;
import com.DrariRex.SharedVariables;
import com.DrariRex.ViewHelper.Alerts;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    private CardView card_add,card_history;
    private TextView txv_name;
    private TextView txv_counter_change_status;
    private View view;
    private SharedVariables sharedVariables;

    private String TAG="Home_Fragment";
    public HomeFragment() {}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

         view=inflater.inflate(R.layout.fragment_home, container, false);

        Cast ();

        // Stays 0 if the package lookup fails; the version code is only logged.
        int verCodeApp=0;
        try {
            verCodeApp = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i(TAG,"verCodeApp="+verCodeApp);

        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        sharedVariables= SharedVariables.getInstance( getContext());
        // An empty stored token is treated as an expired session: the user sees a toast,
        // LoginActivity is started and the host activity is finished.
        if (sharedVariables.getString(sharedVariables.token).equals("")){
            Log.i(TAG,"token=empty");
            Alerts.showToast(getContext(),"کاربر محترم، به دلیل منقضی شدن توکن، مجددا وارد نرم افزار شوید");

            startActivity( new Intent(getActivity() , LoginActivity.class)  );
            getActivity().finish();
        }

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().unregisterReceiver( brodcast_change_Status);
    }

    private void Cast () {

        // Listens for the same action as HistoryFragment's receiver, reading a different extra
        // from it.
        getActivity().registerReceiver( brodcast_change_Status, new IntentFilter(MainService.Br_Status));

        card_add=view.findViewById(R.id.addcard);
        card_history=view.findViewById(R.id.historycard);

        txv_name=view.findViewById(R.id.txv_name);
        // The display name is wrapped in parentheses, so a stored name X is shown as "(X)".
        txv_name.setText("("+sharedVariables.getString(sharedVariables.displayName)+")");

        txv_counter_change_status=view.findViewById(R.id.txv_counter_change_status);

        img_option= view.findViewById(R.id.img_option);



        img_option.setOnClickListener((view) ->  {

            PopupMenu popupMenu = new PopupMenu(getContext(), img_option );
            // Returns true for the two handled items and false for any other, leaving those items
            // unhandled here.
            popupMenu.setOnMenuItemClickListener(item -> {

                int id = item.getItemId();

                if (id == R.id.action_change_password) {

                    DialogChangePassword();

                } else if (id == R.id.action_exit) {

                    // Clearing the token makes the check in onCreate send the user to login the
                    // next time this fragment is created.
                    sharedVariables.saveString(sharedVariables.displayName, "");
                    sharedVariables.saveString(sharedVariables.token, "");


                    startActivity( new Intent(getActivity() , LoginActivity.class)  );
                    getActivity().stopService(new Intent(getActivity() , MainService.class));
                    getActivity().finish();

                } else {
                    return false;
                }
                return true;
            });
            popupMenu.inflate(R.menu.setting);
            popupMenu.show();

        });




        card_add.setOnClickListener((view) -> {

                // Replacing the content of frame_layout_main destroys this fragment's view, which
                // unregisters the receiver; adding to the back stack lets Back return here, where
                // onCreateView runs Cast again and re-registers it.
                getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right )
                            .replace(R.id.frame_layout_main, new InvoiceFragment(), "frag_invoice")
                            .addToBackStack(null)
                            .commit();

                });
        card_history.setOnClickListener((view) -> {

                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right )
                            .replace(R.id.frame_layout_main, new HistoryFragment(),"frag_history")
                            .addToBackStack(null)
                            .commit();

                });
    }

    private final BroadcastReceiver brodcast_change_Status = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra defaults to 0, and 0 leaves the counter as it was; a count of 3
            // makes the counter visible and shows "3". Nothing here hides it again.
            int count_change_status = intent.getIntExtra("change_status",0);
            Log.i(TAG,"onReceive_change_status="+count_change_status);
            if (count_change_status!=0){

                txv_counter_change_status.setVisibility(View.VISIBLE);
                txv_counter_change_status.setText(""+count_change_status);
            }
        }
    };



    ///dialog change password
    private AlertDialog alertDialog;
    /**
     * Shared between ChangePassword and its callbacks so each result path can dismiss it.
     */
    private AlertDialog progressDialog;

  private   ImageView img_option;

    /**
     * Builds and shows the password dialog; the confirm button sends a request only when the new
     * password matches its repeat and differs from the old one.
     */
    private void DialogChangePassword() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

         View dialog_change_password =  getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);
      dialogBuilder.setView(dialog_change_password);

         Button btn_confirm = dialog_change_password.findViewById(R.id.btn_confirm);
         Button btn_cancel = dialog_change_password.findViewById(R.id.btn_cancel);
          EditText  edt_old_password = dialog_change_password.findViewById(R.id.edt_old_password);
          EditText edt_new_password = dialog_change_password.findViewById(R.id.edt_new_password);
          EditText edt_repeat_new_password= dialog_change_password.findViewById(R.id.edt_repeat_new_password);


        // Kept in a field so the success callback in ChangePassword can close the dialog.
        alertDialog = dialogBuilder.create();
        // The animation style is set on the window before show so it applies when the dialog
        // appears.
        alertDialog.getWindow().getAttributes().windowAnimations=R.style.MyDialogAnimationTheme;
        alertDialog.show();

      btn_confirm.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

              // The mismatch check runs first, so with old "a", new "a" and repeat "b" the user
              // sees the mismatch toast, not the same-as-current toast.
              if(!edt_new_password.getText().toString().equals(edt_repeat_new_password.getText().toString())){

                  Alerts.showToast(getContext(),"کلمه عبور جدید با تکرار آن همخوانی ندارد");

              }else if(edt_old_password.getText().toString().equals(edt_new_password.getText().toString())){

                  Alerts.showToast(getContext(),"کلمه عبور جدید با کلمه عبور جاری یکسان است!");

              }else {

                  ChangePassword(edt_old_password.getText().toString(),edt_new_password.getText().toString() );
              }
          }
      });

        btn_cancel.setOnClickListener((view) ->  {
            alertDialog.dismiss();
        });

    }

    /// call change password
    private void ChangePassword(String oldpass , String newpass ) {

        // Shown before the request; the success, refusal, error-status, both catch and failure
        // paths below each dismiss it.
        progressDialog=new Alerts().ProgressDialog(getActivity(),View.GONE);
        try {

            APIService client = ApiClient.getClient(getContext()).create(APIService.class);
            // The stored token is sent together with the old and new passwords.
            Call<Boolean> call = client.ChangePasswordCall( sharedVariables.getString( sharedVariables.token),oldpass,newpass);

                    // The request runs asynchronously, and Retrofit delivers these callbacks on
                    // the Android main thread, so they can touch the dialogs and toasts.
                    call.enqueue(new Callback<Boolean>() {

                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response)
                {
                    Log.i(TAG,"ChangePassword_response_code="+response.code());
                    try {
                        // Only a 200 response with a non-null body is read as a result; any other
                        // response is handled as a connection problem.
                        if (response.code() == 200 && response.body() != null)
                        {
                            Log.i(TAG,"ChangePassword_response.code="+response.code());
                            // A true body closes both dialogs; a false body closes only the
                            // progress dialog and leaves the password dialog open for another try.
                            if (response.body()){

                                Alerts.showToast(getContext(),"کلمه عبور با موفقیت تغییر یافت");
                                progressDialog.dismiss();
                                alertDialog.dismiss();

                            }else {

                                Alerts.showToast(getContext(),"تغییر کلمه عبور ناموفق بود");
                                progressDialog.dismiss();
                            }


                        } else {
                            Log.i(TAG,"ChangePassword_response.code="+response.code());
                            progressDialog.dismiss();
                            Alerts.showToast(getContext(),"ارتباط با سرور برقرار نمی باشد");
                        }
                    } catch (Exception e) {
                        // Covers exceptions raised while handling the response, closing the
                        // progress dialog so it does not stay on screen.
                        Log.i(TAG,"catch_response_ChangePassword="+e);
                        progressDialog.dismiss();
                        Alerts.showToast(getContext(),"ارتباط با سرور برقرار نمی باشد");

                    }
                }
                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    Log.e(TAG, "failed_ChangePassword=" + t);
                    progressDialog.dismiss();
                    Alerts.showToast(getContext(),"ارتباط با سرور برقرار نمی باشد");
                }
            });

        } catch (Exception e) {
            // Covers exceptions raised while creating the client or enqueuing the call, before any
            // callback can run.
            Log.i(TAG, "catch_ChangePassword_e=" + e);
            progressDialog.dismiss();
            Alerts.showToast(getContext(),"ارتباط با سرور برقرار نمی باشد");

        }


    }



}
