/*
 * Shows and edits the parameter list of the request held in RequestManager.requestModel. onCreate
 * sets up the toolbar and binds the RecyclerView to the model's parameters. After that, the screen
 * changes only the model and then tells the adapter to redraw. The floating button opens a
 * name/value dialog that adds a parameter. The menu offers delete-all behind a confirmation
 * dialog, and up navigation simply finishes.
 */
package org.dranotec.httprequestshooter

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import kotlinx.android.synthetic.main.request_parameter.*
import org.dranotec.httprequestshooter.adapter.RequestParameterAdapter
import org.dranotec.httprequestshooter.util.MessageDialogManager
import org.dranotec.httprequestshooter.util.RequestManager

class RequestParameterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.request_parameter)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        parameterRecyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        // Both the add handler and delete-all change the model and then call notifyDataSetChanged,
        // so this adapter redraws from the model's parameters.
        parameterRecyclerView.adapter =
            RequestParameterAdapter(this, RequestManager.requestModel.parameters)
        parameterRecyclerView.layoutManager = LinearLayoutManager(this)

        requestParameterFloatingActionButton.setOnClickListener {
            // The view is inflated without a parent because the AlertDialog supplies the
            // container. Its two EditTexts are looked up only when Add is pressed, so they hold
            // what the user typed.
            val requestParameterInputDialog =
                layoutInflater.inflate(R.layout.request_parameter_input_dialog, null)

            AlertDialog.Builder(this).setView(requestParameterInputDialog)
                .setPositiveButton(R.string.add)
                { _, _ ->
                    val nameEditText =
                        requestParameterInputDialog.findViewById<EditText>(R.id.requestParameterInputDialogNameEditText)
                    // Only the name is checked, so an empty value is accepted, for example name
                    // "q" with value "".
                    val valueEditText =
                        requestParameterInputDialog.findViewById<EditText>(R.id.requestParameterInputDialogValueEditText)
                    // Parameters without a name are ignored
                    if (nameEditText.text.toString() != "") {
                        RequestManager.requestModel
                            .addParameter(nameEditText.text.toString(), valueEditText.text.toString())
                        // The whole list is refreshed rather than a single inserted row.
                        parameterRecyclerView.adapter.notifyDataSetChanged()
                    }
                }.setNegativeButton(R.string.cancel, null).create().show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.request_parameter_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up closes the screen without saving, because every change has already been
                // written to the shared model.
                finish()
            }
            R.id.deleteAllParametersMenuItem -> {
                // Parameters are cleared only in the positive callback, so cancelling the
                // confirmation leaves the list untouched.
                MessageDialogManager.showAllRequestParametersDeleteDialog(this) { dialog, _ ->
                    RequestManager.requestModel.parameters.clear()
                    parameterRecyclerView.adapter.notifyDataSetChanged()
                }
            }
            else -> {
                // Ids not handled here go to the default handling, and its result is returned.
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }
}
