/*
 * Shows a response body as text, taken from the "body" string extra, with menu items that copy it
 * to the clipboard or share it with another app through a chooser. Both actions read the text
 * currently in the TextView, not the extra.
 */
package org.dranotec.httprequestshooter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

class ResponseTextBodyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.response_text_body)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val responseBodyTextView = findViewById<TextView>(R.id.responseBodyTextView)
        // A missing extra gives null, which leaves the view empty.
        responseBodyTextView.text = intent.getStringExtra("body")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.response_body_menu, menu)
        return true
    }

    /**
     * After either action the method still returns the superclass result instead of true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.copyResponseBodyMenuItem -> {
                val clipboard = this.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip =
                    ClipData.newPlainText(null, findViewById<TextView>(R.id.responseBodyTextView).text)
                clipboard.primaryClip = clip
                Toast.makeText(
                    this,
                    this.getString(R.string.copyResponseBodyToast),
                    Toast.LENGTH_SHORT
                ).show()
            }
            R.id.copyToOtherAppsMenuItem -> {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    findViewById<TextView>(R.id.responseBodyTextView).text.toString()
                )
                // The chooser lets the user pick among the apps that accept text/plain.
                val chooserIntent = Intent.createChooser(intent, this.getString(R.string.sendTo))
                this.startActivity(chooserIntent)
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
