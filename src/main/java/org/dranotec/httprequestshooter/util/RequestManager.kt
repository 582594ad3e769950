/*
 * Holds the one request model shared app-wide; clear resets it, load replaces it by id.
 */
package org.dranotec.httprequestshooter.util

import android.content.Context
import org.dranotec.httprequestshooter.model.RequestModel
import org.dranotec.httprequestshooter.model.RequestModelDAO

object RequestManager {
    var requestModel = RequestModel()
        private set

    fun clear() {
        requestModel = RequestModel()
    }

    fun load(context: Context, id: Int) {
        // When the DAO finds nothing, the current model is kept.
        requestModel = RequestModelDAO(context).get(id) ?: requestModel
    }
}
