/*
 * Builds a dialog from a title and message resource, with a positive button and an optional
 * negative one, and returns it already on screen. The seven-argument overload does all the work,
 * and the short form passes nulls for the negative pair.
 */
package com.nortavo.updater.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.nortavo.updater.R;

/**
 * Shows the updater's alert dialogs, with the system update icon.
 */
public class AlertUtil {

    public static AlertDialog showAlert(Context context, int titleId, int msgId,
            String positiveText, DialogInterface.OnClickListener positiveListener) {
        // Passing null as negativeText is what leaves the negative button off.
        return showAlert(context, titleId, msgId, positiveText, positiveListener, null, null);
    }

    /**
     * The negative button is added only when negativeText is given.
     */
    public static AlertDialog showAlert(Context context, int titleId, int msgId,
            String positiveText, DialogInterface.OnClickListener positiveListener,
            String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_dialog_system_update)
                .setTitle(titleId)
                .setMessage(msgId)
                .setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        // show() both creates and displays the dialog, so callers get one that is visible and
        // whose buttons they can reach.
        return builder.show();
    }
}
