package org.dranotec.httprequestshooter

import android.content.DialogInterface.BUTTON_POSITIVE
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.dranotec.httprequestshooter.util.RequestManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestFileTest {
    @get:Rule
    val server = MockWebServer()

    @get:Rule
    val folder = TemporaryFolder()

    private fun addFile(screen: RequestFileActivity, name: String) {
        screen.click(R.id.requestFileFloatingActionButton)
        screen.pick(folder.newFile().apply { writeText("bytes") })
        latestDialog().findViewById<android.widget.EditText>(R.id.requestFileParameterInputDialogNameEditText).setText(name)
        press(BUTTON_POSITIVE)
    }

    @Test
    fun filesArePickedNamedListedAndDeleted() {
        val form = startApp()
        form.select(R.id.httpMethodSpinner, "POST")
        assertFalse(form.isEnabled(R.id.fileButton))
        form.select(R.id.contentTypeSpinner, "multipart/form-data")
        form.click(R.id.fileButton)
        val screen = follow<RequestFileActivity>(form)

        screen.click(R.id.requestFileFloatingActionButton)
        val file = folder.newFile("photo.png").apply { writeText("12345") }
        screen.pick(file)
        assertEquals("photo.png (5 B)", latestDialog().text(R.id.requestFileParameterInputDialogValueTextView))
        press(BUTTON_POSITIVE)
        assertTrue(screen.rows(R.id.fileRecyclerView).isEmpty())

        addFile(screen, "upload")
        assertEquals(1, screen.rows(R.id.fileRecyclerView).size)
        assertTrue(screen.rows(R.id.fileRecyclerView)[0].startsWith("upload: "))

        screen.longPressRow(R.id.fileRecyclerView, 0)
        press(BUTTON_POSITIVE)
        assertTrue(screen.rows(R.id.fileRecyclerView).isEmpty())
        assertTrue(RequestManager.requestModel.fileParameters.isEmpty())
    }

    @Test
    fun aMultipartPostCarriesParametersAndFiles() {
        server.enqueue(MockResponse())
        val form = startApp()
        RequestManager.requestModel.addParameter("city", "Oslo")
        form.select(R.id.httpMethodSpinner, "POST")
        form.select(R.id.contentTypeSpinner, "multipart/form-data")
        form.click(R.id.fileButton)
        addFile(follow(form), "upload")

        form.send("http://${server.address()}/", "POST", "multipart/form-data")
        val request = server.takeRequest()
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = request.body.readUtf8()
        assertTrue(body.contains("name=\"city\"") && body.contains("Oslo"))
        assertTrue(body.contains("name=\"upload\"") && body.contains("bytes"))
    }
}
