package co.ke.anewronics.remittancecollector

import android.app.Activity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test

class NavigationTest : AppTest() {

    @Test
    fun bottomNavigationAndToolbarOpenEachScreen() {
        loginAndPair()
        var screen: Activity = open(DashboardActivity::class.java)
        listOf(
            R.id.nav_drivers to DriversActivity::class.java,
            R.id.nav_suppliers to SuppliersActivity::class.java,
            R.id.nav_ledger to LedgerActivity::class.java,
            R.id.nav_review to ReviewQueueActivity::class.java,
            R.id.nav_dashboard to DashboardActivity::class.java,
        ).forEach { (item, type) ->
            screen.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = item
            screen = next(screen, type)
        }
        screen.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
        next(screen, SettingsActivity::class.java)
    }
}
