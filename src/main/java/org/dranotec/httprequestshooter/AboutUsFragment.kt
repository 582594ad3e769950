/*
 * Shows the about screen. It inflates the layout, sets the shared toolbar title, and fills a
 * detail text with the app's version name and the current year.
 */
package org.dranotec.httprequestshooter

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.Calendar

class AboutUsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.about_us, container, false)
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = getString(R.string.appName)

        val aboutUsDetail = view.findViewById<TextView>(R.id.aboutUsDetail)
        // The default stays only when the package lookup throws. If the activity is null, the
        // safe-call chain assigns null instead.
        var version: String? = "0.0.1"
        val year = Calendar.getInstance().get(Calendar.YEAR)
        try {
            version = activity?.packageManager?.getPackageInfo(activity?.packageName, 0)?.versionName
        }
        catch (ex: PackageManager.NameNotFoundException) {
            ex.printStackTrace()
        }

        aboutUsDetail.text = getString(R.string.aboutUsDetail, version, year)

        return view
    }
}
