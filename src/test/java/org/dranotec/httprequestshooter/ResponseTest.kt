/*
 * Tests the response screen: the status, protocol, time and headers shown, refresh, error dialogs,
 * the timeout setting, closing the screen mid-request, the text and image body screens, copying
 * and sharing, and saving the request. refresh calls the swipe layout's own listener and then
 * waits for the new result. clipboardText reads the first item of the primary clip.
 */
package org.dranotec.httprequestshooter

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.PreferenceFragmentCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.dranotec.httprequestshooter.model.RequestModelDAO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResponseTest {
    @get:Rule
    val server = MockWebServer()

    private fun ResponseActivity.bodyButton() = findViewById<FloatingActionButton>(R.id.responseBodyFloatingActionButton)

    /** Pulls to refresh, as the user's swipe does. */
    private fun ResponseActivity.refresh() {
        // The listener the layout holds is read and called directly, as a user's pull would
        // trigger it.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(findViewById(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        awaitResponse()
    }

    private fun clipboardText(context: Context) =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun theResponseIsShownAndRefreshed() {
        // Two responses are queued: the first answers the send, the second answers the refresh.
        server.enqueue(MockResponse().setResponseCode(201).addHeader("X-Test", "one").addHeader("Content-Type", "text/plain").setBody("hi"))
        server.enqueue(MockResponse().setResponseCode(204))
        val screen = startApp().send("http://${server.address()}/")
        assertEquals("201 Created", screen.text(R.id.httpStatusCodeTextView))
        // The protocol is shown by its enum name.
        assertEquals("HTTP_1_1", screen.text(R.id.httpProtocolTextView))
        assertTrue(screen.text(R.id.elapsedTimeTextView).matches(Regex("\\d+\\.\\d+ s")))
        // The header name appears in lower case.
        assertTrue(screen.rows(R.id.headerRecyclerView).contains("x-test: one"))
        // The body button shows when there is a body and hides for the 204, which has none.
        assertEquals(View.VISIBLE, screen.bodyButton().visibility)

        screen.refresh()
        // A refresh sends the same request again.
        assertEquals(2, server.requestCount)
        assertEquals("204 No Content", screen.text(R.id.httpStatusCodeTextView))
        assertEquals(View.INVISIBLE, screen.bodyButton().visibility)
    }

    @Test
    fun anUnknownHostShowsItsDialogWhoseOkClosesTheScreen() {
        // The host cannot be resolved, so no server response is needed to reach the error.
        val screen = startApp().send("http://nowhere.example/")
        assertEquals("The host could not be found.", latestDialog().findViewById<TextView>(android.R.id.message).text)
        press(BUTTON_POSITIVE)
        // The dialog's OK closes the response screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aServerSlowerThanTheTimeoutSetInSettingsShowsTheTimeoutDialog() {
        // NO_RESPONSE accepts the connection and never answers, so only the read timeout ends the
        // request.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val form = startApp()
        form.drawer(R.id.settingDrawerMenuItem)
        val settings = form.supportFragmentManager.findFragmentById(R.id.contentFrame) as PreferenceFragmentCompat
        val timeout = settings.findPreference("timeout") as EditTextPreference
        // What the preference's dialog does on OK; then the summary shown in the list.
        fun change(value: String): String {
            // The text is stored only when the change listener accepts the value.
            if (timeout.callChangeListener(value)) timeout.text = value
            idle()
            // The list is laid out so that its first row, the timeout, exists and can be read.
            settings.listView.layout(0, 0, 1000, 2000)
            return settings.listView.getChildAt(0).findViewById<TextView>(android.R.id.summary).text.toString()
        }
        // The percent sign passes through to the summary unchanged.
        assertEquals("5% s", change("5%"))
        assertEquals("1 s", change("1"))
        form.drawer(R.id.sendRequestDrawerMenuItem)

        val started = System.currentTimeMillis()
        form.send("http://${server.address()}/")
        // Failing in under five seconds shows that the 1 s setting is in effect and the default of
        // 10 is not.
        assertTrue(System.currentTimeMillis() - started < 5000)
        assertEquals("The server did not answer in time.", latestDialog().findViewById<TextView>(android.R.id.message).text)
    }

    @Test
    fun closingTheScreenDuringARequestDismissesItsLoadingDialogAndDropsTheLateResult() {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val form = startApp()
        // This sets the timeout directly rather than through the settings screen.
        PreferenceManager.getDefaultSharedPreferences(form).edit().putString("timeout", "1").commit()
        form.type(R.id.urlEditText, "http://${server.address()}/")
        form.click(R.id.sendButton)
        // The response screen is started by hand from the intent the form fired, so the test
        // controls its lifecycle.
        val screen = Robolectric.buildActivity(ResponseActivity::class.java, shadowOf(form).nextStartedActivity).setup()
        val loading = latestDialog()
        screen.pause().stop().destroy()
        // Destroying the screen must dismiss its loading dialog.
        assertFalse(loading.isShowing)

        // The request's 1 s timeout arrives after the screen is gone.
        Thread.sleep(3000)
        // idle runs the result that is posted after the screen is gone. No dialog may show for it.
        idle()
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun aTextBodyIsDecodedWithItsCharsetCopiedAndShared() {
        // In ISO-8859-1 é is a single byte, so the text reads "café" only when the declared
        // charset is used.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/plain; charset=ISO-8859-1")
            .setBody(Buffer().write("café".toByteArray(Charsets.ISO_8859_1))))
        // This response declares no charset. Its é still has to read back correctly after the
        // refresh.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{\"é\": 1}"))
        val screen = startApp().send("http://${server.address()}/")
        screen.bodyButton().performClick()
        val body = follow<ResponseTextBodyActivity>(screen)
        assertEquals("café", body.text(R.id.responseBodyTextView))

        body.menu(R.id.copyResponseBodyMenuItem)
        assertEquals("café", clipboardText(body))
        assertEquals("Body copied", ShadowToast.getTextOfLatestToast())
        body.menu(R.id.copyToOtherAppsMenuItem)
        val chooser = shadowOf(body).nextStartedActivity
        // Sharing wraps a send intent in a chooser, and the body goes in EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("café", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // After a refresh the body screen shows the new response, not the first one.
        screen.refresh()
        screen.bodyButton().performClick()
        assertEquals("{\"é\": 1}", follow<ResponseTextBodyActivity>(screen).text(R.id.responseBodyTextView))
    }

    @Test
    fun anImageBodyOpensTheImageScreen() {
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png")
            .setBody(Buffer().write(File("src/main/res/drawable/ic_menu.png").readBytes())))
        val screen = startApp().send("http://${server.address()}/")
        screen.bodyButton().performClick()
        val image = follow<ResponseImageBodyActivity>(screen)
        // The PNG body is decoded into the image view.
        assertNotNull(image.findViewById<ImageView>(R.id.responseBodyImageView).drawable)
    }

    @Test
    fun theWholeResponseIsCopiedAndShared() {
        server.enqueue(MockResponse().addHeader("X-Test", "one").setBody("hi"))
        val screen = startApp().send("http://${server.address()}/")
        screen.menu(R.id.copyResponseMenuItem)
        val text = clipboardText(screen)
        // The copy starts with the status and elapsed time, has one line per header, and ends with
        // "Body: " followed by the body on a new line.
        assertTrue(text, text.startsWith("Status Code: 200 OK\nElapsed Time: "))
        assertTrue(text, text.contains("\nx-test: one\n") && text.endsWith("Body: \nhi"))
        assertEquals("Response copied", ShadowToast.getTextOfLatestToast())

        screen.menu(R.id.copyToOtherAppsMenuItem)
        val chooser = shadowOf(screen).nextStartedActivity
        // Sharing sends exactly the text that was copied.
        assertEquals(text, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theRequestIsSavedUnderATitle() {
        server.enqueue(MockResponse())
        val screen = startApp().send("http://${server.address()}/saved", "DELETE", "text/plain")
        screen.menu(R.id.saveRequestMenuItem)
        // An empty title saves nothing.
        fill(R.id.savedRequestTitleEditText to "")
        assertTrue(RequestModelDAO(screen).getAllBrief().isEmpty())

        screen.menu(R.id.saveRequestMenuItem)
        fill(R.id.savedRequestTitleEditText to "mine")
        assertEquals("Request saved", ShadowToast.getTextOfLatestToast())
        val saved = RequestModelDAO(screen).getAllBrief().single()
        // The saved row keeps the method and URL of the request that was sent.
        assertEquals(listOf("mine", "DELETE", "http://${server.address()}/saved"), listOf(saved.title, saved.method, saved.url))
    }
}
