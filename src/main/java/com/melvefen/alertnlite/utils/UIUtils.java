/*
 * Static helpers for common dialogs and for hiding the keyboard. Each dialog is built and shown at
 * once, and the caller learns the choice only through the listener it passes.
 */
package com.melvefen.alertnlite.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UIUtils {

    /**
     * The listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static void showTwoOptionDialog(Context context, String title, String message,
                                           DialogInterface.OnClickListener listener,
                                           String positive, String negative) {
        // One listener serves both buttons, so it must branch on which. Tapping either button also
        // dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }

    /**
     * The listener gets the index of the chosen item.
     */
    public static void showListDialog(Context context, String title, String[] items,
                                      DialogInterface.OnClickListener listener) {
        // Tapping an item dismisses the dialog. There are no buttons, and back closes the dialog
        // without calling the listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, listener)
                .show();
    }

    public static void closeSoftKeyboard(Context context, View view) {
        // A null view does nothing; otherwise the keyboard is hidden for the window the view
        // belongs to.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
