/*
 * Reads, writes and deletes saved requests in the database obtained from DatabaseHelper, across
 * three tables. The request table holds one row per request keyed by _id, and the header and
 * parameter tables hold child rows linked to it by request_id. get rebuilds a full RequestModel
 * from the request row and then its header and parameter rows, while getAllBrief loads only the
 * columns needed for a list. add inserts the request row first so that its new row id can be
 * stored on each child row, and delete removes the children before the parent.
 */
package org.dranotec.httprequestshooter.model

import android.content.ContentValues
import android.content.Context

import org.dranotec.httprequestshooter.util.DatabaseHelper

class RequestModelDAO(val context: Context) {

    /**
     * Obtained once when the DAO is constructed; every method below runs its queries on this one
     * handle.
     */
    private val database = DatabaseHelper.Factory.getDatabase(context)

    /**
     * Returns null when no request row has this _id; the header and parameter tables are queried
     * only after a match.
     */
    fun get(id: Int) : RequestModel? {
        var requestModel: RequestModel? = null
        val request = database.query("request",
            null,
            "_id=?",
            arrayOf(id.toString()),
            null,
            null,
            null
        )

        if (request.moveToFirst()) {
            requestModel = RequestModel()

            requestModel.id = request.getInt(request.getColumnIndex("_id"))
            requestModel.title = request.getString(request.getColumnIndex("title"))
            requestModel.url = request.getString(request.getColumnIndex("url"))
            requestModel.method = request.getString(request.getColumnIndex("method"))
            requestModel.contentType = request.getString(request.getColumnIndex("content_type"))
            requestModel.textBasedBody = request.getString(request.getColumnIndex("body_text"))
            // Rows migrated from version 1 have no image body.
            requestModel.imageBasedBody = request.getBlob(request.getColumnIndex("body_image")) ?: byteArrayOf()

            // Each header row becomes one addHeader call, so two rows named "X" rebuild a
            // two-element list under "X".
            val headerCursor = database.query(
                "header",
                null,
                "request_id=?",
                arrayOf(id.toString()),
                null,
                null,
                null
            )
            while(headerCursor.moveToNext()) {
                val name = headerCursor.getString(headerCursor.getColumnIndex("name"))
                val value = headerCursor.getString(headerCursor.getColumnIndex("value"))
                requestModel.addHeader(name, value)
            }
            headerCursor.close()

            val parameterCursor = database.query(
                "parameter",
                null,
                "request_id=?",
                arrayOf(id.toString()),
                null,
                null,
                null
            )
            while(parameterCursor.moveToNext()){
                val name = parameterCursor.getString(parameterCursor.getColumnIndex("name"))
                val value = parameterCursor.getString(parameterCursor.getColumnIndex("value"))
                requestModel.addParameter(name, value)
            }
            parameterCursor.close()

        }
        // The main cursor is closed on both the found and the not-found paths.
        request.close()

        return requestModel
    }

    /**
     * Fills only id, title, url and method; content type, bodies, headers and parameters keep
     * their defaults, so callers needing them must use get(id). Returns an empty list when the
     * table has no rows.
     */
    fun getAllBrief(): MutableList<RequestModel> {
        val requestModels: MutableList<RequestModel> = mutableListOf()
        val request = database.query("request",
            arrayOf(
                "_id",
                "title",
                "url",
                "method"
            ),
            null,
            null,
            null,
            null,
            null
        )
        while (request.moveToNext()) {
            val requestModel = RequestModel()
            requestModel.id = request.getInt(request.getColumnIndex("_id"))
            requestModel.title = request.getString(request.getColumnIndex("title"))
            requestModel.url = request.getString(request.getColumnIndex("url"))
            requestModel.method = request.getString(request.getColumnIndex("method"))
            requestModels.add(requestModel)
        }
        request.close()

        return requestModels
    }

    /**
     * The model's id field is neither written to the row nor updated afterwards; the database
     * assigns the new row's id.
     */
    fun add(requestModel: RequestModel) {
        val values = ContentValues()
        values.put("title", requestModel.title)
        values.put("url", requestModel.url)
        values.put("method", requestModel.method)
        values.put("content_type", requestModel.contentType)
        values.put("body_text", requestModel.textBasedBody)
        values.put("body_image", requestModel.imageBasedBody)
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; that value becomes
        // request_id on every header and parameter row below.
        val requestId = database.insert("request", null, values)

        // Each value gets its own row, e.g. headers {"A": ["1", "2"]} inserts two header rows,
        // both named "A".
        if (!requestModel.headers.isEmpty()) {
            for (name in requestModel.headers.keys) {
                requestModel.headers[name]?.forEach { value ->
                    val headerValues = ContentValues()
                    headerValues.put("request_id", requestId)
                    headerValues.put("name", name)
                    headerValues.put("value", value)
                    database.insert(
                        "header",
                        null,
                        headerValues
                    )
                }
            }
        }

        if (!requestModel.parameters.isEmpty()){
            for (name in requestModel.parameters.keys) {
                requestModel.parameters[name]?.forEach { value ->
                    val parameterValues = ContentValues()
                    parameterValues.put("request_id", requestId)
                    parameterValues.put("name", name)
                    parameterValues.put("value", value)
                    database.insert("parameter", null, parameterValues)
                }
            }
        }
    }

    /**
     * Deletes by requestModel.id alone; the model's other fields are ignored.
     */
    fun delete(requestModel: RequestModel) {
        delete(requestModel.id)
    }

    /**
     * Child rows are removed before the request row; an id with no matching rows deletes nothing.
     */
    fun delete(id: Int) {
        database.delete("header", "request_id=?", arrayOf(id.toString()))
        database.delete("parameter", "request_id=?", arrayOf(id.toString()))
        database.delete("request", "_id=?", arrayOf(id.toString()))
    }
}
