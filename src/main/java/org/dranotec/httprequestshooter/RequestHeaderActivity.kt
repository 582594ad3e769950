/*
 * Edits the header list of the shared request held in RequestManager.requestModel. onCreate shows
 * requestModel.headers in a list and wires the add button to a dialog whose name field suggests
 * common header names from a string array. On Add the name and value go into the model and the
 * list is redrawn. The toolbar menu offers a delete-all entry that, after confirmation through
 * MessageDialogManager, empties the same list. The home arrow simply closes the screen.
 */
package org.dranotec.httprequestshooter

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import org.dranotec.httprequestshooter.adapter.RequestHeaderAdapter
import org.dranotec.httprequestshooter.util.MessageDialogManager
import org.dranotec.httprequestshooter.util.RequestManager

class RequestHeaderActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.request_header)

        val toolbar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Initialize headerRecyclerView
        val headerRecyclerView : RecyclerView = findViewById(R.id.headerRecyclerView)

        headerRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // The adapter works on the model's list directly, so each change made below is followed by
        // notifyDataSetChanged to redraw it.
        headerRecyclerView.adapter = RequestHeaderAdapter(this, RequestManager.requestModel.headers)
        headerRecyclerView.layoutManager = LinearLayoutManager(this)

        // Set floating action button press listener
        val requestHeaderFloatingActionButton : FloatingActionButton = findViewById(R.id.requestHeaderFloatingActionButton)

        requestHeaderFloatingActionButton.setOnClickListener {
            // A fresh dialog view is inflated on every click, so both fields start empty each
            // time.
            val view : View = this.layoutInflater.inflate(R.layout.request_header_input_dialog, null)

            // Fill name auto complete text view with common request headers
            val requestHeaderInputDialogNameAutoCompleteTextView : AutoCompleteTextView = view.findViewById(R.id.requestHeaderInputDialogNameAutoCompleteTextView)
            // The array only feeds suggestions; any typed name is accepted, not just the listed
            // ones.
            val requestHeaders = resources.getStringArray(R.array.requestHeaderArray)
            val requestHeaderAutoCompleteAdapter = ArrayAdapter(this
                ,android.R.layout.simple_list_item_1
                , requestHeaders)

            requestHeaderInputDialogNameAutoCompleteTextView.setAdapter(requestHeaderAutoCompleteAdapter)

            // Display add request header dialog
            AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.add){ _, _ ->
                    val requestHeaderInputDialogValueEditText : EditText = view.findViewById(R.id.requestHeaderInputDialogValueEditText)

                    // Only the name is checked: an empty value is stored as an empty string, while
                    // an empty name closes the dialog without adding anything.
                    if(requestHeaderInputDialogNameAutoCompleteTextView.text.toString() != ""){
                        RequestManager.requestModel.addHeader(requestHeaderInputDialogNameAutoCompleteTextView.text.toString(), requestHeaderInputDialogValueEditText.text.toString())
                        val headerRecyclerView : RecyclerView = findViewById(R.id.headerRecyclerView)
                        headerRecyclerView.adapter.notifyDataSetChanged()
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returning true makes the menu, with its delete-all entry, appear.
        menuInflater.inflate(R.menu.request_header_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                this.finish()
                return true
            }
            R.id.deleteAllHeaderMenuItem -> {
                // The lambda runs only when the user confirms in the dialog; clearing empties the
                // model list in place, so the adapter that holds it shows the change after the
                // notify.
                MessageDialogManager.showAllRequestHeadersDeleteDialog(this){ _, _ ->
                    RequestManager.requestModel.headers.clear()
                    val headerRecyclerView : RecyclerView = findViewById(R.id.headerRecyclerView)
                    headerRecyclerView.adapter.notifyDataSetChanged()
                }
                return true
            }
            else -> {
                // Items not handled here fall back to the default handling.
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
