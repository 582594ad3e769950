/*
 * Shows a map from String keys to lists of values as RecyclerView rows, one row per key, with the
 * key in one TextView and the values joined one per line in another. Subclasses change the text
 * through convertKeyToString and convertValueToString and add row behavior through
 * onItemLongClickListener, which bind calls for every row it fills. The map is held by reference,
 * so removing a key and then calling notifyDataSetChanged drops that row.
 */
package org.dranotec.httprequestshooter.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.dranotec.httprequestshooter.R

/**
 * This Adapter can handle a list of String keys and value for value has the List type.
 * Convert value to a String in the convertValueToString().
 */
open class KeyValueListAdapter<T>(val context: Context, val keyValueListMap: MutableMap<String, out List<T>>)
    : RecyclerView.Adapter<KeyValueListAdapter<T>.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.header_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return keyValueListMap.keys.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows follow the map's key iteration order, and the list is rebuilt on every bind so it
        // reflects keys removed since the last one.
        val keys: List<String> = keyValueListMap.keys.toList()
        holder.bind(keys[position], keyValueListMap[keys[position]])
    }

    open fun convertValueToString(values: List<T>): List<String> {
        return values.map { it.toString() }.toMutableList()
    }

    open fun convertKeyToString(key: Any): String {
        return key.toString()
    }

    open fun onItemLongClickListener(itemView: View, key: String, values: List<T>?) { }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(key: String, values: List<T>?) {
            itemView.findViewById<TextView>(R.id.keyTextView).text = convertKeyToString(key)
            if (values != null) {
                // Each value gets its own line, so the values [a, b] show as "a" above "b".
                itemView.findViewById<TextView>(R.id.valueTextView).text =
                        convertValueToString(values).joinToString("\n")
            }
            onItemLongClickListener(itemView, key, values)
        }
    }
}
