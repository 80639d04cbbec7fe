/*
 * Shows one driver's payment history: it reads the driver id from the intent, fetches history
 * pages from the API and renders a summary area above a list of payment rows. The date filter
 * buttons set startDate and endDate, which both load and exportUrl turn into start_date and
 * end_date query parameters. Any filter change, clear or pull-to-refresh reloads page 1 and
 * rebuilds both the summary and the list, while Load more fetches currentPage + 1 and only appends
 * rows. currentPage and lastPage are overwritten from each rendered response and decide whether
 * Load more is shown.
 */
package co.ke.anewronics.remittancecollector

import android.app.DatePickerDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.io.IOException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DriverHistoryActivity : AppCompatActivity() {

    /**
     * Intent extras used by onCreate; the id is required and the name only fills the toolbar
     * title.
     */
    companion object {
        const val EXTRA_DRIVER_ID = "extra_driver_id"
        const val EXTRA_DRIVER_NAME = "extra_driver_name"
    }

    private lateinit var prefs: SecurePrefs
    private lateinit var api: ApiClient

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var summaryBar: LinearLayout
    private lateinit var listRows: LinearLayout
    private lateinit var tvEmpty: TextView
    private lateinit var filterBar: LinearLayout
    private lateinit var btnStartDate: MaterialButton
    private lateinit var btnEndDate: MaterialButton
    private lateinit var btnClearFilter: MaterialButton
    private lateinit var btnLoadMore: MaterialButton

    /**
     * -1 marks that no id was passed; onCreate finishes the screen in that case.
     */
    private var driverId = -1
    private var currentPage = 1
    private var lastPage = 1
    /**
     * A null bound leaves that side of the range open. LocalDate's toString is ISO yyyy-MM-dd,
     * which is what the query strings embed.
     */
    private var startDate: LocalDate? = null
    private var endDate: LocalDate? = null

    /**
     * Shared by the filter buttons, the projected payback date, the chart labels and the footnote.
     */
    private val buttonFormat = DateTimeFormatter.ofPattern("d MMM yyyy")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        driverId = intent.getIntExtra(EXTRA_DRIVER_ID, -1)
        // The return is needed because finish() does not stop onCreate, and the rest would
        // otherwise bind views and start a load.
        if (driverId == -1) { finish(); return }

        prefs = SecurePrefs(this)
        api = ApiClient(prefs)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra(EXTRA_DRIVER_NAME) ?: ""
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.export_menu)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_export_csv) {
                // The export path is rebuilt from the current filters on each tap, so the CSV
                // covers the same range as the screen.
                CsvExporter.export(this, api, exportUrl()); true
            } else false
        }

        swipeRefresh = findViewById(R.id.swipeRefresh)
        filterBar = findViewById(R.id.filterBar)
        btnStartDate = findViewById(R.id.btnStartDate)
        btnEndDate = findViewById(R.id.btnEndDate)
        btnClearFilter = findViewById(R.id.btnClearFilter)
        summaryBar = findViewById(R.id.summaryBar)
        listRows = findViewById(R.id.listRows)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnLoadMore = findViewById(R.id.btnLoadMore)

        filterBar.visibility = View.VISIBLE

        btnStartDate.setOnClickListener {
            // The picker opens on the current bound, or today if unset. A new bound changes the
            // range, so paging restarts at page 1.
            pickDate(startDate ?: LocalDate.now()) { picked ->
                startDate = picked
                updateFilterUi()
                load(1)
            }
        }
        btnEndDate.setOnClickListener {
            pickDate(endDate ?: LocalDate.now()) { picked ->
                endDate = picked
                updateFilterUi()
                load(1)
            }
        }
        btnClearFilter.setOnClickListener {
            startDate = null
            endDate = null
            updateFilterUi()
            load(1)
        }

        swipeRefresh.setOnRefreshListener { load(1) }
        // load disables this button until the request ends, so repeated taps cannot request the
        // same next page twice.
        btnLoadMore.setOnClickListener { load(currentPage + 1, append = true) }

        updateFilterUi()
        load(1)
    }

    /**
     * DatePickerDialog months are zero-based, so monthValue 3 is passed in as 2 and a picked month
     * of 2 comes back as 3.
     */
    private fun pickDate(initial: LocalDate, onPicked: (LocalDate) -> Unit) {
        DatePickerDialog(
            this,
            { _, year, month, day -> onPicked(LocalDate.of(year, month + 1, day)) },
            initial.year, initial.monthValue - 1, initial.dayOfMonth
        ).show()
    }

    private fun updateFilterUi() {
        btnStartDate.text = startDate?.let { getString(R.string.from_date, it.format(buttonFormat)) }
            ?: getString(R.string.from_date_any)
        btnEndDate.text = endDate?.let { getString(R.string.to_date, it.format(buttonFormat)) }
            ?: getString(R.string.to_date_any)
        // The clear button appears only while at least one bound is set.
        btnClearFilter.visibility = if (startDate != null || endDate != null) View.VISIBLE else View.GONE
    }

    /**
     * Builds the export path from the same filters load uses. For example, with only endDate set
     * it adds a single ?end_date=... part, and with neither set it adds no query string.
     */
    private fun exportUrl(): String {
        val params = mutableListOf<String>()
        startDate?.let { params.add("start_date=$it") }
        endDate?.let { params.add("end_date=$it") }
        val qs = if (params.isNotEmpty()) "?${params.joinToString("&")}" else ""
        return "/app/drivers/$driverId/history/export$qs"
    }

    /**
     * Runs the request on the IO dispatcher and then renders on the main thread through
     * lifecycleScope. Only ApiException and IOException are caught here: auth errors go to Reauth,
     * with a fallback message when the exception has none, and other failures show a toast.
     */
    private fun load(page: Int, append: Boolean = false) {
        swipeRefresh.isRefreshing = true
        btnLoadMore.isEnabled = false
        // The range is captured before the request so the check after the await can see whether
        // either date changed. Pair equality compares both dates by value.
        val range = startDate to endDate
        lifecycleScope.launch {
            try {
                val path = buildString {
                    // page always comes first, and each date parameter is added only when its
                    // bound is set.
                    append("/app/drivers/$driverId/history?page=$page")
                    startDate?.let { append("&start_date=$it") }
                    endDate?.let { append("&end_date=$it") }
                }
                val json = withContext(Dispatchers.IO) { api.get(path) }
                // A reply for a range that has since been changed is dropped.
                if (range == startDate to endDate) render(json, append)
            } catch (e: ApiException) {
                if (e.isAuthError()) {
                    Reauth.trigger(this@DriverHistoryActivity, e.message ?: getString(R.string.session_expired))
                } else {
                    Toast.makeText(this@DriverHistoryActivity, e.message, Toast.LENGTH_LONG).show()
                }
            } catch (e: IOException) {
                Toast.makeText(this@DriverHistoryActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally {
                // This runs after success, failure and a dropped reply alike, so the spinner and
                // the button are always restored.
                swipeRefresh.isRefreshing = false
                btnLoadMore.isEnabled = true
            }
        }
    }

    /**
     * When append is false, the summary and list are rebuilt in this order: payback card (only
     * without filters), headline, difference (only with filters), then consistency. When append is
     * true, only payment rows are added to the existing list.
     */
    private fun render(json: JSONObject, append: Boolean) {
        if (!append) {
            listRows.removeAllViews()
            summaryBar.removeAllViews()
            summaryBar.visibility = View.VISIBLE

            // A null from Money.parse counts as 0.0, so missing totals still give a headline.
            val expected = Money.parse(json.opt("expected_total")) ?: 0.0
            val actual = Money.parse(json.opt("range_total")) ?: 0.0
            val isFiltered = startDate != null || endDate != null

            if (!isFiltered) {
                buildPaybackCard(
                    json.optJSONObject("payback"),
                    json.optJSONArray("payback_trend")
                )?.let { summaryBar.addView(it) }
            }

            val headline = TextView(this).apply {
                text = if (isFiltered) {
                    getString(
                        R.string.payments_expected_actual,
                        json.optInt("payments_count", 0),
                        Money.format(expected),
                        Money.format(actual)
                    )
                } else {
                    getString(
                        R.string.expected_vs_actual,
                        Money.format(expected),
                        Money.format(actual)
                    )
                }
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
                // The headline is green only when actual is at least expected. For example,
                // expected 1000 and actual 950 turns it the danger colour.
                setTextColor(
                    ContextCompat.getColor(
                        this@DriverHistoryActivity,
                        if (actual >= expected) R.color.brand_green else R.color.danger
                    )
                )
            }
            summaryBar.addView(headline)

            if (isFiltered) {
                val difference = actual - expected
                val differenceText = TextView(this).apply {
                    // "+" is added only when the difference is zero or more, so a difference of
                    // exactly 0 shows "+". A negative value gets no sign here and shows whatever
                    // Money.format produces.
                    val sign = if (difference >= 0) "+" else ""
                    text = getString(R.string.difference_format, sign + Money.format(difference))
                    textSize = 13f
                    setTextColor(
                        ContextCompat.getColor(
                            this@DriverHistoryActivity,
                            if (difference >= 0) R.color.brand_green else R.color.danger
                        )
                    )
                }
                summaryBar.addView(differenceText)
            }

            summaryBar.addView(buildConsistencyRow(json.optJSONObject("consistency")))
        }

        val payments = json.optJSONArray("payments") ?: JSONArray()
        // Missing paging fields default to 1, which hides Load more.
        currentPage = json.optInt("current_page", 1)
        lastPage = json.optInt("last_page", 1)

        // The empty message is shown only for a fresh first page with no payments. An empty
        // appended page leaves it hidden.
        tvEmpty.visibility = if (!append && payments.length() == 0) View.VISIBLE else View.GONE
        btnLoadMore.visibility = if (currentPage < lastPage) View.VISIBLE else View.GONE

        val inflater = LayoutInflater.from(this)
        for (i in 0 until payments.length()) {
            val p = payments.getJSONObject(i)
            val row = inflater.inflate(R.layout.row_payment, listRows, false)

            row.findViewById<TextView>(R.id.tvName).text =
                p.optString("receipt_code").ifBlank { getString(R.string.manual_entry) }
            row.findViewById<TextView>(R.id.tvDate).text =
                IsoDates.formatShort(p.getString("received_at"))
            row.findViewById<TextView>(R.id.tvAmount).text =
                Money.format(Money.parse(p.opt("amount")))

            listRows.addView(row)
        }
    }

    /**
     * A missing consistency object or a null percent gives the muted "not enough data" text.
     * Otherwise 80 and above is green, 50–79 is the warning colour and below 50 is danger. For
     * example, 65 shows in the warning colour.
     */
    private fun buildConsistencyRow(consistency: JSONObject?): TextView {
        return TextView(this).apply {
            textSize = 13f
            val percent = consistency?.takeIf { !it.isNull("percent") }?.optInt("percent")
            if (consistency == null || percent == null) {
                text = getString(R.string.consistency_not_enough_data)
                setTextColor(ContextCompat.getColor(this@DriverHistoryActivity, R.color.muted))
            } else {
                val colorRes = when {
                    percent >= 80 -> R.color.brand_green
                    percent >= 50 -> R.color.warning
                    else -> R.color.danger
                }
                text = getString(
                    R.string.consistency_format,
                    percent,
                    consistency.optInt("met"),
                    consistency.optInt("applicable")
                )
                setTextColor(ContextCompat.getColor(this@DriverHistoryActivity, colorRes))
            }
        }
    }

    /**
     * Returns null when the response has no payback object, and render then adds no card. The
     * header tap toggles the details, with the chevron at 270 degrees when expanded and 90 when
     * collapsed.
     */
    private fun buildPaybackCard(payback: JSONObject?, trend: JSONArray?): View? {
        if (payback == null) return null
        val context = this
        val card = LayoutInflater.from(context).inflate(R.layout.card_payback, summaryBar, false)

        val details = card.findViewById<View>(R.id.paybackDetails)
        val chevron = card.findViewById<ImageView>(R.id.ivPaybackChevron)
        card.findViewById<View>(R.id.paybackHeader).setOnClickListener {
            val expanding = details.visibility != View.VISIBLE
            details.visibility = if (expanding) View.VISIBLE else View.GONE
            chevron.rotation = if (expanding) 270f else 90f
        }

        val percentRaw = payback.optDouble("percent_recovered", 0.0)
        val purchasePrice = Money.parse(payback.opt("purchase_price")) ?: 0.0
        val totalReceived = Money.parse(payback.opt("total_received")) ?: 0.0
        val remaining = Money.parse(payback.opt("remaining")) ?: 0.0
        val paidBack = payback.optBoolean("is_paid_back", false)

        // A whole-number percent drops its decimals, and any other value keeps one. For example,
        // 75.0 shows "75" and 72.36 shows "72.4".
        val percentText = if (percentRaw == percentRaw.toLong().toDouble())
            percentRaw.toLong().toString() else String.format("%.1f", percentRaw)

        card.findViewById<TextView>(R.id.tvPaybackPercent).apply {
            text = getString(R.string.payback_percent_format, percentText)
            setTextColor(
                ContextCompat.getColor(
                    context,
                    if (paidBack) R.color.brand_green else R.color.on_surface_light
                )
            )
        }
        card.findViewById<TextView>(R.id.tvPaybackBadge).visibility =
            if (paidBack) View.VISIBLE else View.GONE

        card.findViewById<TextView>(R.id.tvPurchasePrice).text = Money.format(purchasePrice)
        card.findViewById<TextView>(R.id.tvRecovered).text = Money.format(totalReceived)
        card.findViewById<TextView>(R.id.tvRemaining).text =
            if (paidBack) "—" else Money.format(remaining)

        val projectedLabel = card.findViewById<TextView>(R.id.tvProjectedLabel)
        val projectedValue = card.findViewById<TextView>(R.id.tvProjected)
        val projectedDate = if (payback.isNull("projected_payback_date")) null
            else payback.optString("projected_payback_date")
        // A paid-back amount shows the days elapsed. Otherwise the projected date is shown when
        // present, and "not enough data" when it is null.
        when {
            paidBack -> {
                projectedLabel.text = getString(R.string.days_to_pay_back)
                projectedValue.text = getString(R.string.days_format, payback.optInt("days_elapsed"))
            }
            projectedDate != null -> {
                projectedLabel.text = getString(R.string.projected_payback)
                projectedValue.text = LocalDate.parse(projectedDate).format(buttonFormat)
            }
            else -> {
                projectedLabel.text = getString(R.string.projected_payback)
                projectedValue.text = getString(R.string.not_enough_data)
            }
        }

        // Progress bar: filled portion + background remainder via weights.
        val fillView = card.findViewById<View>(R.id.viewPaybackFill)
        val track = fillView.parent as ViewGroup
        val fillParams = fillView.layoutParams as LinearLayout.LayoutParams
        // Fill and background split the track by weight. At 30 percent, the fill gets weight 30
        // and the added background gets 70. At 100 or more, no background is added, so the fill
        // takes the whole track.
        fillParams.weight = percentRaw.coerceIn(0.0, 100.0).toFloat()
        if (percentRaw < 100.0) {
            val backgroundView = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                    (100.0 - percentRaw).toFloat())
            }
            track.addView(backgroundView)
        }

        // trend!! is only reached when trend is non-null, since a null trend gives an empty range.
        // take(6) trims the formatted date to its leading day and month part and drops the year.
        val points = (0 until (trend?.length() ?: 0)).map { index ->
            val entry = trend!!.getJSONObject(index)
            PaybackPoint(
                label = LocalDate.parse(entry.getString("date")).format(buttonFormat).take(6),
                cumulative = Money.parse(entry.opt("cumulative")) ?: 0.0
            )
        }
        // The points go to the chart together with the purchase price.
        card.findViewById<PaybackChartView>(R.id.paybackChart).setData(points, purchasePrice)

        val countingSince = payback.optString("counting_since")
        val isPurchaseDate = !payback.isNull("purchase_date")
        // counting_since is parsed as an ISO date. The footnote wording depends on whether
        // purchase_date is null.
        val prettyDate = LocalDate.parse(countingSince).format(buttonFormat)
        card.findViewById<TextView>(R.id.tvPaybackFootnote).text = if (isPurchaseDate) {
            getString(R.string.counting_since_purchase_date, prettyDate)
        } else {
            getString(R.string.counting_since_first_payment, prettyDate)
        }

        return card
    }
}
