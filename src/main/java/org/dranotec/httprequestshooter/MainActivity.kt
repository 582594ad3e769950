/*
 * Hosts the app's navigation: it installs the toolbar as the action bar with a menu icon and swaps
 * fragments into the content frame when a drawer item is picked. The drawer listener and the home
 * button use the same DrawerLayout: the listener closes it after each pick, and the home button
 * opens it. On a first start it shows MainFragment; on recreation it leaves the fragment restored
 * by the framework in place.
 */
package org.dranotec.httprequestshooter

import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.FragmentManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem

class MainActivity : AppCompatActivity() {

    /**
     * Every fragment swap in this activity goes through this manager, always replacing whatever
     * sits in contentFrame.
     */
    var fragmentManager: FragmentManager = supportFragmentManager

    /**
     * create MainActivity.
     * add nav view to this class.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drawer)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up indicator is replaced by a menu icon, whose clicks arrive in
        // onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu)

        // set event listener to nav view.
        val navView = findViewById<NavigationView>(R.id.navView)
        navView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.sendRequestDrawerMenuItem -> {
                        val mainFragment = MainFragment()
                        fragmentManager.beginTransaction().replace(R.id.contentFrame, mainFragment).commit()
                    }
                    R.id.savedRequestDrawerMenuItem -> {
                        val savedRequestFragment = SavedRequestFragment()
                        fragmentManager.beginTransaction().replace(R.id.contentFrame, savedRequestFragment).commit()
                    }
                    R.id.settingDrawerMenuItem -> {
                        val settingFragment = SettingFragment()
                        fragmentManager.beginTransaction().replace(R.id.contentFrame, settingFragment).commit()
                    }
                    R.id.aboutDrawerMenuItem -> {
                        val aboutUsFragment = AboutUsFragment()
                        fragmentManager.beginTransaction().replace(R.id.contentFrame, aboutUsFragment).commit()
                    }
                }
                // The drawers close even for an id that no branch matches, and returning true
                // marks the picked item as selected.
                val drawerLayout = findViewById<DrawerLayout>(R.id.mainDrawerLayout)
                drawerLayout.closeDrawers()
                return true
            }
        })

        // go to MainFragment if application's starting.
        if (savedInstanceState == null) {
            // Checking the item keeps the drawer's highlight in step with the fragment shown at
            // start.
            navView.setCheckedItem(R.id.sendRequestDrawerMenuItem)
            val mainFragment = MainFragment()
            fragmentManager.beginTransaction().replace(R.id.contentFrame, mainFragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                val drawerLayout = findViewById<DrawerLayout>(R.id.mainDrawerLayout)
                drawerLayout.openDrawer(GravityCompat.START)

                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
