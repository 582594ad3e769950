/*
 * Checks the form shown at start, the screen that each drawer item opens, and a GET round trip
 * against a local MockWebServer.
 */
package org.dranotec.httprequestshooter

import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * As a rule, the server starts before each test and shuts down after it, so the responses
     * queued in one test do not reach another.
     */
    @get:Rule
    val server = MockWebServer()

    @Test
    fun startsOnTheRequestForm() {
        val activity = startApp()
        assertEquals("HTTP Request", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("GET", activity.findViewById<android.widget.Spinner>(R.id.httpMethodSpinner).selectedItem)
        // The send button starts out enabled even though the URL field is empty.
        assertTrue(activity.isEnabled(R.id.sendButton))
    }

    @Test
    fun eachDrawerItemShowsItsScreen() {
        val activity = startApp()
        activity.drawer(R.id.savedRequestDrawerMenuItem)
        assertEquals("Saved requests", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertNotNull(activity.findViewById<RecyclerView>(R.id.savedRequestRecyclerView))

        activity.drawer(R.id.settingDrawerMenuItem)
        assertEquals("Settings", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val settings = activity.supportFragmentManager.findFragmentById(R.id.contentFrame) as PreferenceFragmentCompat
        // "10 s" is the unset timeout, the same 10 that RequestTask uses when the setting is
        // missing.
        assertEquals("10 s", settings.findPreference("timeout").summary)

        activity.drawer(R.id.aboutDrawerMenuItem)
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // The year comes from the clock, so the expected text stays right in any year.
        assertEquals("Version 0.0.1\n© $year", activity.text(R.id.aboutUsDetail))

        activity.drawer(R.id.sendRequestDrawerMenuItem)
        assertNotNull(activity.findViewById(R.id.urlEditText))
    }

    @Test
    fun aGetShowsItsStatusOnTheResponseScreen() {
        server.enqueue(MockResponse().setResponseCode(404))
        // The 404 is still shown as a response, not as an error.
        val response = startApp().send("http://${server.address()}/missing")
        assertEquals("404 Not Found", response.text(R.id.httpStatusCodeTextView))
        // The request line shows that a plain GET with no parameters sends only the path.
        assertEquals("GET /missing HTTP/1.1", server.takeRequest().requestLine)
    }
}
