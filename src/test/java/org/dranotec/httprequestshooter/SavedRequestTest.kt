/*
 * Tests the saved request list against RequestModelDAO: listing, opening into the form, sending,
 * deleting, and reading a database in the older version 1 layout. open clicks a row of the list
 * and lets pending work run. selected reads a spinner's current item.
 */
package org.dranotec.httprequestshooter

import android.content.DialogInterface.BUTTON_POSITIVE
import android.database.sqlite.SQLiteDatabase
import android.support.v7.widget.RecyclerView
import android.widget.Spinner
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.dranotec.httprequestshooter.model.RequestModel
import org.dranotec.httprequestshooter.model.RequestModelDAO
import org.dranotec.httprequestshooter.util.RequestManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedRequestTest {
    @get:Rule
    val server = MockWebServer()

    private fun MainActivity.open(position: Int) {
        rows(R.id.savedRequestRecyclerView)
        findViewById<RecyclerView>(R.id.savedRequestRecyclerView).getChildAt(position).performClick()
        idle()
    }

    private fun MainActivity.selected(id: Int) = findViewById<Spinner>(id).selectedItem

    @Test
    fun savedRequestsAreListedOpenedAndDeleted() {
        server.enqueue(MockResponse())
        val form = startApp()
        val url = "http://${server.address()}/notes"
        // No method is set, so the entry is saved and listed as GET.
        RequestModelDAO(form).add(RequestModel().apply { title = "first"; this.url = "http://a.example/" })
        RequestModelDAO(form).add(RequestModel().apply {
            title = "second"; this.url = url; method = "PATCH"; contentType = "text/plain"; textBasedBody = "note"
            addHeader("Accept", "a"); addHeader("Accept", "b"); addParameter("q", "1")
        })
        form.drawer(R.id.savedRequestDrawerMenuItem)
        // Each row reads "title: METHOD url".
        assertEquals(listOf("first: GET http://a.example/", "second: PATCH $url"), form.rows(R.id.savedRequestRecyclerView))

        form.open(1)
        assertEquals(url, form.text(R.id.urlEditText))
        assertEquals(listOf("PATCH", "text/plain"), listOf(form.selected(R.id.httpMethodSpinner), form.selected(R.id.contentTypeSpinner)))
        // Opening a saved request loads its parameters into the shared model.
        assertEquals(mapOf("q" to listOf("1")), RequestManager.requestModel.parameters)
        form.click(R.id.sendButton)
        follow<ResponseActivity>(form)
        awaitResponse()
        val request = server.takeRequest()
        // The saved headers and text body go out when the form sends.
        assertEquals(listOf("a", "b"), request.headers.values("Accept"))
        assertEquals("note", request.body.readUtf8())

        form.drawer(R.id.savedRequestDrawerMenuItem)
        // A long press and confirm removes the row and the stored entry.
        form.longPressRow(R.id.savedRequestRecyclerView, 0)
        press(BUTTON_POSITIVE)
        assertEquals(listOf("second: PATCH $url"), form.rows(R.id.savedRequestRecyclerView))
        assertEquals(listOf("second"), RequestModelDAO(form).getAllBrief().map { it.title })
    }

    @Test
    fun aVersionOneDatabaseIsMigrated() {
        // The file is created under the database name before the app opens it, so the app finds
        // old data.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("httprequestshooter.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE request_record(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title VARCHAR(256), method VARCHAR(32), url VARCHAR(2048), content_type VARCHAR(128), content TEXT)")
            it.execSQL("CREATE TABLE header(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, request_record_id INTEGER, name VARCHAR(256), value VARCHAR(512))")
            it.execSQL("CREATE TABLE parameter(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, request_record_id INTEGER, name VARCHAR(256), value VARCHAR(512))")
            it.execSQL("INSERT INTO request_record VALUES (7, 'old', 'POST', 'http://old.example/', 'application/json', '{}')")
            it.execSQL("INSERT INTO header VALUES (1, 7, 'Accept', 'text/plain')")
            it.execSQL("INSERT INTO parameter VALUES (1, 7, 'q', '1')")
            // Marking the file as version 1 makes the app's helper upgrade it on first open.
            it.version = 1
        }
        val form = startApp()
        form.drawer(R.id.savedRequestDrawerMenuItem)
        assertEquals(listOf("old: POST http://old.example/"), form.rows(R.id.savedRequestRecyclerView))
        form.open(0)
        assertEquals("http://old.example/", form.text(R.id.urlEditText))
        val request = RequestManager.requestModel
        // The old content column becomes the text body, and the header and parameter rows tied to
        // id 7 come back as the request's maps.
        assertEquals(listOf("{}", mapOf("Accept" to listOf("text/plain")), mapOf("q" to listOf("1"))),
            listOf(request.textBasedBody, request.headers, request.parameters))
    }
}
