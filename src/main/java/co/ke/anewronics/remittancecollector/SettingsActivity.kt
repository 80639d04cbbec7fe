package co.ke.anewronics.remittancecollector

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Pairing status and the time of the last forwarded SMS, with actions to change the pairing
 * or log out. Both actions return to [MainActivity] and drop the screens behind this one.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var prefs: SecurePrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = SecurePrefs(this)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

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

    private fun backToMain(forceReauth: Boolean) {
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_FORCE_REAUTH, forceReauth)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
