/*
 * Lets the user edit the request's text body stored in RequestManager.requestModel.textBasedBody.
 * The EditText is filled from the model first. A TextWatcher then copies the field back after
 * every edit, so the model matches the field with no explicit save step. The menu clears the body
 * after confirmation, and up navigation finishes.
 */
package org.dranotec.httprequestshooter

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import kotlinx.android.synthetic.main.request_text_based_body.*
import org.dranotec.httprequestshooter.util.MessageDialogManager
import org.dranotec.httprequestshooter.util.RequestManager

class RequestTextBodyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.request_text_based_body)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The text is set before the watcher is attached, so this initial fill does not trigger a
        // write-back.
        textBasedBodyEditText.setText(RequestManager.requestModel.textBasedBody)
        textBasedBodyEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The entire text is copied on each change, not just the edited range.
                RequestManager.requestModel.textBasedBody =
                    textBasedBodyEditText.text.toString()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.request_text_body_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Finishing needs no save, because afterTextChanged has already stored the text.
            android.R.id.home -> finish()
            R.id.deleteTextMenuItem -> {
                MessageDialogManager.showRequestTextBodyDeleteDialog(this) { dialog, _ ->
                    RequestManager.requestModel.textBasedBody = ""
                    textBasedBodyEditText.setText("")
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
