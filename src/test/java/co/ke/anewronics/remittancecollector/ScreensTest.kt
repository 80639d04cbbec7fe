package co.ke.anewronics.remittancecollector

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Each screen shows the server stand-in's figures. */
class ScreensTest : AppTest() {

    private val api by lazy { ApiClient(SecurePrefs(app)) }

    private fun money(json: JSONObject, key: String) = Money.format(Money.parse(json.opt(key)))

    private fun assertShows(screen: View, vararg texts: String) =
        texts.forEach { assertTrue("missing $it in\n${shown(screen)}", shown(screen).contains(it)) }

    private fun rows(screen: android.app.Activity, id: Int = R.id.listRows) =
        screen.findViewById<ViewGroup>(id).also { rows -> await { rows.childCount > 0 } }

    @Before
    fun pair() = loginAndPair()

    @Test
    fun dashboardShowsTodayAndOpensADriver() {
        val server = api.get("/app/dashboard")
        val screen = open(DashboardActivity::class.java)
        val drivers = rows(screen, R.id.driverRows)
        assertShows(drivers.rootView, app.getString(R.string.todays_revenue, money(server, "today_revenue")),
            app.getString(R.string.todays_expenses, money(server, "today_expenses")), "Peter Otieno",
            app.getString(R.string.no_target_set))
        drivers.getChildAt(0).performClick()
        next(screen, DriverHistoryActivity::class.java)
    }

    @Test
    fun driversListShowsTargetsAndStatus() {
        val screen = open(DriversActivity::class.java)
        val list = rows(screen)
        assertEquals(3, list.childCount)
        assertShows(list, "Mary Wanjiru", app.getString(R.string.inactive_label), app.getString(R.string.no_target_set),
            app.getString(R.string.expected_amount, "KES 1,500.00"))
        list.getChildAt(0).performClick()
        next(screen, DriverHistoryActivity::class.java)
    }

    @Test
    fun driverHistoryShowsSummaryPaybackPagesAndFilter() {
        val intent = Intent(app, DriverHistoryActivity::class.java).putExtra(DriverHistoryActivity.EXTRA_DRIVER_ID, 1)
        val screen = open(DriverHistoryActivity::class.java, intent)
        val list = rows(screen)
        val all = api.get("/app/drivers/1/history?page=1")
        val consistency = all.getJSONObject("consistency")
        val summary = screen.findViewById<View>(R.id.summaryBar)
        assertShows(summary, app.getString(R.string.expected_vs_actual, money(all, "expected_total"), money(all, "range_total")),
            app.getString(R.string.consistency_format, consistency.getInt("percent"), consistency.getInt("met"),
                consistency.getInt("applicable")))
        screen.findViewById<View>(R.id.paybackHeader).performClick()
        assertShows(summary, "KES 150,000.00", money(all.getJSONObject("payback"), "total_received"))

        assertEquals(20, list.childCount)
        screen.findViewById<View>(R.id.btnLoadMore).performClick()
        await { list.childCount == all.getInt("payments_count") }

        val from = LocalDate.now().minusDays(6)
        screen.findViewById<View>(R.id.btnStartDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(from.year, from.monthValue - 1, from.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val week = api.get("/app/drivers/1/history?page=1&start_date=$from")
        val filtered = app.getString(R.string.payments_expected_actual, week.getInt("payments_count"),
            money(week, "expected_total"), money(week, "range_total"))
        await { shown(summary).contains(filtered) }
        assertTrue(week.getInt("payments_count") < all.getInt("payments_count"))
    }

    @Test
    fun suppliersAndTheirHistory() {
        val screen = open(SuppliersActivity::class.java)
        val list = rows(screen)
        assertShows(list, "Kariuki Auto Spares", app.getString(R.string.uncategorized), app.getString(R.string.inactive_label))
        list.getChildAt(0).performClick()
        val history = next(screen, SupplierHistoryActivity::class.java)
        rows(history)
        val server = api.get("/app/suppliers/${history.supplierId}/history?page=1")
        assertShows(history.findViewById(R.id.summaryBar), app.getString(R.string.total_paid, money(server, "total_paid")),
            app.getString(R.string.plus_mpesa_charges, money(server, "total_charges")))
    }

    @Test
    fun ledgerShowsThisWeeksTotalsAndRows() {
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val server = api.get("/app/ledger?start_date=$monday&end_date=${LocalDate.now()}")
        val screen = open(LedgerActivity::class.java)
        val income = rows(screen, R.id.incomeRows)
        assertShows(screen.findViewById(R.id.summaryBar), app.getString(R.string.total_income, money(server, "total_income")),
            app.getString(R.string.total_expenses, money(server, "total_expenses")),
            app.getString(R.string.net_cash_flow, money(server, "net")))
        assertEquals(server.getJSONArray("income_by_driver").length(), income.childCount)
        assertEquals(server.getJSONArray("expenses_by_supplier").length(),
            screen.findViewById<ViewGroup>(R.id.expenseRows).childCount)
    }
}
