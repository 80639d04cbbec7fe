/*
 * Connects a screen's toolbar and bottom navigation bar to the app's activities. setup inflates
 * the toolbar menu, sends its settings item to SettingsActivity, highlights the bottom bar item
 * for the current screen, and switches screens when another item is picked. Three private
 * when-mappings translate between NavDestination values, menu item ids and activity classes, so
 * they must stay in step; an item id missing from destinationFor is ignored.
 */
package co.ke.anewronics.remittancecollector

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Wires up the toolbar overflow menu + bottom navigation for every main screen. Each
 * activity calls [setup] once, passing which destination it represents.
 */
object ScreenNav {

    fun setup(
        activity: AppCompatActivity,
        toolbar: MaterialToolbar,
        bottomNav: BottomNavigationView,
        current: NavDestination
    ) {
        toolbar.inflateMenu(R.menu.toolbar_menu)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_settings -> {
                    activity.startActivity(Intent(activity, SettingsActivity::class.java))
                    true
                }
                else -> false
            }
        }

        // The item is selected before the listener is attached, so this initial highlight starts
        // no activity.
        bottomNav.selectedItemId = idFor(current)
        bottomNav.setOnItemSelectedListener { item ->
            val target = destinationFor(item.itemId) ?: return@setOnItemSelectedListener false
            // Picking the current screen's item again does nothing, but the listener still returns
            // true so the item stays highlighted.
            if (target != current) {
                activity.startActivity(Intent(activity, activityFor(target)))
                // The current screen is finished rather than kept on the back stack, and 0, 0
                // turns off the transition animation so the switch looks like a tab change.
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            true
        }
    }

    private fun idFor(destination: NavDestination): Int = when (destination) {
        NavDestination.DASHBOARD -> R.id.nav_dashboard
        NavDestination.DRIVERS -> R.id.nav_drivers
        NavDestination.SUPPLIERS -> R.id.nav_suppliers
        NavDestination.LEDGER -> R.id.nav_ledger
        NavDestination.REVIEW -> R.id.nav_review
    }

    private fun destinationFor(itemId: Int): NavDestination? = when (itemId) {
        R.id.nav_dashboard -> NavDestination.DASHBOARD
        R.id.nav_drivers -> NavDestination.DRIVERS
        R.id.nav_suppliers -> NavDestination.SUPPLIERS
        R.id.nav_ledger -> NavDestination.LEDGER
        R.id.nav_review -> NavDestination.REVIEW
        else -> null
    }

    private fun activityFor(destination: NavDestination): Class<out AppCompatActivity> =
        when (destination) {
            NavDestination.DASHBOARD -> DashboardActivity::class.java
            NavDestination.DRIVERS -> DriversActivity::class.java
            NavDestination.SUPPLIERS -> SuppliersActivity::class.java
            NavDestination.LEDGER -> LedgerActivity::class.java
            NavDestination.REVIEW -> ReviewQueueActivity::class.java
        }
}
