/*
 * Holds a single mutable error name, empty until something assigns it.
 */
package org.dranotec.httprequestshooter.model

class ErrorModel {
    var name = ""

    constructor()

    constructor(e: Exception)
}
