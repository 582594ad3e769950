/*
 * Shows a response body as an image, decoded from the byte array passed under "body".
 */
package org.dranotec.httprequestshooter

import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView

class ResponseImageBodyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.response_image_body)
        val intent = this.intent
        val body = intent.getByteArrayExtra("body")
        // decodeByteArray returns null for bytes that are no decodable image, leaving the view
        // empty.
        val bitmap = BitmapFactory.decodeByteArray(body, 0, body.size)
        val responseImageView = findViewById<ImageView>(R.id.responseBodyImageView)
        responseImageView.setImageBitmap(bitmap)
    }
}
