/*
 * Covers the header, parameter, text body and image body editors opened from the form. Each test
 * checks what the editor lists, what it stores in RequestManager.requestModel, and what the server
 * receives. The add helpers open the floating button's dialog and fill in the name and value
 * fields. Many of the tests then send through the form so that MockWebServer can inspect the
 * request.
 */
package org.dranotec.httprequestshooter

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.dranotec.httprequestshooter.util.RequestManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RequestEditorTest {
    @get:Rule
    val server = MockWebServer()

    /**
     * Adds one header through the dialog that the floating button opens.
     */
    private fun RequestHeaderActivity.add(name: String, value: String) {
        click(R.id.requestHeaderFloatingActionButton)
        fill(R.id.requestHeaderInputDialogNameAutoCompleteTextView to name, R.id.requestHeaderInputDialogValueEditText to value)
    }

    private fun RequestParameterActivity.add(name: String, value: String) {
        click(R.id.requestParameterFloatingActionButton)
        fill(R.id.requestParameterInputDialogNameEditText to name, R.id.requestParameterInputDialogValueEditText to value)
    }

    @Test
    fun headersAreAddedListedAndSent() {
        server.enqueue(MockResponse())
        val form = startApp()
        form.click(R.id.headerButton)
        val screen = follow<RequestHeaderActivity>(form)
        screen.click(R.id.requestHeaderFloatingActionButton)
        val name = latestDialog().findViewById<AutoCompleteTextView>(R.id.requestHeaderInputDialogNameAutoCompleteTextView)
        // The name field suggests common header names, User-Agent among them.
        assertTrue((0 until name.adapter.count).any { name.adapter.getItem(it) == "User-Agent" })
        // This closes the dialog that was opened only to check the suggestions, with its fields
        // left empty.
        press(BUTTON_POSITIVE)
        screen.add("Accept", "text/plain")
        screen.add("Accept", "text/html")
        // An entry with an empty name is dropped, so it appears in neither the list nor the
        // request.
        screen.add("", "nameless")
        // Values under a repeated name share one row, one value per line.
        assertEquals(listOf("Accept: text/plain\ntext/html"), screen.rows(R.id.headerRecyclerView))

        form.send("http://${server.address()}/")
        // Both values reach the server as separate Accept headers, in the order they were added.
        assertEquals(listOf("text/plain", "text/html"), server.takeRequest().headers.values("Accept"))
    }

    @Test
    fun headersAreDeletedOneOrAll() {
        val form = startApp()
        form.click(R.id.headerButton)
        val screen = follow<RequestHeaderActivity>(form)
        screen.add("Accept", "a")
        screen.add("Host", "b")
        screen.add("Origin", "c")
        // Long-pressing row 0 and confirming deletes the Accept entry, and the rows below it move
        // up.
        screen.longPressRow(R.id.headerRecyclerView, 0)
        press(BUTTON_POSITIVE)
        assertEquals(listOf("Host: b", "Origin: c"), screen.rows(R.id.headerRecyclerView))
        screen.menu(R.id.deleteAllHeaderMenuItem)
        press(BUTTON_POSITIVE)
        assertTrue(screen.rows(R.id.headerRecyclerView).isEmpty())
        // Delete all empties the shared model as well as the list.
        assertTrue(RequestManager.requestModel.headers.isEmpty())
    }

    @Test
    fun parametersGoInTheQueryOfAGetAndTheFormOfAPost() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val form = startApp()
        form.click(R.id.parameterButton)
        val screen = follow<RequestParameterActivity>(form)
        screen.add("q", "1")
        // The space in "2 3" checks encoding in both the query and the form.
        screen.add("q", "2 3")
        screen.add("", "nameless")
        assertEquals(listOf("q: 1\n2 3"), screen.rows(R.id.parameterRecyclerView))

        form.send("http://${server.address()}/search")
        // The same two q values appear in the query in order, with the space encoded as %20.
        assertEquals("/search?q=1&q=2%203", server.takeRequest().path)
        form.send("http://${server.address()}/search", "POST", "application/x-www-form-urlencoded")
        val post = server.takeRequest()
        assertEquals("application/x-www-form-urlencoded", post.getHeader("Content-Type"))
        // The POST carries the parameters in the form body, not the query.
        assertEquals("q=1&q=2%203", post.body.readUtf8())
    }

    @Test
    fun parametersAreDeletedOneOrAll() {
        val form = startApp()
        form.click(R.id.parameterButton)
        val screen = follow<RequestParameterActivity>(form)
        screen.add("a", "1")
        screen.add("b", "2")
        screen.add("c", "3")
        screen.longPressRow(R.id.parameterRecyclerView, 1)
        press(BUTTON_POSITIVE)
        assertEquals(listOf("a: 1", "c: 3"), screen.rows(R.id.parameterRecyclerView))
        screen.menu(R.id.deleteAllParametersMenuItem)
        press(BUTTON_POSITIVE)
        assertTrue(screen.rows(R.id.parameterRecyclerView).isEmpty())
    }

    @Test
    fun theTextBodyIsSentWithItsContentTypeAndDeleted() {
        server.enqueue(MockResponse())
        val form = startApp()
        form.select(R.id.httpMethodSpinner, "PUT")
        form.select(R.id.contentTypeSpinner, "application/json")
        form.click(R.id.textBodyButton)
        val screen = follow<RequestTextBodyActivity>(form)
        screen.type(R.id.textBasedBodyEditText, "{\"a\": 1}")
        // Typing updates the shared model straight away, with no save step.
        assertEquals("{\"a\": 1}", RequestManager.requestModel.textBasedBody)

        form.send("http://${server.address()}/", "PUT", "application/json")
        val request = server.takeRequest()
        // The body is made from a String, so OkHttp adds charset=utf-8 to the chosen type.
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"))
        assertEquals("{\"a\": 1}", request.body.readUtf8())

        screen.menu(R.id.deleteTextMenuItem)
        press(BUTTON_POSITIVE)
        assertEquals("", RequestManager.requestModel.textBasedBody)
        // Deleting clears both the model and the field that shows it.
        assertEquals("", screen.text(R.id.textBasedBodyEditText))
    }

    @Test
    fun aPickedImageIsShownSentAndDeleted() {
        server.enqueue(MockResponse())
        // An image file from the project's resources serves as real PNG bytes.
        val image = File("src/main/res/drawable/ic_menu.png")
        val form = startApp()
        form.select(R.id.httpMethodSpinner, "POST")
        form.select(R.id.contentTypeSpinner, "image/png")
        form.click(R.id.imageBodyButton)
        val screen = follow<RequestImageBodyActivity>(form)
        screen.click(R.id.requestImageBodyFloatingActionButton)
        screen.pick(image)
        // The picked bytes are stored unchanged.
        assertArrayEquals(image.readBytes(), RequestManager.requestModel.imageBasedBody)
        assertNotNull(screen.findViewById<ImageView>(R.id.requestBodyImageView).drawable)

        form.send("http://${server.address()}/", "POST", "image/png")
        val request = server.takeRequest()
        assertEquals("image/png", request.getHeader("Content-Type"))
        // The server receives exactly the picked bytes with the chosen type, with no charset
        // added.
        assertArrayEquals(image.readBytes(), request.body.readByteArray())

        screen.menu(R.id.deleteImageMenuItem)
        press(BUTTON_POSITIVE)
        // After deletion the body is an empty array, not null.
        assertEquals(0, RequestManager.requestModel.imageBasedBody.size)
        assertNull(screen.findViewById<ImageView>(R.id.requestBodyImageView).drawable)
    }
}
