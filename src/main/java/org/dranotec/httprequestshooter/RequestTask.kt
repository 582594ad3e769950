/*
 * Builds an OkHttp request from the shared RequestManager.requestModel, sends it synchronously and
 * hands the outcome to a Handler as one Message. run reads the timeout setting, makes a new
 * client, and times the call from just before execute until it returns. buildRequest puts the
 * headers on the request and picks where the parameters go. For methods other than GET and HEAD it
 * asks buildBody for a body that matches the content type. The Message's obj is either a
 * ResponseModel or the Exception that ended the attempt, so the receiving side has to check its
 * type.
 */
package org.dranotec.httprequestshooter

import android.app.Activity
import android.os.Handler
import android.preference.PreferenceManager
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.dranotec.httprequestshooter.model.RequestModel
import org.dranotec.httprequestshooter.model.ResponseModel
import org.dranotec.httprequestshooter.util.RequestManager
import org.dranotec.httprequestshooter.util.UriUtil
import java.util.concurrent.TimeUnit

/**
 * Sends the request held in RequestManager.requestModel and posts one message to the handler. Its
 * obj is the ResponseModel, or the exception that ended the request.
 */
class RequestTask(private val activity: Activity, private val handler: Handler) : Runnable {

    /**
     * execute blocks until the response arrives or a timeout fires, so this must run off the main
     * thread.
     */
    override fun run() {
        // The message is obtained before the try, so a failure at any step still sends exactly one
        // message.
        val message = handler.obtainMessage()
        // A value that does not parse, such as "5%", gives null from toLongOrNull and falls back
        // to 10.
        try {
            // The timeout in seconds from the settings screen, 10 when unset.
            val timeout = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("timeout", null)?.toLongOrNull() ?: 10
            // A new client is built on each run, so a changed timeout applies to the next send.
            // The same value bounds connect, read and write, so "1" makes a silent server fail
            // after about one second of reading.
            val client = OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build()
            val startTime = System.currentTimeMillis()
            // use closes the response when the block ends, so everything taken from it has to be
            // read inside the block.
            client.newCall(buildRequest(RequestManager.requestModel)).execute().use { response ->
                val elapsedTime = System.currentTimeMillis() - startTime
                val responseModel = ResponseModel(response)
                responseModel.elapsedTime = elapsedTime
                message.obj = responseModel
            }
        } catch (e: Exception) {
            // This catches any Exception: an unparsable URL from HttpUrl.get, an unknown host, a
            // timeout, or a failure while building the body. Errors are not caught.
            message.obj = e
        }
        handler.sendMessage(message)
    }

    /**
     * GET and HEAD carry the parameters in the query; other methods carry a body.
     */
    private fun buildRequest(requestModel: RequestModel): Request {
        val builder = Request.Builder()
        // Every value of a name becomes its own header line, so Accept with text/plain and
        // text/html is sent as two Accept headers.
        requestModel.headers.forEach { (name, values) -> values.forEach { builder.addHeader(name, it) } }
        // The method is compared exactly and is case-sensitive.
        if (requestModel.method == "GET" || requestModel.method == "HEAD") {
            val url = HttpUrl.get(requestModel.url).newBuilder()
            // addQueryParameter encodes each value, so q with the values "1" and "2 3" gives
            // ?q=1&q=2%203.
            requestModel.parameters.forEach { (name, values) -> values.forEach { url.addQueryParameter(name, it) } }
            // OkHttp rejects a body on GET and HEAD, so the body is null here.
            return builder.url(url.build()).method(requestModel.method, null).build()
        }
        // Every other method gets a body, even an empty one, because OkHttp requires one for
        // methods such as POST and PUT.
        return builder.url(requestModel.url).method(requestModel.method, buildBody(requestModel)).build()
    }

    /**
     * The body is chosen by the content type, as MainFragment.manageButton chooses the editors.
     */
    private fun buildBody(requestModel: RequestModel): RequestBody {
        // parse returns null for a malformed type. The form and multipart branches ignore this
        // value because their builders set their own type.
        val mediaType = MediaType.parse(requestModel.contentType)
        // The match is on the exact string, so "application/json" falls to the text branch. There
        // OkHttp adds charset=utf-8 to a type that has none.
        return when (requestModel.contentType) {
            "application/x-www-form-urlencoded" -> {
                // FormBody sends application/x-www-form-urlencoded and encodes values, so "2 3"
                // goes out as 2%203.
                val form = FormBody.Builder()
                requestModel.parameters.forEach { (name, values) -> values.forEach { form.add(name, it) } }
                form.build()
            }
            "multipart/form-data" -> {
                // The builder makes the boundary and puts it into the multipart/form-data
                // Content-Type.
                val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                requestModel.parameters.forEach { (name, values) ->
                    values.forEach { multipart.addFormDataPart(name, it) }
                }
                requestModel.fileParameters.forEach { (name, uris) ->
                    uris.forEach {
                        // Each picked Uri becomes a File, and the part's filename is that file's
                        // name, such as a.png.
                        val file = UriUtil.convertUriToFile(activity, it)
                        // The file part carries no content type of its own.
                        multipart.addFormDataPart(name, file.name, RequestBody.create(null, file))
                    }
                }
                // OkHttp throws when a multipart body has no parts, and run then reports that
                // exception.
                multipart.build()
            }
            "image/jpeg", "image/png", "image/gif" -> RequestBody.create(mediaType, requestModel.imageBasedBody)
            else -> RequestBody.create(mediaType, requestModel.textBasedBody)
        }
    }
}
