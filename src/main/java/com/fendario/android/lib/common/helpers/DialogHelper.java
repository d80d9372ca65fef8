/*
 * Static shortcuts that show toasts, a cancelable progress dialog and single-button alert dialogs.
 * The alert variants either just close or call an IAlertDialog callback when OK is pressed, and
 * they do nothing when the activity is null.
 */
package com.fendario.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DialogHelper {

    /**
     * Simple toast. Does nothing if context or msg is null
     */
    public static void toast(Context context, String msg) {
        // Only this overload returns early on a null context or message. The other toast overloads
        // pass their arguments straight to Toast.makeText.
        if (context == null || msg == null) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void toast(Context context, String msg, boolean lengthLong) {
        Toast.makeText(context, msg, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, String msg, int verticalPosition, boolean lenghtLong) {
        Toast toast = Toast.makeText(context, msg, lenghtLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // verticalPosition is used as the gravity value, for example Gravity.TOP, and both pixel
        // offsets stay 0.
        toast.setGravity(verticalPosition, 0, 0);
        toast.show();
    }

    public static ProgressDialog loadingBox(Activity activity, String s) {
        ProgressDialog pd = new ProgressDialog(activity);
        // The dialog is already shown when it is returned, and the back key can dismiss it. The
        // caller must keep the reference to dismiss it when the work ends.
        pd.setCancelable(true);
        pd.setMessage(s);
        pd.show();
        return pd;
    }

    public static void alertDialog(Activity activity, String title, String message) {
        if (activity != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setTitle(title);
            alert.setMessage(message);

            // The empty listener adds an OK button that only closes the dialog.
            alert.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();
        }
    }


    public static void alertDialog(Activity activity, String title, String message, final IAlertDialog interfaceAlert) {
        if (activity != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setTitle(title);
            alert.setMessage(message);

            alert.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // interfaceAlert must not be null, because the callback is called without a
                    // check when OK is pressed.
                    interfaceAlert.onButtonClicked();
                }
            });

            alert.show();
        }
    }


    public static interface IAlertDialog {
        public void onButtonClicked();

    }
}
