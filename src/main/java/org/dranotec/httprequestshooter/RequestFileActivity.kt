/*
 * Lets the user attach picked images as named file parameters of the shared request held in
 * RequestManager.requestModel. onCreate binds a list to requestModel.fileParameters and wires the
 * button to the system document picker. The picked result comes back in onActivityResult, which
 * reads the document's name and size and asks for a parameter name in a dialog. On Add it stores
 * the name with the content URI and refreshes the list. Because the model lives in RequestManager
 * rather than in this activity, added entries outlive the screen.
 */
package org.dranotec.httprequestshooter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.format.Formatter
import android.widget.EditText
import android.widget.TextView
import org.dranotec.httprequestshooter.adapter.RequestFileAdapter
import org.dranotec.httprequestshooter.util.RequestManager

class RequestFileActivity : AppCompatActivity(){

    /**
     * Tags the picker launch so onActivityResult can tell its result apart from any other; only
     * results carrying this code together with RESULT_OK are handled.
     */
    val READ_FILE_REQUEST_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.request_file)

        val toolbar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Initialize fileRecyclerView
        val fileRecyclerView : RecyclerView = findViewById(R.id.fileRecyclerView)

        fileRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // The adapter is handed the model's list itself, so additions made later reach the screen
        // only once notifyDataSetChanged is called on it.
        fileRecyclerView.adapter = RequestFileAdapter(this, RequestManager.requestModel.fileParameters)
        fileRecyclerView.layoutManager = LinearLayoutManager(this)

        // Set floating action button press listener
        val requestFileFloatingActionButton : FloatingActionButton = findViewById(R.id.requestFileFloatingActionButton)

        requestFileFloatingActionButton.setOnClickListener {
            val selectFileIntent = Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            selectFileIntent.type = "image/*"
            startActivityForResult(selectFileIntent, READ_FILE_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        if(requestCode == READ_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            val uri : Uri? = resultData?.data

            // Column order matters: the reads below take the name from index 0 and the size from
            // index 1.
            val projection = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.Images.Media.DATA)

            // If uri is null, the statement below is not executed
            uri?.let {
                val returnCursor = contentResolver.query(it, projection, null, null, null)
                // The cursor is closed on both branches; an empty result shows no dialog and adds
                // nothing.
                if(returnCursor.moveToFirst()){
                    val fileName = returnCursor.getString(0)
                    // SIZE is a byte count, read as 0 when the provider leaves it null; it is turned
                    // into a short readable size for the dialog text.
                    val fileSize = Formatter.formatShortFileSize(this, returnCursor.getLong(1))
                    val filePath = returnCursor.getString(returnCursor.getColumnIndex(projection[2]))
                    returnCursor.close()

                    val requestFileParameterInputDialogView = this.layoutInflater.inflate(R.layout.request_file_parameter_input_dialog, null)

                    // Set file name and size
                    val requestFileParameterInputDialogValueTextView : TextView = requestFileParameterInputDialogView.findViewById(R.id.requestFileParameterInputDialogValueTextView)
                    requestFileParameterInputDialogValueTextView.text = "$fileName ($fileSize)"

                    AlertDialog.Builder(this)
                        .setView(requestFileParameterInputDialogView)
                        .setPositiveButton(R.string.add) { _, _ ->
                            val requestFileParameterInputDialogNameEditText : EditText = requestFileParameterInputDialogView.findViewById(R.id.requestFileParameterInputDialogNameEditText)
                            // Only an exactly empty name is refused, and the dialog still closes
                            // without adding anything; a name made only of spaces passes.
                            if(requestFileParameterInputDialogNameEditText.text.toString() != ""){
                                // Stores the content URI the picker returned, not the file bytes,
                                // so the file has to be read through that URI later.
                                RequestManager.requestModel.addFileParameter(requestFileParameterInputDialogNameEditText.text.toString(), it)
                                val fileRecyclerView : RecyclerView = findViewById(R.id.fileRecyclerView)
                                // Looked up again at click time because the RecyclerView local
                                // from onCreate is not in scope here.
                                fileRecyclerView.adapter.notifyDataSetChanged()
                            }
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show()
                } else {
                    returnCursor.close()
                }
            }
        }
    }
}
