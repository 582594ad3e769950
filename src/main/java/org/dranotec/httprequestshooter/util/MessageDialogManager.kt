/*
 * Builds and shows AlertDialogs from string resource ids: showMessageDialog makes a titled dialog
 * with one button, showConfirmDialog an untitled one with two. The named helpers fix the strings
 * for each case and pass on or add the click callback. The timeout and unknown-host dialogs finish
 * the calling screen when OK is pressed, so their context must be an Activity. The delete
 * confirmations run the caller's callback only for the Delete button.
 */
package org.dranotec.httprequestshooter.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import org.dranotec.httprequestshooter.R

object MessageDialogManager {
    fun showMessageDialog(context: Context, titleID: Int, messageID: Int, buttonTextID: Int = R.string.ok, callback: (((DialogInterface, Int) -> Unit)?) = null) {
        val builder =  AlertDialog.Builder(context)
        builder.setTitle(titleID)
                .setMessage(messageID)
                .setPositiveButton(buttonTextID, if (callback == null) null else DialogInterface.OnClickListener { dialog, which -> callback(dialog, which) })
        builder.create().show()
    }

    /**
     * Both buttons dismiss the dialog; a callback runs only for a button that was given one.
     */
    fun showConfirmDialog(context: Context, messageID: Int, positiveButtonTextID: Int = R.string.ok, negativeButtonTextID: Int = R.string.cancel,
                         positiveCallback: (((DialogInterface, Int) -> Unit)?) = null, negativeCallback: (((DialogInterface, Int) -> Unit)?) = null) {
        val builder =  AlertDialog.Builder(context)
        builder.setMessage(messageID)
                .setPositiveButton(positiveButtonTextID, if (positiveCallback == null) null else DialogInterface.OnClickListener { dialog, which -> positiveCallback(dialog, which) })
                .setNegativeButton(negativeButtonTextID, if (negativeCallback == null) null else DialogInterface.OnClickListener { dialog, which -> negativeCallback(dialog, which) })
        builder.create().show()
    }

    fun showTimeoutErrorDialog(context: Context) {
        // The cast runs when OK is pressed, so a context that is not an Activity throws
        // ClassCastException then, not when the dialog is shown.
        showMessageDialog(context, R.string.timeoutErrorTitle, R.string.timeoutErrorMessage, R.string.ok, { _, _: Int -> (context as Activity).finish()})
    }

    fun showUnknownHostExceptionDialog(context: Context) {
        showMessageDialog(context, R.string.unknownHostExceptionTitle, R.string.unknownHostExceptionMessage, R.string.ok, { _, _: Int -> (context as Activity).finish()})
    }

    fun showBadURLDialog(context: Context) {
        // No callback is passed, so OK just closes the dialog and the user stays on the screen.
        showMessageDialog(context, R.string.badUrlTitle, R.string.badUrlMessage)
    }

    fun showEmptyURLDialog(context: Context) {
        showMessageDialog(context, R.string.emptyUrlTitle, R.string.emptyUrlMessage)
    }

    fun showSavedRequestDeleteDialog(context: Context, callback: (((DialogInterface, Int) -> Unit)?)) {
        // The callback is bound to Delete; Cancel has no listener and only closes the dialog.
        showConfirmDialog(context, R.string.savedRequestDeleteDialogMessage, R.string.delete, R.string.cancel, callback)
    }

    fun showRequestImageBodyDeleteDialog(context: Context, callback: (((DialogInterface, Int) -> Unit)?)) {
        showConfirmDialog(context, R.string.requestImageBodyDeleteDialogMessage, R.string.delete, R.string.cancel, callback)
    }

    fun showRequestTextBodyDeleteDialog(context: Context, callback: (((DialogInterface, Int) -> Unit)?)) {
        showConfirmDialog(context, R.string.requestTextBodyDeleteDialogMessage, R.string.delete, R.string.cancel, callback)
    }

    fun showAllRequestHeadersDeleteDialog(context: Context, callback: (((DialogInterface, Int) -> Unit)?)) {
        // Same pattern as the other delete confirmations, with the message for removing all
        // headers.
        showConfirmDialog(context, R.string.allRequestHeadersDeleteDialogMessage, R.string.delete, R.string.cancel, callback)
    }

    fun showAllRequestParametersDeleteDialog(context: Context, callback: (((DialogInterface, Int) -> Unit)?)) {
        showConfirmDialog(context, R.string.allRequestParametersDeleteDialogMessage, R.string.delete, R.string.cancel, callback)
    }
}
