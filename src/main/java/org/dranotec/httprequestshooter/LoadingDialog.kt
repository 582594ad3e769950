package org.dranotec.httprequestshooter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window

// this is custom dialog for showing loading.
class LoadingDialog(context: Context): Dialog(context) {

    /**
     * Cannot be cancelled by the user, so it stays until code calls dismiss().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // request window feature, must before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // this is for forbidden back command to dismiss this dialog.
        this.setCancelable(false)
        this.setContentView(R.layout.loading_dialog)
    }
}
