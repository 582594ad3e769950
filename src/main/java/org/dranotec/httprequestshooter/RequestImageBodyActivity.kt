/*
 * Picks one image as the raw request body and previews it. The body and its URI are kept in
 * RequestManager.requestModel, so onCreate redraws any image stored there earlier. The button
 * opens the image picker, and onActivityResult reads the whole document into memory and stores
 * both bytes and URI. The delete menu entry resets both after confirmation, and an empty byte
 * array marks the state with no image.
 */
package org.dranotec.httprequestshooter

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import org.dranotec.httprequestshooter.util.MessageDialogManager
import org.dranotec.httprequestshooter.util.RequestManager

class RequestImageBodyActivity : AppCompatActivity(){

    val READ_FILE_REQUEST_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.request_image_based_body)

        val toolbar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Display image on image view
        if(RequestManager.requestModel.imageBasedBody.isNotEmpty()){
            val byteArray = RequestManager.requestModel.imageBasedBody
            // decodeByteArray returns null for data it cannot decode, which leaves the view empty.
            val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            findViewById<ImageView>(R.id.requestBodyImageView).setImageBitmap(bitmap)
        }

        // Set floating action button press listener
        val requestImageBodyFloatingActionButton : FloatingActionButton = findViewById(R.id.requestImageBodyFloatingActionButton)

        requestImageBodyFloatingActionButton.setOnClickListener {
            val selectFileIntent = Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            selectFileIntent.type = "image/*"
            startActivityForResult(selectFileIntent, READ_FILE_REQUEST_CODE)
        }
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int, resultData: Intent?) {

        if (requestCode == READ_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            val uri : Uri? = resultData?.data

            // Unlike the file parameter screen, the content is read right away here rather than
            // kept only as a URI.
            val inputStream = contentResolver.openInputStream(uri)

            // Add uri and body to request model
            RequestManager.requestModel.imageBasedBodyUri = uri
            // use closes the stream even if reading fails; the whole file is held in memory, so
            // its size is bounded only by available memory.
            RequestManager.requestModel.imageBasedBody = inputStream.use { it.readBytes() }

            // Display image
            val byteArray = RequestManager.requestModel.imageBasedBody
            val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            findViewById<ImageView>(R.id.requestBodyImageView).setImageBitmap(bitmap)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.request_image_body_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                this.finish()
                return true
            }
            R.id.deleteImageMenuItem -> {
                MessageDialogManager.showRequestImageBodyDeleteDialog(this){ _, _ ->
                    RequestManager.requestModel.imageBasedBodyUri = null
                    // Reset to an empty array rather than null so the isNotEmpty check in onCreate
                    // still treats the body as absent.
                    RequestManager.requestModel.imageBasedBody = byteArrayOf()
                    findViewById<ImageView>(R.id.requestBodyImageView).setImageDrawable(null)
                }
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
