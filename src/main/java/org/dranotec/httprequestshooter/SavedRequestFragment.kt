/*
 * Lists saved requests: onCreateView inflates the layout, and onViewCreated sets the host
 * activity's toolbar title, fills the RecyclerView from RequestModelDAO.getAllBrief() and adds a
 * divider and a vertical LinearLayoutManager. The list is read once per view creation, so it shows
 * the saved requests as they stood when the view was built.
 */
package org.dranotec.httprequestshooter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.dranotec.httprequestshooter.adapter.SavedRequestAdapter
import org.dranotec.httprequestshooter.model.RequestModelDAO

class SavedRequestFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.saved_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = this.activity?.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = this.getString(R.string.savedRequestToolbarTitle)
        // The adapter is set only while a context is attached; without one the list gets no
        // adapter.
        if (this.context != null) {
            val requestModelDAO = RequestModelDAO(this.context!!)
            val savedRequestRecyclerView =
                this.requireView().findViewById<RecyclerView>(R.id.savedRequestRecyclerView)
            savedRequestRecyclerView.adapter = SavedRequestAdapter(
                this.context!!, requestModelDAO.getAllBrief()
            )
        }
        // Each view creation inflates a new RecyclerView, so it carries exactly one divider.
        this.requireView().findViewById<RecyclerView>(R.id.savedRequestRecyclerView).apply {
            this.addItemDecoration(
                DividerItemDecoration(
                    this@SavedRequestFragment.context!!,
                    DividerItemDecoration.VERTICAL
                )
            )
        }
        this.requireView().findViewById<RecyclerView>(R.id.savedRequestRecyclerView)
            .apply {
                this.layoutManager = LinearLayoutManager(this@SavedRequestFragment.context!!)
            }
    }
}
