/*
 * Builds the app's custom-styled Android messages: a long toast with a bundled font, a titled
 * two-button dialog, and a non-cancelable progress dialog. The dialog methods store their views in
 * instance fields so the caller can attach click listeners or dismiss the dialog after the method
 * returns. Both dialog methods write to btn_cancel, so the last dialog built owns it.
 */
package com.DrariRex.ViewHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.DrariRex.R;

public class Alerts {

    public AlertDialog alertDialog;
    public Button btn_ok, btn_cancel;

    /**
     * نمایش پیغام کم ان
     **/
    public static void showToast(Context c, String str) {
        LayoutInflater inflater = LayoutInflater.from(c);

        View layout = inflater.inflate(R.layout.dialog_toast, null);
        TextView txv_message_toast = layout.findViewById(R.id.text_toast);
        txv_message_toast.setText(str);
        // The font is loaded from assets on every call; the path must exist in the APK's assets or
        // createFromAsset throws.
        Typeface iransans = Typeface.createFromAsset(c.getAssets(), "fonts/iransans.ttf");
        txv_message_toast.setTypeface(iransans);
        Toast toast = new Toast(c);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public void DialogTwoButton(Activity activity, String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.custom_dialog, null);
        dialog.setView(dialogLayout);
        // No listeners are set here; the caller wires btn_ok and btn_cancel after this returns,
        // and must also dismiss alertDialog itself.
        btn_ok = dialogLayout.findViewById(R.id.btn_ok_custom_dialog);
        btn_cancel = dialogLayout.findViewById(R.id.btn_cancel_custom_dialog);

        TextView txv_header = dialogLayout.findViewById(R.id.txv_header_dialog);
        txv_header.setText(title);

        TextView txv_message = dialogLayout.findViewById(R.id.txv_custom_dialog);
        txv_message.setText(message);

        // show AlertDialog
        alertDialog = dialog.create();
        Window window = alertDialog.getWindow();
        // The animation style is set on the window attributes before show so it applies when the
        // dialog opens.
        window.getAttributes().windowAnimations = R.style.MyDialogAnimationTheme;
        alertDialog.show();
    }

    public AlertDialog ProgressDialog(Activity activity, int cancelVisibility) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        View layout = inflater.inflate(R.layout.progressbar_dialog, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setView(layout);

        final AlertDialog loader;

        loader = dialog.create();

        // Back presses and outside touches won't close it, so the caller must dismiss the returned
        // dialog.
        loader.setCancelable(false);

        Window window = loader.getWindow();
        window.getAttributes().windowAnimations = R.style.MyDialogAnimationTheme;

        loader.show();

        btn_cancel = layout.findViewById(R.id.btn_cancel);
        // cancelVisibility goes straight to setVisibility, so pass View.VISIBLE, INVISIBLE or
        // GONE.
        btn_cancel.setVisibility(cancelVisibility);

        return loader;
    }
}
