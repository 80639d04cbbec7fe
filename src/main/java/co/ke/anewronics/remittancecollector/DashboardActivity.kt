package co.ke.anewronics.remittancecollector

import android.content.Intent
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
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home screen of a paired device: today's revenue and expenses from `GET /app/dashboard`, and
 * each driver's takings today against the daily target. Tapping a driver opens its history.
 */
class DashboardActivity : AppCompatActivity() {

    private lateinit var prefs: SecurePrefs
    private lateinit var api: ApiClient

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvTodayRevenue: TextView
    private lateinit var tvTodayExpenses: TextView
    private lateinit var driverRows: LinearLayout
    private lateinit var tvNoDrivers: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        prefs = SecurePrefs(this)
        api = ApiClient(prefs)

        ScreenNav.setup(
            this,
            findViewById<MaterialToolbar>(R.id.toolbar),
            findViewById<BottomNavigationView>(R.id.bottomNav),
            NavDestination.DASHBOARD
        )

        swipeRefresh = findViewById(R.id.swipeRefresh)
        tvTodayRevenue = findViewById(R.id.tvTodayRevenue)
        tvTodayExpenses = findViewById(R.id.tvTodayExpenses)
        driverRows = findViewById(R.id.driverRows)
        tvNoDrivers = findViewById(R.id.tvNoDrivers)
        swipeRefresh.setOnRefreshListener { load() }

        load()
    }

    private fun load() {
        swipeRefresh.isRefreshing = true
        lifecycleScope.launch {
            try {
                val json = withContext(Dispatchers.IO) { api.get("/app/dashboard") }
                render(json)
            } catch (e: ApiException) {
                if (e.isAuthError()) Reauth.trigger(this@DashboardActivity, e.message ?: getString(R.string.session_expired))
                else Toast.makeText(this@DashboardActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                Toast.makeText(this@DashboardActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally {
                swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun render(json: JSONObject) {
        tvTodayRevenue.text = getString(R.string.todays_revenue, Money.format(Money.parse(json.opt("today_revenue"))))
        tvTodayExpenses.text = getString(R.string.todays_expenses, Money.format(Money.parse(json.opt("today_expenses"))))

        driverRows.removeAllViews()
        val drivers = json.optJSONArray("drivers") ?: JSONArray()
        tvNoDrivers.visibility = if (drivers.length() == 0) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(this)
        for (i in 0 until drivers.length()) {
            val d = drivers.getJSONObject(i)
            val row = inflater.inflate(R.layout.row_driver_status, driverRows, false)
            val expected = Money.parse(d.opt("expected"))
            val received = Money.parse(d.opt("received")) ?: 0.0

            row.findViewById<TextView>(R.id.tvDriverName).text = d.getString("name")
            // A driver without a daily target shows so, instead of an expected amount of zero.
            row.findViewById<TextView>(R.id.tvAmounts).text = expected?.let {
                getString(R.string.expected_amount, Money.format(it))
            } ?: getString(R.string.no_target_set)
            val tvTrailing = row.findViewById<TextView>(R.id.tvTrailing)
            tvTrailing.text = Money.format(received)
            if (expected != null && received < expected) tvTrailing.setTextColor(getColor(R.color.warning))

            val driverId = d.getInt("id")
            val driverName = d.getString("name")
            row.setOnClickListener {
                startActivity(
                    Intent(this, DriverHistoryActivity::class.java)
                        .putExtra(DriverHistoryActivity.EXTRA_DRIVER_ID, driverId)
                        .putExtra(DriverHistoryActivity.EXTRA_DRIVER_NAME, driverName)
                )
            }
            driverRows.addView(row)
        }
    }
}
