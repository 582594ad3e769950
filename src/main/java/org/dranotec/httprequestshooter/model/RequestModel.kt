/*
 * Holds one HTTP request's editable state: id, title, URL, method, content type, text and image
 * bodies, and multi-valued maps of headers, parameters and file URIs. The three add methods share
 * one pattern: they append the value to the list already stored under that name, or start a
 * one-element list, so repeated names keep every value in insertion order.
 */
package org.dranotec.httprequestshooter.model

import android.net.Uri

class RequestModel {

    var id: Int = 0
    var title: String = ""
    var headers: MutableMap<String, MutableList<String>> = mutableMapOf()
    var parameters: MutableMap<String, MutableList<String>> = mutableMapOf()
    var fileParameters : MutableMap<String, MutableList<Uri>> = mutableMapOf()
    var url: String = ""
    var method: String = "GET"
    var contentType: String = ""
    var textBasedBody: String = ""
    var imageBasedBody: ByteArray = byteArrayOf()
    var imageBasedBodyUri: Uri? = null

    /**
     * Calling addHeader("Accept", "a") then addHeader("Accept", "b") leaves headers["Accept"] ==
     * ["a", "b"].
     */
    fun addHeader(name: String, value: String) {
        if (headers.containsKey(name)) {
            headers[name]?.add(value)
        } else {
            headers[name] = mutableListOf(value)
        }
    }

    fun addParameter(name: String, value: String) {
        if (parameters.containsKey(name)) {
            parameters[name]?.add(value)
        } else {
            parameters[name] = mutableListOf(value)
        }
    }

    fun addFileParameter(name: String, value: Uri){
        if (fileParameters.containsKey(name)) {
            fileParameters[name]?.add(value)
        } else {
            fileParameters[name] = mutableListOf(value)
        }
    }
}
