/*
 * Tests the file editor, which multipart POSTs use. addFile writes a file to external storage and
 * picks it through a document Uri, then names it in the dialog. One test picks, names, lists and
 * deletes files. The other sends a multipart body that holds both a plain parameter and a file
 * part.
 */
package org.dranotec.httprequestshooter

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Environment
import android.provider.DocumentsContract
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
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RequestFileTest {
    @get:Rule
    val server = MockWebServer()

    /**
     * Gives each test a fresh directory for picked files.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /** Adds a file on external storage as the device's picker hands it: as a document Uri. */
    private fun addFile(screen: RequestFileActivity, name: String) {
        screen.click(R.id.requestFileFloatingActionButton)
        val file = File(Environment.getExternalStorageDirectory(), "Download/a.png")
        file.parentFile!!.mkdirs()
        file.writeText("bytes")
        // The Uri names the file by storage volume and path instead of pointing at it directly.
        screen.pick(file, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/a.png"))
        fill(R.id.requestFileParameterInputDialogNameEditText to name)
    }

    @Test
    fun filesArePickedNamedListedAndDeleted() {
        val form = startApp()
        form.select(R.id.httpMethodSpinner, "POST")
        // For a POST the file editor stays off until the content type is multipart/form-data.
        assertFalse(form.isEnabled(R.id.fileButton))
        form.select(R.id.contentTypeSpinner, "multipart/form-data")
        form.click(R.id.fileButton)
        val screen = follow<RequestFileActivity>(form)

        screen.click(R.id.requestFileFloatingActionButton)
        val file = folder.newFile("photo.png").apply { writeText("12345") }
        screen.pick(file)
        // The dialog shows the picked file's name and byte count, here five characters written as
        // 5 B.
        assertEquals("photo.png (5 B)", latestDialog().text(R.id.requestFileParameterInputDialogValueTextView))
        press(BUTTON_POSITIVE)
        // Pressing OK with no name adds nothing.
        assertTrue(screen.rows(R.id.fileRecyclerView).isEmpty())

        // A provider that does not know the size: the file is added all the same.
        screen.click(R.id.requestFileFloatingActionButton)
        // This file is never created, so its size is unknown.
        screen.pick(File(folder.root, "unsized.png"))
        fill(R.id.requestFileParameterInputDialogNameEditText to "upload")
        // An unknown size is shown as 0 B, and the row reads "name: file (size)".
        assertEquals(listOf("upload: unsized.png (0 B)"), screen.rows(R.id.fileRecyclerView))

        screen.longPressRow(R.id.fileRecyclerView, 0)
        press(BUTTON_POSITIVE)
        assertTrue(screen.rows(R.id.fileRecyclerView).isEmpty())
        // Deleting the only row also empties the shared model's file parameters.
        assertTrue(RequestManager.requestModel.fileParameters.isEmpty())
    }

    @Test
    fun aMultipartPostCarriesParametersAndFiles() {
        server.enqueue(MockResponse())
        val form = startApp()
        // The parameter goes straight into the shared model without the parameter screen.
        RequestManager.requestModel.addParameter("city", "Oslo")
        form.select(R.id.httpMethodSpinner, "POST")
        form.select(R.id.contentTypeSpinner, "multipart/form-data")
        form.click(R.id.fileButton)
        addFile(follow(form), "upload")

        form.send("http://${server.address()}/", "POST", "multipart/form-data")
        // This waits at most one second and gives null if nothing arrived, which makes !! fail the
        // test.
        val request = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = request.body.readUtf8()
        assertTrue(body.contains("name=\"city\"") && body.contains("Oslo"))
        // The file part is named by the dialog entry, and its filename and contents come from the
        // picked file.
        assertTrue(body.contains("name=\"upload\"; filename=\"a.png\"") && body.contains("bytes"))
    }
}
