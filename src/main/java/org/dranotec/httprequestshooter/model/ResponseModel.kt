/*
 * Copies an OkHttp Response into plain fields at construction: status code, message, protocol,
 * headers as a name-to-values map, and the body bytes with their media type, subtype and charset.
 * The body stream is read once into body, and the later body() calls only read its content type.
 * elapsedTime starts at 0 and is set by the caller; toString treats it as milliseconds.
 * statusCodeMessage looks the code up in a fixed reason-phrase table, and toString combines
 * everything into a readable report.
 */
package org.dranotec.httprequestshooter.model

import java.io.IOException
import java.nio.charset.Charset

import okhttp3.Response

/**
 * Reading the body can throw IOException, and that exception propagates out of the constructor.
 */
class ResponseModel @Throws(IOException::class) constructor(response: Response) {

    val code: Int = response.code()
    val headers: MutableMap<String, List<String>>? = response.headers().toMultimap()
    /**
     * bytes() reads the whole body into memory and closes it, so this array is the only copy of
     * the content.
     */
    val body: ByteArray? = response.body()?.bytes()
    val contentType: String? = response.body()?.contentType()?.type()
    val contentSubType: String? = response.body()?.contentType()?.subtype()
    /**
     * Null when the Content-Type has no charset parameter; toString then decodes the body with
     * Kotlin's default String(ByteArray), which is UTF-8.
     */
    val charset: Charset? = response.body()?.contentType()?.charset()
    val message: String = response.message()
    val protocol: String = response.protocol().name
    var elapsedTime: Long = 0L

    /**
     * Reason phrases keyed by status code; any code missing from the table yields an empty string
     * from statusCodeMessage.
     */
    private val statusCodeMessageMutableMap = mutableMapOf(
        100 to "Continue",
        101 to "Switching Protocols",
        102 to "Processing",
        103 to "Early Hints",
        200 to "OK",
        201 to "Created",
        202 to "Accepted",
        203 to "Non-Authoritative Information",
        204 to "No Content",
        205 to "Reset Content",
        206 to "Partial Content",
        207 to "Multi-Status",
        208 to "Already Reported",
        218 to "This is fine",
        226 to "IM Used",
        300 to "Multiple Choices",
        301 to "Moved Permanently",
        302 to "Found",
        303 to "See Other",
        304 to "Not Modified",
        305 to "Use Proxy",
        306 to "Switch Proxy",
        307 to "Temporary Redirect",
        308 to "Permanent Redirect",
        400 to "Bad Request",
        401 to "Unauthorized",
        402 to "Payment Required",
        403 to "Forbidden",
        404 to "Not Found",
        405 to "Method Not Allowed",
        406 to "Not Acceptable",
        407 to "Proxy Authentication Required",
        408 to "Request Timeout",
        409 to "Conflict",
        410 to "Gone",
        411 to "Length Required",
        412 to "Precondition Failed",
        413 to "Payload Too Large",
        414 to "URI Too Long",
        415 to "Unsupported Media Type",
        416 to "Range Not Satisfiable",
        417 to "Expectation Failed",
        418 to "I'm a teapot",
        419 to "Page Expired",
        420 to "Method Failure",
        421 to "Misdirected Request",
        422 to "Unprocessable Entity",
        423 to "Locked",
        424 to "Failed Dependency",
        426 to "Upgrade Required",
        428 to "Precondition Required",
        429 to "Too Many Requests",
        431 to "Request Header Fields Too Large",
        444 to "No Response",
        451 to "Unavailable For Legal Reasons",
        494 to "Request header too large",
        495 to "SSL Certificate Error",
        496 to "SSL Certificate Required",
        497 to "HTTP Request Sent to HTTPS Port",
        499 to "Client Closed Request",
        500 to "Internal Server Error",
        501 to "Not Implemented",
        502 to "Bad Gateway",
        503 to "Service Unavailable",
        504 to "Gateway Timeout",
        505 to "HTTP Version Not Supported",
        506 to "Variant Also Negotiates",
        507 to "Insufficient Storage",
        508 to "Loop Detected",
        509 to "Bandwidth Limit Exceeded",
        510 to "Not Extended",
        511 to "Network Authentication Required",
        520 to "Unknown Error",
        521 to "Web Server Is Down",
        522 to "Connection Timed Out",
        523 to "Origin Is Unreachable",
        524 to "A Timeout Occurred",
        525 to "SSL Handshake Failed",
        526 to "Invalid SSL Certificate",
        527 to "Railgun Error",
        530 to "Origin DNS Error"
    )

    /**
     * For example, code 404 returns "Not Found" and code 299 returns "".
     */
    fun statusCodeMessage(): String {
        return if (statusCodeMessageMutableMap.containsKey(code)) {
            statusCodeMessageMutableMap[code]!!
        } else {
            ""
        }
    }

    override fun toString(): String {
        var s = ""
        s += "Status Code: ${code} ${statusCodeMessage()}\n"
        // For example, an elapsedTime of 1250 prints "Elapsed Time: 1.25 s".
        s += "Elapsed Time: ${elapsedTime.toDouble() / 1000} s\n"
        if (headers != null) {
            s += "Headers:\n"
            // A header with several values prints one "name: value" line per value.
            for (name in headers.keys) {
                headers[name]?.forEach { v ->
                    s += "$name: $v\n"
                }
            }
        }
        // A missing or empty body leaves out the Body section entirely.
        if (body != null && body.isNotEmpty()) {
            s += if (charset != null) {
                "Body: \n${String(body, charset)}"
            } else {
                "Body: \n${String(body)}"
            }
        }
        return s
    }

}
