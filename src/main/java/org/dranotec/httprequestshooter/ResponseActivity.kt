/*
 * Shows the result of the request held in RequestManager.requestModel: onCreate starts a
 * background thread running a RequestTask, and a pull-to-refresh repeats it. Each run shows a
 * LoadingDialog and builds a Handler whose callback the task reports back through. That callback
 * fills in status, protocol, headers and elapsed time, or shows an error dialog, then dismisses
 * that run's dialog and stops the refresh spinner. The latest ResponseModel is kept in a field so
 * the menu can copy or share it, and the floating button opens a text or image body screen. A menu
 * action also saves the request under a title the user types, through RequestModelDAO.
 */
package org.dranotec.httprequestshooter

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.dranotec.httprequestshooter.adapter.KeyValueListAdapter
import org.dranotec.httprequestshooter.model.RequestModelDAO
import org.dranotec.httprequestshooter.model.ResponseModel
import org.dranotec.httprequestshooter.util.MessageDialogManager
import org.dranotec.httprequestshooter.util.RequestManager
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class ResponseActivity : AppCompatActivity() {
    /**
     * Latest response, null until the first one arrives; the copy and share menu items read it.
     */
    private var responseModel: ResponseModel? = null

    /**
     * Thread of the most recent request; onDestroy interrupts it and clears the field.
     */
    private var requestThread: Thread? = null

    /** The loading dialog of the latest request, dismissed in onDestroy. */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Sets up the toolbar with an up arrow, shows the URL as the collapsing title, then fires the
     * first request; the swipe listener fires a fresh one on each pull.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.response)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        val collapsingToolbarLayout =
            findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
        collapsingToolbarLayout.title = RequestManager.requestModel.url
        // The title shows only once the app bar has scrolled up by at least half of headLayout's
        // height. verticalOffset is 0 when fully expanded and grows negative while collapsing, so
        // with a 300 px headLayout the title appears from offset -150 on; above that point it is
        // blanked.
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                val headLayout = findViewById<LinearLayout>(R.id.headLayout)
                if (verticalOffset <= -(headLayout.height / 2)) {
                    findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).title =
                        RequestManager.requestModel.url
                    // A transparent expanded title means only the collapsed title text is ever
                    // visible.
                    findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).setExpandedTitleColor(
                        ContextCompat.getColor(
                            this@ResponseActivity,
                            android.R.color.transparent
                        )
                    )
                    findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).setCollapsedTitleTextColor(
                        ContextCompat.getColor(
                            this@ResponseActivity,
                            R.color.colorAppBarText
                        )
                    )
                } else {
                    findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).title = ""
                }
            }

        })
        // Started before the refresh listener is attached, so the screen loads at once without a
        // pull.
        runRequestThread()
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            runRequestThread()
        }
    }

    /**
     * Handled items return true; anything else returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.copyResponseMenuItem -> {
                // Nothing is copied and no toast is shown until a response has arrived.
                if (this.responseModel != null) {
                    val clipboardManager =
                        this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText(null, this.responseModel.toString())
                    clipboardManager.primaryClip = clipData
                    Toast.makeText(
                        this,
                        this.getString(R.string.responseCopiedToast),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
            R.id.copyToOtherAppsMenuItem -> {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                // Before the first response the safe call yields null, so the shared text extra is
                // null.
                intent.putExtra(Intent.EXTRA_TEXT, this.responseModel?.toString())
                val chooserIntent = Intent.createChooser(intent, this.getString(R.string.sendTo))
                this.startActivity(chooserIntent)
            }
            // The title is read when Add is pressed; an empty title saves nothing and shows no
            // toast. A non-empty one is written onto the shared RequestManager.requestModel before
            // that model goes to the DAO, so the title stays on it afterwards.
            R.id.saveRequestMenuItem -> {
                val requestModelDAO = RequestModelDAO(this)
                val dialogLayout = this.layoutInflater.inflate(R.layout.saved_request_dialog, null)
                AlertDialog
                    .Builder(this)
                    .setView(dialogLayout)
                    .setPositiveButton(R.string.add) { _, _ ->
                        val savedRequestTitleEditText =
                            dialogLayout.findViewById<EditText>(R.id.savedRequestTitleEditText)
                        val title = savedRequestTitleEditText.text.toString()
                        if (title != "") {
                            RequestManager.requestModel.title = title
                            requestModelDAO.add(RequestManager.requestModel)
                            Toast.makeText(
                                this,
                                this.getString(R.string.requestSavedToast),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Dismisses the latest loading dialog and interrupts the latest request thread; results that
     * still arrive are dropped by the isDestroyed check in the handler.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.loadingDialog?.dismiss()
        if (this.requestThread != null) {
            this.requestThread!!.interrupt()
            this.requestThread = null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.response_menu, menu)
        return true
    }

    /**
     * Each call creates a new dialog and a new thread and overwrites both fields, so onDestroy
     * only reaches the most recent pair. The Handler takes the Looper of the calling thread, here
     * the main thread, so its callback runs there and may update views.
     */
    private fun runRequestThread() {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        this.loadingDialog = loadingDialog
        val handler = Handler(object : Handler.Callback {
            @SuppressLint("SetTextI18n")
            override fun handleMessage(msg: Message): Boolean {
                // msg.obj carries either a ResponseModel or the exception that ended the request.
                // Any other exception type only clears the loading state. A message that arrives
                // after the screen is destroyed is dropped.
                if (this@ResponseActivity.isDestroyed) return true
                when (msg.obj) {
                    is ResponseModel -> {
                        // Stored so the copy and share menu items act on the newest response.
                        val responseModel = msg.obj as ResponseModel
                        this@ResponseActivity.responseModel = responseModel
                        val httpStatusCodeTextView =
                            findViewById<TextView>(R.id.httpStatusCodeTextView)
                        httpStatusCodeTextView.text =
                            "${responseModel.code} ${responseModel.statusCodeMessage()}"
                        val httpProtocolTextView =
                            findViewById<TextView>(R.id.httpProtocolTextView)
                        httpProtocolTextView.text = responseModel.protocol
                        val headerRecyclerView =
                            findViewById<RecyclerView>(R.id.headerRecyclerView)
                        // The divider is added once, by the first response.
                        if (headerRecyclerView.itemDecorationCount == 0) headerRecyclerView.addItemDecoration(
                            DividerItemDecoration(
                                this@ResponseActivity,
                                DividerItemDecoration.VERTICAL
                            )
                        )
                        // Adapter and layout manager are replaced on every response, so a refresh
                        // lists only the new headers.
                        headerRecyclerView.adapter =
                            KeyValueListAdapter(this@ResponseActivity, responseModel.headers!!)
                        headerRecyclerView.layoutManager =
                            LinearLayoutManager(this@ResponseActivity)
                        val elapsedTimeTextView =
                            findViewById<TextView>(R.id.elapsedTimeTextView)
                        // elapsedTime is divided by 1000.0, so a value of 1234 is shown as 1.234
                        // s.
                        elapsedTimeTextView.text =
                            "${responseModel.elapsedTime / 1000.0} s"
                        // The body button shows only when a content type is known and the body has
                        // at least one byte; INVISIBLE keeps its place in the layout.
                        if (responseModel.contentType != null && responseModel.body != null && responseModel.body.isNotEmpty()) {
                            findViewById<FloatingActionButton>(R.id.responseBodyFloatingActionButton)
                                .visibility = View.VISIBLE
                        } else {
                            findViewById<FloatingActionButton>(R.id.responseBodyFloatingActionButton)
                                .visibility = View.INVISIBLE
                        }
                        // The listener is reattached for each response and captures that response,
                        // so a tap after a refresh opens the newest body.
                        findViewById<FloatingActionButton>(R.id.responseBodyFloatingActionButton).setOnClickListener {
                            // Only text, application and image open a screen; any other content
                            // type makes the tap do nothing.
                            when (responseModel.contentType) {
                                "text", "application" -> {
                                    val intent = Intent(
                                        this@ResponseActivity,
                                        ResponseTextBodyActivity::class.java
                                    )
                                    if (responseModel.body != null) {
                                        // Bytes are decoded with the response charset when one is
                                        // set, otherwise as UTF-8.
                                        if (responseModel.charset != null) {
                                            intent.putExtra(
                                                "body",
                                                String(responseModel.body, responseModel.charset)
                                            )
                                        } else {
                                            intent.putExtra(
                                                "body",
                                                String(responseModel.body, Charsets.UTF_8)
                                            )
                                        }
                                    }
                                    this@ResponseActivity.startActivity(intent)
                                }
                                "image" -> {
                                    val intent = Intent(
                                        this@ResponseActivity,
                                        ResponseImageBodyActivity::class.java
                                    )
                                    if (responseModel.body != null) {
                                        // Raw bytes are passed unchanged;
                                        // ResponseImageBodyActivity decodes them.
                                        intent.putExtra("body", responseModel.body)
                                    }
                                    this@ResponseActivity.startActivity(intent)
                                }
                                else -> {
                                }
                            }
                        }
                    }
                    is SocketTimeoutException -> {
                        MessageDialogManager.showTimeoutErrorDialog(this@ResponseActivity)
                    }
                    is UnknownHostException -> {
                        MessageDialogManager.showUnknownHostExceptionDialog(this@ResponseActivity)
                    }
                }
                // Dismisses the dialog created in this same call, captured by the lambda, not
                // whatever the field holds by now.
                loadingDialog.dismiss()
                val swipeRefreshLayout =
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                // Stops the pull-to-refresh spinner after the first load and after every later
                // refresh.
                swipeRefreshLayout.isRefreshing = false
                return true
            }
        })
        this.requestThread = Thread(RequestTask(this, handler))
        this.requestThread!!.start()
    }
}
