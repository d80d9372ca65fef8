/*
 * Static wrappers around the InputMethodManager and the resource configuration. Each call looks
 * the manager up from the given context, and nothing is kept between calls.
 */
package com.fendario.android.lib.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard, and tells whether a hardware keyboard is there.
 */
public class KeyboardHelper {

    public static void show(Activity activity) {
        // With no focused view nothing is requested.
        View view = activity.getCurrentFocus();
        if (view != null) {
            getInputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void toggle(Activity activity) {
        // Shows the keyboard forced when it is hidden; when it is shown, HIDE_IMPLICIT_ONLY lets
        // the toggle hide it only if it was not shown explicitly.
        getInputMethodManager(activity).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hide(Activity activity, View view) {
        // Only the view's window token is used, so any view attached to the window will do.
        getInputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of the activity's window.
     */
    public static void hide(Activity activity) {
        hide(activity, activity.getWindow().getDecorView());
    }

    public static boolean isHardwareKeyboardAvailable(Context context) {
        // Any keyboard type other than KEYBOARD_NOKEYS counts as available, even when it is slid
        // away.
        return context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    public static boolean isHardwareKeyboardOpen(Context context) {
        // True only while the configuration reports the hardware keyboard exposed.
        return context.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
