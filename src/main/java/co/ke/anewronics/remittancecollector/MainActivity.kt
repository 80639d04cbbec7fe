/*
 * Drives the entry screen that pairs this device with a phone line's webhook endpoints and then
 * hands off to the dashboard. Two flags, forceReauth and showManualPairing, plus the pairing saved
 * in SecurePrefs, decide what renderForPairingState shows. That method runs on resume, on a new
 * intent, after button clicks and after permission results. Login runs on the IO dispatcher, then
 * fetches phone lines and either pairs with the only one or asks the user to pick. Manual entry
 * and QR scans both go through WebhookUrlParser.parse into completePairing, which saves the
 * endpoints and asks for SMS permissions before rendering again.
 */
package co.ke.anewronics.remittancecollector

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Entry screen. Shows either the email/password login form or the manual pairing form
 * (pairing URL or QR), never both at once. After login the user picks which phone line
 * this device collects for; choosing one only saves this device's webhook endpoints
 * (see [WebhookUrls]).
 *
 * "Scan pairing QR" and "Enter pairing URL" remain as an advanced/fallback path for
 * users who already have a provisioned pairing URL.
 *
 * A paired device goes straight to the dashboard, unless [EXTRA_FORCE_REAUTH] brings it
 * back here to log in again.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /** Set when re-entering this screen to log in again. */
        const val EXTRA_FORCE_REAUTH = "extra_force_reauth"
    }

    /**
     * Assigned in onCreate, so nothing may read it earlier; renderForPairingState reads it through
     * isPaired on every call.
     */
    private lateinit var prefs: SecurePrefs
    /**
     * One instance serves both the login call and the phone-line fetch, and both use
     * SessionApi.DEFAULT_BASE_URL.
     */
    private val sessionApi = SessionApi()

    private lateinit var loginGroup: View
    private lateinit var etEmail: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var tvLoginError: TextView
    private lateinit var btnLogIn: Button
    private lateinit var progressLogin: ProgressBar
    private lateinit var btnPairManually: Button

    private lateinit var setupGroup: View
    private lateinit var etWebhookUrl: TextInputEditText
    private lateinit var tvSetupError: TextView
    private lateinit var btnSavePairing: Button
    private lateinit var btnScanQr: Button
    private lateinit var btnBackToLogin: Button

    /**
     * Highest-priority case in renderForPairingState: while true, the login form shows even on a
     * paired device. It is read from the intent in onCreate and onNewIntent, and cleared by manual
     * pairing, a successful re-login or completePairing.
     */
    private var forceReauth = false
    /**
     * Second-priority case in renderForPairingState. The manual-pairing button sets it;
     * back-to-login and completePairing clear it.
     */
    private var showManualPairing = false

    /**
     * Grant results are ignored. The pairing is already saved when this runs, so the re-render
     * normally moves on to the dashboard.
     */
    private val requestPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Proceed regardless of the result.
        renderForPairingState()
    }

    /**
     * Reads the scanner's "result" string extra. A cancelled scan or a missing extra does nothing,
     * and a payload is handled with the default qr_scan_invalid message.
     */
    private val qrScanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val payload = result.data?.getStringExtra("result")
        if (payload != null) {
            onWebhookUrlProvided(payload)
        }
    }

    /**
     * A grant starts the scanner. A denial leaves the user on the setup form with an error.
     */
    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchQrScanner()
        } else {
            tvSetupError.text = getString(R.string.camera_permission_denied)
            tvSetupError.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = SecurePrefs(this)
        forceReauth = intent.getBooleanExtra(EXTRA_FORCE_REAUTH, false)
        bindViews()
        wireActions()
    }

    override fun onResume() {
        super.onResume()
        // Re-rendering here picks up changes made while other screens or dialogs were open. A
        // paired device with neither flag set leaves for the dashboard at this point.
        renderForPairingState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see it. An absent extra resets
        // forceReauth to false.
        setIntent(intent)
        forceReauth = intent.getBooleanExtra(EXTRA_FORCE_REAUTH, false)
        renderForPairingState()
    }

    private fun bindViews() {
        loginGroup = findViewById(R.id.loginGroup)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        tvLoginError = findViewById(R.id.tvLoginError)
        btnLogIn = findViewById(R.id.btnLogIn)
        progressLogin = findViewById(R.id.progressLogin)
        btnPairManually = findViewById(R.id.btnPairManually)

        setupGroup = findViewById(R.id.setupGroup)
        etWebhookUrl = findViewById(R.id.etWebhookUrl)
        tvSetupError = findViewById(R.id.tvSetupError)
        btnSavePairing = findViewById(R.id.btnSavePairing)
        btnScanQr = findViewById(R.id.btnScanQr)
        btnBackToLogin = findViewById(R.id.btnBackToLogin)
    }

    private fun wireActions() {
        btnLogIn.setOnClickListener { onLogIn() }
        btnPairManually.setOnClickListener {
            showManualPairing = true
            // Must be cleared, because the forceReauth branch is checked first and would otherwise
            // keep the login form visible.
            forceReauth = false
            renderForPairingState()
        }
        btnBackToLogin.setOnClickListener {
            showManualPairing = false
            // Forces the login form even if this device is already paired.
            forceReauth = true
            renderForPairingState()
        }
        btnSavePairing.setOnClickListener { onSavePairing() }
        btnScanQr.setOnClickListener { onScanQrClicked() }
    }

    /**
     * Branch order sets precedence. If both flags are true, login wins. With both false, a paired
     * device goes to the dashboard and an unpaired one sees login.
     */
    private fun renderForPairingState() {
        when {
            forceReauth -> {
                // Re-authenticating — always show the login form (even if already
                // paired) so the user can enter fresh credentials.
                setupGroup.visibility = View.GONE
                loginGroup.visibility = View.VISIBLE
            }
            showManualPairing -> {
                loginGroup.visibility = View.GONE
                setupGroup.visibility = View.VISIBLE
            }
            prefs.isPaired() -> goToDashboard()
            else -> {
                setupGroup.visibility = View.GONE
                loginGroup.visibility = View.VISIBLE
            }
        }
    }

    private fun goToDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from the dashboard does not
        // return here.
        finish()
    }

    private fun onLogIn() {
        // Only the email is trimmed; spaces in the password are kept as typed.
        val email = etEmail.text?.toString()?.trim().orEmpty()
        val password = etPassword.text?.toString().orEmpty()

        // Empty fields reuse the invalid-credentials message without any network call.
        if (email.isEmpty() || password.isEmpty()) {
            showLoginError(getString(R.string.login_invalid_credentials))
            return
        }

        // Disabling both buttons blocks a second submission. The finally block re-enables them
        // whatever the outcome.
        setLoginInProgress(true)
        lifecycleScope.launch {
            try {
                // The request runs on IO; the result is handled back on the main thread of
                // lifecycleScope.
                val result = withContext(Dispatchers.IO) {
                    sessionApi.login(
                        baseUrl = SessionApi.DEFAULT_BASE_URL,
                        email = email,
                        password = password
                    )
                }
                // AccessDenied and NetworkError show the message carried by the result, not a
                // local string.
                when (result) {
                    is LoginResult.Success -> onLoginSucceeded()
                    is LoginResult.InvalidCredentials ->
                        showLoginError(getString(R.string.login_invalid_credentials))
                    is LoginResult.AccessDenied -> showLoginError(result.message)
                    is LoginResult.NetworkError -> showLoginError(result.message)
                }
            } catch (e: IOException) {
                // Covers an IOException from login. onLoginSucceeded catches its own IOException
                // from the phone-line fetch.
                showLoginError(getString(R.string.login_network_error))
            } finally {
                setLoginInProgress(false)
            }
        }
    }

    /**
     * Being suspend, it runs inside onLogIn's try/finally, so the progress bar stays up while
     * phone lines are fetched.
     */
    private suspend fun onLoginSucceeded() {
        tvLoginError.visibility = View.GONE

        if (prefs.isPaired()) {
            // Re-auth only: this device's phone line is already chosen and its
            // webhook endpoints already saved — nothing else to set up.
            forceReauth = false
            // With forceReauth cleared and the device paired, this render goes to the dashboard.
            renderForPairingState()
            return
        }

        val lines = try {
            withContext(Dispatchers.IO) {
                sessionApi.fetchPhoneLines(SessionApi.DEFAULT_BASE_URL)
            }
        } catch (e: IOException) {
            showLoginError(getString(R.string.login_network_error))
            return
        } catch (e: SessionApiException) {
            // Falls back to the generic network message when the exception has no message.
            showLoginError(e.message ?: getString(R.string.login_network_error))
            return
        }

        when {
            // Zero lines shows an error and saves nothing. One line pairs at once without a
            // dialog. Two or more lines open the picker.
            lines.isEmpty() -> showLoginError(getString(R.string.no_phone_lines_error))
            lines.size == 1 -> pairWithPhoneLine(lines.first())
            else -> showPhoneLinePicker(lines)
        }
    }

    private fun showPhoneLinePicker(lines: List<PhoneLine>) {
        // Labels keep the order of lines, so the dialog's index maps straight back to its
        // PhoneLine. Cancelling leaves the login form with nothing saved.
        val labels = lines.map { it.label }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.choose_phone_line_title)
            .setItems(labels) { _, which -> pairWithPhoneLine(lines[which]) }
            .setCancelable(true)
            .show()
    }

    private fun pairWithPhoneLine(line: PhoneLine) {
        // Endpoints are built from the line's token and the same base URL used for login.
        val urls = WebhookUrlParser.fromToken(
            baseUrl = SessionApi.DEFAULT_BASE_URL,
            webhookToken = line.webhookToken
        )
        completePairing(urls)
    }

    private fun showLoginError(message: String) {
        tvLoginError.text = message
        tvLoginError.visibility = View.VISIBLE
    }

    private fun setLoginInProgress(inProgress: Boolean) {
        btnLogIn.isEnabled = !inProgress
        btnPairManually.isEnabled = !inProgress
        progressLogin.visibility = if (inProgress) View.VISIBLE else View.GONE
    }

    // ---------------------------------------------------------------------------------
    // Advanced/fallback pairing (not part of the email/password flow above, for users
    // with a pre-provisioned pairing URL instead)
    // ---------------------------------------------------------------------------------

    private fun onSavePairing() {
        // The raw text is passed untrimmed; any cleanup is left to WebhookUrlParser.parse.
        val raw = etWebhookUrl.text?.toString().orEmpty()
        onWebhookUrlProvided(raw, invalidMessageRes = R.string.invalid_url_error)
    }

    private fun onScanQrClicked() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchQrScanner()
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchQrScanner() {
        qrScanLauncher.launch(Intent(this, QrScanActivity::class.java))
    }

    private fun onWebhookUrlProvided(
        rawUrl: String,
        @StringRes invalidMessageRes: Int = R.string.qr_scan_invalid
    ) {
        val urls = WebhookUrlParser.parse(rawUrl)
        if (urls == null) {
            // Writing the rejected input into the field lets the user correct it, including a
            // scanned payload that was never typed.
            etWebhookUrl.setText(rawUrl)
            tvSetupError.text = getString(invalidMessageRes)
            tvSetupError.visibility = View.VISIBLE
            return
        }
        tvSetupError.visibility = View.GONE
        completePairing(urls)
    }

    private fun completePairing(urls: WebhookUrls) {
        // Saving comes first, so any later render sees isPaired.
        prefs.savePairing(urls)
        showManualPairing = false
        // Both flags are cleared so the next render reaches the isPaired branch and opens the
        // dashboard.
        forceReauth = false

        // If permissions are already granted, the render goes straight to the dashboard. Otherwise
        // the request callback renders whatever the answer.
        if (hasSmsPermissions()) renderForPairingState() else requestSmsPermissions()
    }

    private fun hasSmsPermissions(): Boolean {
        val canReadSms = ContextCompat.checkSelfPermission(
            this, Manifest.permission.READ_SMS
        ) == PackageManager.PERMISSION_GRANTED

        val canReceiveSms = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECEIVE_SMS
        ) == PackageManager.PERMISSION_GRANTED

        // Both permissions are needed; if either is missing, both are requested again.
        return canReadSms && canReceiveSms
    }

    private fun requestSmsPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33. It is not part of
        // hasSmsPermissions, so it is asked for only when SMS permissions are missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        requestPermissions.launch(permissions.toTypedArray())
    }
}
