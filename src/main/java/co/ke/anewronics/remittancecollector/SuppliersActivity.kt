/*
 * Loads suppliers page by page and shows each one as a tappable row. onCreate builds the API
 * client and connects pull-to-refresh and the load-more button to load. load fetches one page off
 * the main thread, then hands the JSON to render on the main thread. render rebuilds or extends
 * the rows and stores the page numbers that the next load-more request reads.
 */
package co.ke.anewronics.remittancecollector

import android.content.Intent
import android.graphics.Typeface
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
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Suppliers tab: a paginated supplier list from `GET /app/suppliers?page=N` with a load-more
 * button. Each row shows the supplier's category, payment count and total paid; tapping a row
 * opens that supplier's own payment history.
 */
class SuppliersActivity : AppCompatActivity() {

    private lateinit var prefs: SecurePrefs
    /**
     * Created in onCreate from the secure prefs, so it exists before the first load call runs.
     */
    lateinit var api: ApiClient
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var listRows: LinearLayout
    private lateinit var tvEmpty: TextView
    private lateinit var btnLoadMore: MaterialButton

    /**
     * Both values come from the last server response; load-more always asks for currentPage + 1.
     */
    private var currentPage = 1
    private var lastPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        prefs = SecurePrefs(this)
        api = ApiClient(prefs)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.suppliers_button)
        toolbar.navigationIcon = null
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        bottomNav.visibility = View.VISIBLE
        ScreenNav.setup(this, toolbar, bottomNav, NavDestination.SUPPLIERS)

        swipeRefresh = findViewById(R.id.swipeRefresh)
        listRows = findViewById(R.id.listRows)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnLoadMore = findViewById(R.id.btnLoadMore)

        // A refresh always goes back to page 1 with append false, so the whole list is replaced.
        swipeRefresh.setOnRefreshListener { load(page = 1) }
        // For example, after page 2 has rendered, currentPage is 2, so this requests page 3 and
        // adds its rows below the existing ones.
        btnLoadMore.setOnClickListener { load(page = currentPage + 1, append = true) }

        load(page = 1)
    }

    private fun load(page: Int, append: Boolean = false) {
        swipeRefresh.isRefreshing = true
        // Disabled while a request is running, so repeated taps cannot ask for the same next page
        // more than once.
        btnLoadMore.isEnabled = false
        lifecycleScope.launch {
            try {
                // The network call runs on the IO dispatcher, and render resumes on the main
                // thread because it changes views.
                val json = withContext(Dispatchers.IO) { api.get("/app/suppliers?page=$page") }
                render(json, append)
            } catch (e: ApiException) {
                // Auth failures start re-authentication, using the server message or a generic
                // session-expired text. Other API errors only show a toast and keep the current
                // rows.
                if (e.isAuthError()) Reauth.trigger(this@SuppliersActivity, e.message ?: getString(R.string.session_expired))
                else Toast.makeText(this@SuppliersActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                Toast.makeText(this@SuppliersActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally {
                // Runs on every outcome, so the spinner stops and the button works again even
                // after an error.
                swipeRefresh.isRefreshing = false
                btnLoadMore.isEnabled = true
            }
        }
    }

    private fun render(json: JSONObject, append: Boolean) {
        // Only a refresh clears the rows; an appended page adds to them.
        if (!append) listRows.removeAllViews()
        // A missing suppliers array is treated as an empty page.
        val items = json.optJSONArray("suppliers") ?: JSONArray()
        // Missing pagination fields default to 1, and 1 < 1 is false, so the load-more button
        // stays hidden.
        currentPage = json.optInt("current_page", 1)
        lastPage = json.optInt("last_page", 1)

        // The empty message shows only when page 1 has no rows. An empty appended page leaves the
        // earlier rows visible.
        tvEmpty.visibility = if (items.length() == 0 && !append) View.VISIBLE else View.GONE
        btnLoadMore.visibility = if (currentPage < lastPage) View.VISIBLE else View.GONE

        val inflater = LayoutInflater.from(this)
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            val row = inflater.inflate(R.layout.row_entity, listRows, false)

            val status = o.optString("status")
            // A blank category becomes null, so the subtitle falls back to the uncategorized
            // label.
            val category = o.optString("category").takeIf { it.isNotBlank() }
            val total = Money.parse(o.opt("total_paid"))

            row.findViewById<TextView>(R.id.tvName).text = o.getString("name")
            // The parts are joined with " · ", in the form category, then payment count, then an
            // inactive label added only when status is exactly "inactive".
            row.findViewById<TextView>(R.id.tvSubtitle).text = buildString {
                append(category ?: getString(R.string.uncategorized))
                append(" · ").append(getString(R.string.payments_count, o.optInt("payments_count")))
                if (status == "inactive") append(" · ").append(getString(R.string.inactive_label))
            }

            val tvTrailing = row.findViewById<TextView>(R.id.tvTrailing)
            tvTrailing.text = Money.format(total)
            tvTrailing.setTypeface(tvTrailing.typeface, Typeface.BOLD)
            tvTrailing.setTextColor(getColor(R.color.danger))
            tvTrailing.textSize = 15f

            // The id and name are captured for each row, so a tap opens the history of that row's
            // supplier.
            val supplierId = o.getInt("id")
            val supplierName = o.getString("name")
            row.setOnClickListener {
                startActivity(
                    Intent(this, SupplierHistoryActivity::class.java)
                        .putExtra(SupplierHistoryActivity.EXTRA_SUPPLIER_ID, supplierId)
                        .putExtra(SupplierHistoryActivity.EXTRA_SUPPLIER_NAME, supplierName)
                )
            }

            listRows.addView(row)
        }
    }
}
