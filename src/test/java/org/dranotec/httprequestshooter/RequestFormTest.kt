/*
 * Tests how the form's method and content type turn the editor buttons on and off, how the buttons
 * show counts from the shared model, and how the URL is checked and completed before sending.
 */
package org.dranotec.httprequestshooter

import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.dranotec.httprequestshooter.util.RequestManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestFormTest {
    @get:Rule
    val server = MockWebServer()

    /** Which of content type, parameters, text body, image body and files are on. */
    private fun MainActivity.editors() = listOf(R.id.contentTypeSpinner, R.id.parameterButton,
        R.id.textBodyButton, R.id.imageBodyButton, R.id.fileButton).map { isEnabled(it) }

    @Test
    fun theEditorsFollowMethodAndContentType() {
        val form = startApp()
        // A GET offers only parameters.
        assertEquals(listOf(false, true, false, false, false), form.editors())
        form.select(R.id.httpMethodSpinner, "HEAD")
        assertEquals(listOf(false, true, false, false, false), form.editors())
        form.select(R.id.httpMethodSpinner, "POST")
        // POST turns on the content type spinner.
        assertEquals(listOf(true, true, false, false, false), form.editors())
        form.select(R.id.contentTypeSpinner, "multipart/form-data")
        // multipart/form-data adds files and keeps parameters.
        assertEquals(listOf(true, true, false, false, true), form.editors())
        form.select(R.id.contentTypeSpinner, "image/gif")
        // An image type offers only the image body.
        assertEquals(listOf(true, false, false, true, false), form.editors())
        form.select(R.id.contentTypeSpinner, "application/json")
        // A text type such as application/json offers only the text body.
        assertEquals(listOf(true, false, true, false, false), form.editors())
    }

    @Test
    fun theButtonsShowTheirCountsBackOnTheForm() {
        // The model is static and shared, so it is cleared before the activity reads it.
        RequestManager.clear()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        RequestManager.requestModel.addHeader("Accept", "a")
        RequestManager.requestModel.addHeader("Accept", "b")
        RequestManager.requestModel.addHeader("Host", "c")
        RequestManager.requestModel.addParameter("q", "1")
        RequestManager.requestModel.textBasedBody = "hello"
        // Pausing and resuming makes the form read the model again.
        val form = controller.pause().resume().get()
        // The header count is 2 because it counts names, not values. Accept twice and Host once
        // make two names. The text body count of 5 is the length of "hello".
        assertEquals("Headers (2)", form.text(R.id.headerButton))
        assertEquals("Parameters (1)", form.text(R.id.parameterButton))
        assertEquals("Text body (5)", form.text(R.id.textBodyButton))
    }

    @Test
    fun urlsAreCheckedBeforeSending() {
        val form = startApp()
        // An empty URL and a malformed URL each give their own dialog, and neither opens the
        // response screen.
        form.click(R.id.sendButton)
        assertEquals("Please enter a URL.", latestDialog().findViewById<TextView>(android.R.id.message).text)
        form.type(R.id.urlEditText, "not a url")
        form.click(R.id.sendButton)
        assertEquals("The URL is not valid.", latestDialog().findViewById<TextView>(android.R.id.message).text)
        assertNull(shadowOf(form).nextStartedActivity)

        server.enqueue(MockResponse())
        form.send("${server.address()}/plain")
        assertEquals("http://${server.address()}/plain", RequestManager.requestModel.url)
        assertEquals("/plain", server.takeRequest().path)
    }
}
