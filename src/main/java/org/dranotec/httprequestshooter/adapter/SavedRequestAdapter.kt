/*
 * Lists saved requests as rows showing the title and a line with the method and URL, backed by a
 * mutable list shared with the caller. A tap loads the request through RequestManager by its id
 * and then swaps a new MainFragment into contentFrame. A long press opens a delete dialog whose
 * callback removes the request from storage, then from the list, then from the display.
 */
package org.dranotec.httprequestshooter.adapter

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.dranotec.httprequestshooter.MainFragment
import org.dranotec.httprequestshooter.R
import org.dranotec.httprequestshooter.model.RequestModel
import org.dranotec.httprequestshooter.model.RequestModelDAO
import org.dranotec.httprequestshooter.util.MessageDialogManager
import org.dranotec.httprequestshooter.util.RequestManager

class SavedRequestAdapter(val context: Context, val requestModelList: MutableList<RequestModel>)
    : RecyclerView.Adapter<SavedRequestAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.header_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return requestModelList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(requestModelList[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(requestModel: RequestModel) {
            itemView.findViewById<TextView>(R.id.keyTextView).text = requestModel.title
            itemView.findViewById<TextView>(R.id.valueTextView).text =
                    "${requestModel.method} ${requestModel.url}"
            itemView.setOnClickListener {
                RequestManager.load(context, requestModel.id)
                // The cast requires the adapter's context to be a FragmentActivity, otherwise the
                // tap throws ClassCastException.
                with ((context as FragmentActivity).supportFragmentManager.beginTransaction()) {
                    replace(R.id.contentFrame, MainFragment())
                    commit()
                }
            }
            itemView.setOnLongClickListener {
                MessageDialogManager.showSavedRequestDeleteDialog(context) {
                    dialog, which ->
                    RequestModelDAO(context).delete(requestModel)
                    // Removing by object rather than by position keeps the right entry even if
                    // positions have shifted since this row was bound.
                    requestModelList.remove(requestModel)
                    notifyDataSetChanged()
                }
                // Returning true consumes the long press so that no click follows it.
                true
            }
        }
    }
}
