/*
 * Shows a ledger for a chosen date range: load fetches a JSON summary from the server off the main
 * thread, and render rebuilds the summary bar and the income and expense row lists from it. The
 * range lives in startDate and endDate. Opening the screen, swiping to refresh, or picking either
 * date calls load. The toolbar menu exports the same range as CSV or opens settings. Auth failures
 * hand off to re-authentication, and other failures show a toast.
 */
package co.ke.anewronics.remittancecollector

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.io.IOException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Ledger screen: income by driver vs expenses by supplier for a date range.
 *  M-Pesa charges are shown per supplier row. */
class LedgerActivity : AppCompatActivity() {

    /**
     * Formats button labels with the day unpadded, the short month name and a four-digit year.
     */
    private val buttonFormat = DateTimeFormatter.ofPattern("d MMM yyyy")

    private lateinit var prefs: SecurePrefs
    private lateinit var api: ApiClient

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var btnStartDate: MaterialButton
    private lateinit var btnEndDate: MaterialButton
    private lateinit var summaryBar: LinearLayout
    private lateinit var incomeRows: LinearLayout
    private lateinit var expenseRows: LinearLayout

    /**
     * Defaults to the Monday of the current week, which is today itself when today is a Monday; on
     * a Thursday it goes back three days.
     */
    private var startDate: LocalDate = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    private var endDate: LocalDate = LocalDate.now()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ledger)

        prefs = SecurePrefs(this)
        api = ApiClient(prefs)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        ScreenNav.setup(this, toolbar, findViewById(R.id.bottomNav), NavDestination.LEDGER)
        toolbar.inflateMenu(R.menu.export_menu)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_export_csv -> {
                    // Sends the same range the screen shows; LocalDate's toString gives ISO
                    // yyyy-MM-dd in the query.
                    CsvExporter.export(this, api, "/app/ledger/export?start_date=$startDate&end_date=$endDate")
                    true
                }
                R.id.action_settings -> {
                    startActivity(Intent(this, SettingsActivity::class.java))
                    true
                }
                else -> false
            }
        }

        swipeRefresh = findViewById(R.id.swipeRefresh)
        btnStartDate = findViewById(R.id.btnStartDate)
        btnEndDate = findViewById(R.id.btnEndDate)
        summaryBar = findViewById(R.id.summaryBar)
        incomeRows = findViewById(R.id.incomeRows)
        expenseRows = findViewById(R.id.expenseRows)

        // The order matters: the field is set first so both the label and the request read the new
        // date.
        btnStartDate.setOnClickListener { pickDate(startDate) { startDate = it; updateDateButtons(); load() } }
        btnEndDate.setOnClickListener { pickDate(endDate) { endDate = it; updateDateButtons(); load() } }
        swipeRefresh.setOnRefreshListener { load() }

        updateDateButtons()
        load()
    }

    private fun pickDate(initial: LocalDate, onPicked: (LocalDate) -> Unit) {
        // DatePickerDialog counts months from zero, so the month is shifted by one each way; March
        // arrives as 2 and becomes 3.
        DatePickerDialog(this, { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d)) },
            initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }

    private fun updateDateButtons() {
        btnStartDate.text = getString(R.string.from_date, startDate.format(buttonFormat))
        btnEndDate.text = getString(R.string.to_date, endDate.format(buttonFormat))
    }

    private fun load() {
        swipeRefresh.isRefreshing = true
        // Each call starts a new coroutine and nothing cancels an earlier one, so quick date
        // changes can finish out of order: a reply is shown only while its range is still picked.
        val range = startDate to endDate
        lifecycleScope.launch {
            try {
                // The blocking request runs on the IO dispatcher, and execution returns to the
                // main thread afterward so render can touch views.
                val json = withContext(Dispatchers.IO) {
                    api.get("/app/ledger?start_date=$startDate&end_date=$endDate")
                }
                // Pair equality compares both dates by value, so a reply is dropped if either end
                // changed while it was in flight.
                if (range == startDate to endDate) render(json)
            } catch (e: ApiException) {
                // Falls back to a generic session-expired message when the exception carries none.
                if (e.isAuthError()) Reauth.trigger(this@LedgerActivity, e.message ?: getString(R.string.session_expired))
                else Toast.makeText(this@LedgerActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                Toast.makeText(this@LedgerActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, on a discarded stale reply and on every caught failure, so the
                // spinner is cleared whichever way the coroutine ends.
                swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun render(json: JSONObject) {
        // Clearing first keeps repeated loads from stacking summary lines.
        summaryBar.removeAllViews()
        addSummaryLine(getString(R.string.total_income, Money.format(Money.parse(json.opt("total_income")))), R.color.brand_green)
        addSummaryLine(getString(R.string.total_expenses, Money.format(Money.parse(json.opt("total_expenses")))), R.color.danger)
        addSummaryLine(getString(R.string.net_cash_flow, Money.format(Money.parse(json.opt("net")))), R.color.text_primary)

        // A missing array becomes empty, which still clears the rows left from the previous range.
        renderIncomeRows(json.optJSONArray("income_by_driver") ?: JSONArray())
        renderExpenseRows(json.optJSONArray("expenses_by_supplier") ?: JSONArray())
    }

    /**
     * Builds each summary line in code rather than from a layout, as bold 16sp text in the given
     * color resource.
     */
    private fun addSummaryLine(text: String, colorRes: Int) {
        val tv = TextView(this).apply {
            this.text = text
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(getColor(colorRes))
        }
        summaryBar.addView(tv)
    }

    private fun renderIncomeRows(rows: JSONArray) {
        incomeRows.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            // Passing the parent with attachToRoot false lets the row's layout params resolve
            // against the list without adding it twice.
            val view = inflater.inflate(R.layout.row_entity, incomeRows, false)
            val expected = Money.parse(r.opt("expected"))
            val variance = Money.parse(r.opt("variance"))
            view.findViewById<TextView>(R.id.tvName).text = r.getString("driver_name")
            // A null expected amount, including an unparseable one, shows the no-target text
            // instead of an amount.
            view.findViewById<TextView>(R.id.tvSubtitle).text = expected?.let {
                getString(R.string.expected_amount, Money.format(it))
            } ?: getString(R.string.no_target_set)
            val trailing = view.findViewById<TextView>(R.id.tvTrailing)
            trailing.text = Money.format(Money.parse(r.opt("actual")))
            // Only a strictly negative variance is highlighted; zero or missing variance keeps the
            // layout's default color. Rows are freshly inflated each render, so no color carries
            // over.
            if (variance != null && variance < 0) trailing.setTextColor(getColor(R.color.warning))
            incomeRows.addView(view)
        }
    }

    private fun renderExpenseRows(rows: JSONArray) {
        expenseRows.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            val view = inflater.inflate(R.layout.row_entity, expenseRows, false)
            // Missing charges count as zero, so the subtitle stays blank unless charges are above
            // zero; for example, 35.0 shows the M-Pesa charges line.
            val charges = Money.parse(r.opt("charges")) ?: 0.0
            view.findViewById<TextView>(R.id.tvName).text = r.getString("supplier_name")
            view.findViewById<TextView>(R.id.tvSubtitle).text = if (charges > 0)
                getString(R.string.plus_mpesa_charges, Money.format(charges)) else ""
            view.findViewById<TextView>(R.id.tvTrailing).text = Money.format(Money.parse(r.opt("total")))
            expenseRows.addView(view)
        }
    }
}
