/*
 * Loads the preference screen from R.xml.preference and sets the host activity's toolbar title to
 * the settings label; with no attached activity the title is left unchanged.
 */
package org.dranotec.httprequestshooter

import android.os.Bundle
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.widget.Toolbar

class SettingFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preference)
        val toolbar = this.activity?.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = this.getString(R.string.settingToolbarTitle)
    }
}
