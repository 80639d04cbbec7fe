/*
 * Shows two review lists from one server response, unmatched messages and supplier payments, and
 * lets the user assign each item to a driver or a supplier. load fetches /app/messages off the
 * main thread, and render splits the reply into the driver and supplier choice lists and the two
 * row lists. Each row's Match button opens a picker built from the lists stored by the most recent
 * load. Picking an entry posts the match and then calls load again, so a matched item leaves the
 * list only once the server reply drops it.
 */
package co.ke.anewronics.remittancecollector

import android.app.AlertDialog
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
 * Review unmatched messages and supplier payments, with manual matching
 * to a driver or supplier.
 */
class ReviewQueueActivity : AppCompatActivity() {

    private lateinit var prefs: SecurePrefs
    internal lateinit var api: ApiClient

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var messageRows: LinearLayout
    private lateinit var tvNoMessages: TextView
    private lateinit var paymentRows: LinearLayout
    private lateinit var tvNoPayments: TextView

    /**
     * Replaced wholesale on each render and empty until the first reply arrives, so a picker
     * opened before then shows the "no active" toast instead of a dialog.
     */
    private var drivers: List<NamedEntity> = emptyList()
    private var suppliers: List<NamedEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_queue)

        prefs = SecurePrefs(this)
        api = ApiClient(prefs)

        ScreenNav.setup(
            this,
            findViewById<MaterialToolbar>(R.id.toolbar),
            findViewById<BottomNavigationView>(R.id.bottomNav),
            NavDestination.REVIEW,
        )

        swipeRefresh = findViewById(R.id.swipeRefresh)
        messageRows = findViewById(R.id.messageRows)
        tvNoMessages = findViewById(R.id.tvNoMessages)
        paymentRows = findViewById(R.id.paymentRows)
        tvNoPayments = findViewById(R.id.tvNoPayments)
        // Pull-to-refresh and the initial call share load, so a manual refresh rebuilds both lists
        // from scratch.
        swipeRefresh.setOnRefreshListener { load() }

        load()
    }

    /**
     * Turns the spinner on before the coroutine starts; the finally block clears it on success and
     * on both handled failures.
     */
    private fun load() {
        swipeRefresh.isRefreshing = true
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.get("/app/messages") }
                render(response)
            } catch (e: ApiException) {
                // An auth failure goes to Reauth with the server's message, or the session-expired
                // text when the message is null; any other API error is shown as a toast.
                if (e.isAuthError()) Reauth.trigger(this@ReviewQueueActivity, e.message ?: getString(R.string.session_expired))
                else Toast.makeText(this@ReviewQueueActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                Toast.makeText(this@ReviewQueueActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally {
                swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * Absent keys are tolerated: a missing drivers or suppliers array yields an empty list, and a
     * missing messages or payments array renders as an empty section.
     */
    private fun render(response: JSONObject) {
        drivers = namedEntities(response.optJSONArray("drivers"))
        suppliers = namedEntities(response.optJSONArray("suppliers"))
        renderMessages(response.optJSONArray("messages") ?: JSONArray())
        renderPayments(response.optJSONArray("supplier_payments") ?: JSONArray())
    }

    private fun namedEntities(array: JSONArray?): List<NamedEntity> {
        if (array == null) return emptyList()
        // Keeps array order, which the pickers rely on because dialog positions index straight
        // back into this list. Each element must carry both "id" and "name".
        return (0 until array.length()).map {
            val o = array.getJSONObject(it)
            NamedEntity(o.getInt("id"), o.getString("name"))
        }
    }

    private fun renderMessages(messages: JSONArray) {
        // Clearing first stops repeated loads from stacking duplicate rows.
        messageRows.removeAllViews()
        tvNoMessages.visibility = if (messages.length() == 0) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(this)
        for (i in 0 until messages.length()) {
            val msg = messages.getJSONObject(i)
            // Inflated with attachToRoot false so the row is added once, explicitly, by addView
            // below.
            val row = inflater.inflate(R.layout.row_review_item, messageRows, false)
            // Read into a local so each button's click lambda captures its own row's id, not the
            // loop index.
            val messageId = msg.getInt("id")
            row.findViewById<TextView>(R.id.tvAmount).text =
                Money.format(Money.parse(msg.opt("amount")))
            row.findViewById<TextView>(R.id.tvDate).text =
                IsoDates.formatShort(msg.getString("received_at"))
            row.findViewById<TextView>(R.id.tvRawText).text = msg.optString("raw_text")
            row.findViewById<MaterialButton>(R.id.btnMatch).setOnClickListener {
                showDriverPicker(messageId)
            }
            messageRows.addView(row)
        }
    }

    /**
     * Mirrors renderMessages but reads "paid_at" for the date and routes the button to the
     * supplier picker.
     */
    private fun renderPayments(payments: JSONArray) {
        paymentRows.removeAllViews()
        tvNoPayments.visibility = if (payments.length() == 0) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(this)
        for (i in 0 until payments.length()) {
            val p = payments.getJSONObject(i)
            val row = inflater.inflate(R.layout.row_review_item, paymentRows, false)
            val paymentId = p.getInt("id")
            row.findViewById<TextView>(R.id.tvAmount).text =
                Money.format(Money.parse(p.opt("amount")))
            row.findViewById<TextView>(R.id.tvDate).text =
                IsoDates.formatShort(p.getString("paid_at"))
            row.findViewById<TextView>(R.id.tvRawText).text = p.optString("raw_text")
            row.findViewById<MaterialButton>(R.id.btnMatch).setOnClickListener {
                showSupplierPicker(paymentId)
            }
            paymentRows.addView(row)
        }
    }

    private fun showDriverPicker(messageId: Int) {
        if (drivers.isEmpty()) {
            Toast.makeText(this, R.string.no_active_drivers, Toast.LENGTH_LONG).show()
            return
        }
        // The item labels are built from drivers in the same order, so a tap at position which
        // maps to drivers[which]. For example, with drivers [id 7, id 9], tapping the second name
        // gives which = 1 and matches the message to driver 9.
        AlertDialog.Builder(this)
            .setTitle(R.string.choose_driver_title)
            .setItems(drivers.map { it.name }.toTypedArray()) { _, which ->
                matchMessage(messageId, drivers[which].id)
            }
            .show()
    }

    /**
     * Same index mapping as the driver picker, applied to suppliers and matchPayment.
     */
    private fun showSupplierPicker(paymentId: Int) {
        if (suppliers.isEmpty()) {
            Toast.makeText(this, R.string.no_active_suppliers, Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.choose_supplier_title)
            .setItems(suppliers.map { it.name }.toTypedArray()) { _, which ->
                matchPayment(paymentId, suppliers[which].id)
            }
            .show()
    }

    /**
     * The driver id travels as a string form field. For message 42 and driver 9, this posts
     * driver_id "9" to /app/messages/42/match.
     */
    private fun matchMessage(messageId: Int, driverId: Int) {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.post("/app/messages/$messageId/match", mapOf("driver_id" to driverId.toString()))
                }
                // Reload runs only after the post succeeds. A failed match leaves the list
                // untouched and shows no spinner, since the spinner is set only inside load.
                load()
            } catch (e: ApiException) {
                if (e.isAuthError()) Reauth.trigger(this@ReviewQueueActivity, e.message ?: getString(R.string.session_expired))
                else Toast.makeText(this@ReviewQueueActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                Toast.makeText(this@ReviewQueueActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Same flow as matchMessage against /app/supplier-payments/{id}/match with a supplier_id
     * field; success triggers a full reload of both lists.
     */
    private fun matchPayment(paymentId: Int, supplierId: Int) {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.post("/app/supplier-payments/$paymentId/match", mapOf("supplier_id" to supplierId.toString()))
                }
                load()
            } catch (e: ApiException) {
                if (e.isAuthError()) Reauth.trigger(this@ReviewQueueActivity, e.message ?: getString(R.string.session_expired))
                else Toast.makeText(this@ReviewQueueActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                Toast.makeText(this@ReviewQueueActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            }
        }
    }
}
