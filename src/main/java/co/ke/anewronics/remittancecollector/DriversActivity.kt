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
 * Drivers tab: a paginated driver list from `GET /app/drivers?page=N` with a load-more button.
 * Each row shows the daily target and total paid; tapping a row opens that driver's history.
 */
class DriversActivity : AppCompatActivity() {

    private lateinit var prefs: SecurePrefs
    private lateinit var api: ApiClient
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var listRows: LinearLayout
    private lateinit var tvEmpty: TextView
    private lateinit var btnLoadMore: MaterialButton

    private var currentPage = 1
    private var lastPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        prefs = SecurePrefs(this)
        api = ApiClient(prefs)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.drivers_button)
        toolbar.navigationIcon = null
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        bottomNav.visibility = View.VISIBLE
        ScreenNav.setup(this, toolbar, bottomNav, NavDestination.DRIVERS)

        swipeRefresh = findViewById(R.id.swipeRefresh)
        listRows = findViewById(R.id.listRows)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnLoadMore = findViewById(R.id.btnLoadMore)

        swipeRefresh.setOnRefreshListener { load(page = 1) }
        btnLoadMore.setOnClickListener { load(page = currentPage + 1, append = true) }

        load(page = 1)
    }

    private fun load(page: Int, append: Boolean = false) {
        swipeRefresh.isRefreshing = true
        btnLoadMore.isEnabled = false
        lifecycleScope.launch {
            try {
                val json = withContext(Dispatchers.IO) { api.get("/app/drivers?page=$page") }
                render(json, append)
            } catch (e: ApiException) {
                if (e.isAuthError()) Reauth.trigger(this@DriversActivity, e.message ?: getString(R.string.session_expired))
                else Toast.makeText(this@DriversActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                Toast.makeText(this@DriversActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally {
                swipeRefresh.isRefreshing = false
                btnLoadMore.isEnabled = true
            }
        }
    }

    private fun render(json: JSONObject, append: Boolean) {
        if (!append) listRows.removeAllViews()
        val items = json.optJSONArray("drivers") ?: JSONArray()
        currentPage = json.optInt("current_page", 1)
        lastPage = json.optInt("last_page", 1)

        tvEmpty.visibility = if (items.length() == 0 && !append) View.VISIBLE else View.GONE
        btnLoadMore.visibility = if (currentPage < lastPage) View.VISIBLE else View.GONE

        val inflater = LayoutInflater.from(this)
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            val row = inflater.inflate(R.layout.row_entity, listRows, false)
            val target = Money.parse(o.opt("daily_target"))

            row.findViewById<TextView>(R.id.tvName).text = o.getString("name")
            row.findViewById<TextView>(R.id.tvSubtitle).text = buildString {
                append(target?.let { getString(R.string.expected_amount, Money.format(it)) }
                    ?: getString(R.string.no_target_set))
                if (o.optString("status") == "inactive") append(" · ").append(getString(R.string.inactive_label))
            }

            val tvTrailing = row.findViewById<TextView>(R.id.tvTrailing)
            tvTrailing.text = Money.format(Money.parse(o.opt("total_paid")))
            tvTrailing.setTypeface(tvTrailing.typeface, Typeface.BOLD)
            tvTrailing.setTextColor(getColor(R.color.brand_green))
            tvTrailing.textSize = 15f

            val driverId = o.getInt("id")
            val driverName = o.getString("name")
            row.setOnClickListener {
                startActivity(
                    Intent(this, DriverHistoryActivity::class.java)
                        .putExtra(DriverHistoryActivity.EXTRA_DRIVER_ID, driverId)
                        .putExtra(DriverHistoryActivity.EXTRA_DRIVER_NAME, driverName)
                )
            }

            listRows.addView(row)
        }
    }
}
