/*
 * Lists header names with their values and, on a long press, asks for confirmation before removing
 * that header name and all its values from the shared map. Only the long-press action is added
 * here, and the text comes from the base adapter's default conversion.
 */
package org.dranotec.httprequestshooter.adapter

import android.app.AlertDialog
import android.content.Context
import android.view.View

import org.dranotec.httprequestshooter.R

class RequestHeaderAdapter(context: Context, keyValueListMap: MutableMap<String, out List<String>>)
    : KeyValueListAdapter<String>(context, keyValueListMap) {
    override fun onItemLongClickListener(itemView: View, key: String, values: List<String>?) {
        itemView.setOnLongClickListener{
            AlertDialog.Builder(context)
                    .setMessage(R.string.requestHeaderDeleteDialogMessage)
                    .setPositiveButton(R.string.delete) { dialog, which ->
                        keyValueListMap.remove(key)
                        notifyDataSetChanged()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create().show()
            true  // Indicate the event is consumed.
        }
    }
}
