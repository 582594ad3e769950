/*
 * Robolectric helpers that drive the app's screens as a user would: start MainActivity, type,
 * select, click, use menus, answer dialogs, read list rows and pick files. Almost every action
 * ends with idle(), so that work posted to the main looper has run before the test checks
 * anything. follow moves the test from one screen to the next by reading the intent that the
 * previous activity last started. send combines the form steps with awaitResponse. pick and
 * TestFileProvider together stand in for the document picker.
 */
package org.dranotec.httprequestshooter

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import okhttp3.mockwebserver.MockWebServer
import org.dranotec.httprequestshooter.util.DatabaseHelper
import org.dranotec.httprequestshooter.util.RequestManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Runs every task already queued on the main looper, so the effects that an action posts are
 * visible afterwards.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The app as Android starts it in a new process: a fresh request, no database opened yet. */
fun startApp(): MainActivity {
    // Both are reached through their type rather than an instance, so their state outlives one
    // activity and must be reset between tests in the same process.
    RequestManager.clear()
    DatabaseHelper.database = null
    // setup() runs the whole start sequence through resume and makes the activity visible, so its
    // views are laid out.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Starts the activity that [from] asked for last, as Android would. */
fun <T : Activity> follow(from: Activity): T {
    // nextStartedActivity consumes the intent it returns; a second call with no new start gives
    // null, and then this fails.
    val intent = shadowOf(from).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<T>
    // The intent is passed on so the new activity reads the same extras as on a real launch.
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.isEnabled(id: Int) = findViewById<View>(id).isEnabled

fun Activity.select(spinnerId: Int, value: String) {
    val spinner = findViewById<Spinner>(spinnerId)
    // first throws if no item equals value, so the adapter's items must be Strings spelled exactly
    // like value; false skips the animation.
    spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == value }, false)
    idle()
}

/** Chooses an item of the toolbar's menu, as the user does. */
fun Activity.menu(id: Int) {
    // The leading idle lets a posted menu rebuild finish before the item is looked up.
    idle()
    findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    idle()
}

fun MainActivity.drawer(id: Int) {
    findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(id, 0)
    idle()
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Presses a button of the latest dialog: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
fun press(which: Int) {
    // The when has no else branch, so any other kind of dialog is ignored and only idle() runs.
    when (val dialog = latestDialog()) {
        is android.support.v7.app.AlertDialog -> dialog.getButton(which).performClick()
        is android.app.AlertDialog -> dialog.getButton(which).performClick()
    }
    idle()
}

/** Types into the latest dialog's fields and presses its positive button. */
fun fill(vararg fields: Pair<Int, String>) {
    // Every field is looked up in the latest dialog; an id that the dialog lacks gives null and
    // fails.
    fields.forEach { (id, text) -> latestDialog().findViewById<EditText>(id).setText(text) }
    press(DialogInterface.BUTTON_POSITIVE)
}

fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The rows of a list as "key: value" texts, after the pending layout. */
fun Activity.rows(id: Int): List<String> {
    idle()
    val list = findViewById<RecyclerView>(id)
    // A RecyclerView creates its child rows only when laid out. It is given fixed 1000x2000
    // bounds, so only rows that fit there exist, and childCount counts those rows, not the
    // adapter's items.
    list.measure(0, 0)
    list.layout(0, 0, 1000, 2000)
    return (0 until list.childCount).map {
        val row = list.getChildAt(it)
        row.findViewById<TextView>(R.id.keyTextView).text.toString() + ": " +
            row.findViewById<TextView>(R.id.valueTextView).text
    }
}

fun Activity.longPressRow(id: Int, position: Int) {
    // Lays the list out first, so position indexes the rows that exist at that moment.
    rows(id)
    findViewById<RecyclerView>(id).getChildAt(position).performLongClick()
    idle()
}

/** Fills the form and sends it; returns the response screen once its request has ended. */
fun MainActivity.send(url: String, method: String = "GET", contentType: String? = null): ResponseActivity {
    type(R.id.urlEditText, url)
    select(R.id.httpMethodSpinner, method)
    contentType?.let { select(R.id.contentTypeSpinner, it) }
    click(R.id.sendButton)
    // The activity is taken before waiting, while its start intent is still queued.
    val response = follow<ResponseActivity>(this)
    awaitResponse()
    return response
}

fun awaitResponse() {
    // The request runs on another thread in real time. Each round therefore sleeps 10 ms and
    // idles, for at most 20000 ms.
    val deadline = System.currentTimeMillis() + 20000
    while (ShadowDialog.getShownDialogs().any { it is LoadingDialog && it.isShowing }) {
        check(System.currentTimeMillis() < deadline) { "no response" }
        Thread.sleep(10)
        idle()
    }
}

/**
 * Host and port only, without a scheme.
 */
fun MockWebServer.address() = "127.0.0.1:$port"

/**
 * Answers a picker started by [this] with [uri], by default the content Uri of [file], served by
 * TestFileProvider. A documents Uri's provider is also listed as a documents provider.
 */
fun Activity.pick(file: File, uri: Uri = Uri.parse("content://test.files" + file.path)) {
    Robolectric.setupContentProvider(TestFileProvider::class.java, uri.authority)
    // For other authorities the provider is also registered with the documents interface filter,
    // so a check for a documents provider finds one.
    if (uri.authority != "test.files") {
        val component = ComponentName(this, TestFileProvider::class.java)
        shadowOf(packageManager).addProviderIfNotPresent(component).authority = uri.authority
        shadowOf(packageManager).addIntentFilterForProvider(component, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
    }
    // Robolectric's resolver reads streams from here, not from the provider.
    shadowOf(contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    // The picker must have been started for a result; its intent and request code are reused for
    // the answer.
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    idle()
}

/**
 * The device's document picker stands here. Under test.files it describes the file whose path is the
 * Uri's path, with that path in _data. As the external storage documents provider, document
 * "primary:P" is P on external storage, and _data is null, as on a device. A missing file's size is
 * unknown: null.
 */
class TestFileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): MatrixCursor {
        val testFiles = uri.authority == "test.files"
        // For example, document id "primary:Download/a.txt" becomes Download/a.txt under external
        // storage; getDocumentId throws on a Uri that is not a document Uri.
        val file = if (testFiles) File(uri.path!!)
            else File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri).substringAfter(':'))
        // With no projection given, all three known columns are returned; any unknown column gets
        // null.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA)
        val cursor = MatrixCursor(columns)
        cursor.addRow(columns.map {
            when (it) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> if (file.exists()) file.length() else null
                MediaStore.MediaColumns.DATA -> if (testFiles) file.path else null
                else -> null
            }
        })
        return cursor
    }

    /**
     * Only query is served; these other operations change nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
