/*
 * Lists Uri values for each key, showing each Uri as its display name and formatted size looked up
 * through the ContentResolver. A long press deletes the whole key after confirmation, which
 * removes it from the map shared with the base adapter and refreshes every row.
 */
package org.dranotec.httprequestshooter.adapter

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.view.View

import org.dranotec.httprequestshooter.R

class RequestFileAdapter(context: Context, keyValueListMap: MutableMap<String, out List<Uri>>)
    : KeyValueListAdapter<Uri>(context, keyValueListMap) {
    override fun onItemLongClickListener(itemView: View, key: String, values: List<Uri>?) {
        // The listener is set again on every bind, replacing the one left from the row's previous
        // key.
        itemView.setOnLongClickListener{
            AlertDialog.Builder(context)
                    .setMessage(R.string.requestParameterDeleteDialogMessage)
                    .setPositiveButton(R.string.delete) { dialog, which ->
                        keyValueListMap.remove(key)
                        // Needed because the item count and key order are read from the map again
                        // only when the adapter is refreshed.
                        notifyDataSetChanged()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create().show()
            true  // Indicate the event is consumed.
        }
    }

    override fun convertValueToString(values: List<Uri>): List<String> {
        val projection = arrayOf(
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.Images.Media.MIME_TYPE)
        val contentResolver = context.contentResolver
        return values.map {
            val cursor = contentResolver.query(it, projection, null, null, null)
            // A Uri whose query returns no row is shown as an empty line.
            if (cursor.moveToFirst()) {
                val name = cursor.getString(0)
                // Column 1 is SIZE because of the order in the projection. A null size is read as
                // 0.
                val sizeString = Formatter.formatShortFileSize(context, cursor.getLong(1))
                cursor.close()
                "$name ($sizeString)"
            } else {
                cursor.close()
                ""
            }
        }.toMutableList()
    }
}
