package co.ke.anewronics.remittancecollector

import android.content.Intent
import android.os.Bundle
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pairing status and the time of the last forwarded SMS, with actions to send the SMS inbox
 * to the server (Sync history), change the pairing or log out. Both actions return to [MainActivity] and drop the screens behind this one.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var prefs: SecurePrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = SecurePrefs(this)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<View>(R.id.btnSyncHistory).setOnClickListener { syncHistory() }
        findViewById<TextView>(R.id.btnChangePairing).setOnClickListener {
            prefs.clearPairing()
            backToMain(forceReauth = false)
        }
        findViewById<TextView>(R.id.btnLogOut).setOnClickListener {
            SessionApi().logout()
            backToMain(forceReauth = true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so an SMS forwarded while this screen was away shows.
        findViewById<TextView>(R.id.tvPairingStatus).text =
            getString(R.string.pairing_status_paired, prefs.baseUrl.orEmpty())
        val last = prefs.lastLiveForwardAtMillis
        findViewById<TextView>(R.id.tvLastLiveForward).text = if (last == -1L) {
            getString(R.string.last_live_forward_none)
        } else {
            getString(
                R.string.last_live_forward_format,
                Instant.ofEpochMilli(last).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm"))
            )
        }
    }

    /** Sends every SMS in the inbox to the bulk webhook in one request. */
    private fun syncHistory() {
        val url = prefs.bulkUrl ?: return
        val button = findViewById<View>(R.id.btnSyncHistory)
        val progress = findViewById<View>(R.id.progressSync)
        button.isEnabled = false
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            findViewById<TextView>(R.id.tvSyncStatus).text = try {
                val messages = withContext(Dispatchers.IO) { readInbox() }
                if (messages.isEmpty()) getString(R.string.sync_no_messages)
                else getString(R.string.sync_done_format, withContext(Dispatchers.IO) { WebhookPoster.postBulk(url, messages) })
            } catch (e: IOException) {
                getString(R.string.sync_failed)
            } catch (e: SecurityException) {
                // READ_SMS was not granted.
                getString(R.string.sync_failed)
            } finally {
                button.isEnabled = true
                progress.visibility = View.GONE
            }
        }
    }

    private fun readInbox(): List<SmsMessage> = contentResolver.query(
        Telephony.Sms.Inbox.CONTENT_URI,
        arrayOf(Telephony.Sms.Inbox.ADDRESS, Telephony.Sms.Inbox.BODY, Telephony.Sms.Inbox.DATE),
        null, null, Telephony.Sms.Inbox.DEFAULT_SORT_ORDER
    )?.use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(SmsMessage(cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty(), cursor.getLong(2)))
            }
        }
    }.orEmpty()

    private fun backToMain(forceReauth: Boolean) {
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_FORCE_REAUTH, forceReauth)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
