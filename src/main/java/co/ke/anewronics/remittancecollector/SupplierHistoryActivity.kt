/*
 * Shows one supplier's paid payments, fetched page by page from the API as JSON and drawn as a
 * summary bar above a list of payment rows. onCreate reads the supplier id from the intent, builds
 * SecurePrefs and ApiClient, wires the toolbar, pull-to-refresh and Load more, then loads page 1.
 * load fetches on the IO dispatcher and hands the body to render on the main thread. render either
 * rebuilds the list or appends to it, and stores the paging state that the next Load more tap
 * reads.
 */
package co.ke.anewronics.remittancecollector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Paid-payments timeline for a single supplier, paginated with "Load more".
 */
class SupplierHistoryActivity : AppCompatActivity() {

    private lateinit var prefs: SecurePrefs
    lateinit var api: ApiClient
    /**
     * -1 means no id was passed; onCreate then finishes the activity before any view or API setup.
     */
    var supplierId = -1

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var summaryBar: LinearLayout
    private lateinit var listRows: LinearLayout
    private lateinit var tvEmpty: TextView
    private lateinit var btnLoadMore: MaterialButton

    /**
     * currentPage and lastPage come from the server and are overwritten by every render; Load more
     * asks for currentPage + 1 and is shown only while currentPage < lastPage.
     */
    private var currentPage = 1
    private var lastPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        supplierId = intent.getIntExtra(EXTRA_SUPPLIER_ID, -1)
        if (supplierId == -1) {
            finish()
            return
        }

        prefs = SecurePrefs(this)
        api = ApiClient(prefs)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra(EXTRA_SUPPLIER_NAME).orEmpty()
        toolbar.setNavigationOnClickListener { finish() }

        toolbar.inflateMenu(R.menu.export_menu)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_export_csv) {
                // The export uses the same supplier id as the list, so it covers the same
                // supplier's history.
                CsvExporter.export(this, api, "/app/suppliers/$supplierId/history/export")
                true
            } else {
                false
            }
        }

        swipeRefresh = findViewById(R.id.swipeRefresh)
        summaryBar = findViewById(R.id.summaryBar)
        listRows = findViewById(R.id.listRows)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnLoadMore = findViewById(R.id.btnLoadMore)

        // A refresh reloads page 1 without append, so render clears the rows and rebuilds the
        // summary.
        swipeRefresh.setOnRefreshListener { load(page = 1) }
        // After page 2 of 5 has rendered, a tap requests page 3 with append true and keeps the
        // rows already shown.
        btnLoadMore.setOnClickListener { load(page = currentPage + 1, append = true) }

        load(page = 1)
    }

    private fun load(page: Int, append: Boolean = false) {
        swipeRefresh.isRefreshing = true
        // The button stays disabled until the request ends, so a second tap cannot ask for the
        // same next page twice.
        btnLoadMore.isEnabled = false

        lifecycleScope.launch {
            try {
                val body = withContext(Dispatchers.IO) {
                    api.get("/app/suppliers/$supplierId/history?page=$page")
                }
                // render touches views, so it runs here on lifecycleScope's main dispatcher rather
                // than inside withContext.
                render(body, append)
            } catch (e: ApiException) {
                // Auth errors hand off to Reauth, with a fallback message when the exception has
                // none.
                if (e.isAuthError()) Reauth.trigger(this@SupplierHistoryActivity, e.message ?: getString(R.string.session_expired))
                else Toast.makeText(this@SupplierHistoryActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                Toast.makeText(this@SupplierHistoryActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally {
                // finally restores both controls after success or failure; a failed request leaves
                // currentPage unchanged, so the next tap retries the same page.
                swipeRefresh.isRefreshing = false
                btnLoadMore.isEnabled = true
            }
        }
    }

    private fun render(body: JSONObject, append: Boolean) {
        if (!append) {
            listRows.removeAllViews()
            summaryBar.removeAllViews()
            summaryBar.visibility = View.VISIBLE

            val totalPaid = Money.parse(body.opt("total_paid"))
            // Only the charges total falls back to 0.0, which gives the > 0 check below a number;
            // totalPaid goes to Money.format as parsed.
            val totalCharges = Money.parse(body.opt("total_charges")) ?: 0.0

            summaryBar.addView(TextView(this).apply {
                text = getString(R.string.total_paid, Money.format(totalPaid))
                textSize = 16f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })

            // M-Pesa charges are shown only when there are any.
            if (totalCharges > 0) {
                summaryBar.addView(TextView(this).apply {
                    text = getString(R.string.plus_mpesa_charges, Money.format(totalCharges))
                    setTextColor(getColor(R.color.muted))
                })
            }
        }

        val payments = body.optJSONArray("payments") ?: JSONArray()
        // When the paging fields are missing, both default to 1, which hides Load more.
        currentPage = body.optInt("current_page", 1)
        lastPage = body.optInt("last_page", 1)

        // The empty message shows only when a fresh first page has no payments; an empty appended
        // page keeps the rows already listed.
        tvEmpty.visibility = if (!append && payments.length() == 0) View.VISIBLE else View.GONE
        btnLoadMore.visibility = if (currentPage < lastPage) View.VISIBLE else View.GONE

        val inflater = LayoutInflater.from(this)
        for (i in 0 until payments.length()) {
            val p = payments.getJSONObject(i)
            val row = inflater.inflate(R.layout.row_payment, listRows, false)

            val charge = Money.parse(p.opt("charge"))
            val receipt = p.optString("receipt_code").ifBlank { getString(R.string.unlabeled_payment) }

            // A charge of 30 shows the receipt with the formatted charge, while a null or zero
            // charge shows the receipt alone.
            row.findViewById<TextView>(R.id.tvName).text = if (charge != null && charge > 0) {
                getString(R.string.receipt_with_charge, receipt, Money.format(charge))
            } else {
                receipt
            }
            // paid_at is read with getString, so it must be present, unlike the opt reads around
            // it.
            row.findViewById<TextView>(R.id.tvDate).text = IsoDates.formatShort(p.getString("paid_at"))
            row.findViewById<TextView>(R.id.tvAmount).text = Money.format(Money.parse(p.opt("amount")))

            listRows.addView(row)
        }
    }

    companion object {
        /**
         * Callers put these keys in the launching intent; the id is required and the name only
         * sets the toolbar title.
         */
        const val EXTRA_SUPPLIER_ID = "extra_supplier_id"
        const val EXTRA_SUPPLIER_NAME = "extra_supplier_name"
    }
}
