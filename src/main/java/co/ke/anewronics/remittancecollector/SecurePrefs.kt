package co.ke.anewronics.remittancecollector

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stores this device's webhook URLs in Android's EncryptedSharedPreferences, backed
 * by the Android Keystore.
 */
class SecurePrefs(context: Context) {

    private val prefs: SharedPreferences

    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        prefs = EncryptedSharedPreferences.create(
            context,
            "remittance_collector_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var singleMessageUrl: String?
        get() = prefs.getString(KEY_SINGLE_URL, null)
        private set(value) = prefs.edit().putString(KEY_SINGLE_URL, value).apply()

    var bulkUrl: String?
        get() = prefs.getString(KEY_BULK_URL, null)
        private set(value) = prefs.edit().putString(KEY_BULK_URL, value).apply()

    /**
     * Driver-activity webhook URL; falls back to deriving it from [singleMessageUrl]
     * when none was stored.
     */
    var driverActivityUrl: String?
        get() = prefs.getString(KEY_DRIVER_ACTIVITY_URL, null)
            ?: singleMessageUrl?.replace("/webhook/sms/", "/webhook/driver-activity/")
        private set(value) = prefs.edit().putString(KEY_DRIVER_ACTIVITY_URL, value).apply()

    /**
     * The server's base URL. Falls back to deriving it from [singleMessageUrl] when none
     * was stored.
     */
    var baseUrl: String?
        get() = prefs.getString(KEY_BASE_URL, null)
            ?: singleMessageUrl?.substringBefore("/webhook/sms/")
        private set(value) = prefs.edit().putString(KEY_BASE_URL, value).apply()

    /** Epoch millis of the most recent successfully forwarded message, -1 if never. */
    var lastLiveForwardAtMillis: Long
        get() = prefs.getLong(KEY_LAST_LIVE, -1L)
        set(value) = prefs.edit().putLong(KEY_LAST_LIVE, value).apply()

    /**
     * True once the user has already been sent to system settings to request
     * battery-optimization exemption, so it is not requested again.
     */
    var hasRequestedBatteryExemption: Boolean
        get() = prefs.getBoolean(KEY_REQUESTED_BATTERY_EXEMPTION, false)
        set(value) = prefs.edit().putBoolean(KEY_REQUESTED_BATTERY_EXEMPTION, value).apply()

    fun isPaired(): Boolean =
        singleMessageUrl != null && bulkUrl != null

    fun savePairing(urls: WebhookUrls) {
        singleMessageUrl = urls.singleUrl
        bulkUrl = urls.bulkUrl
        baseUrl = urls.baseUrl
        driverActivityUrl = urls.driverActivityUrl
    }

    fun clearPairing() {
        prefs.edit()
            .remove(KEY_SINGLE_URL)
            .remove(KEY_BULK_URL)
            .remove(KEY_BASE_URL)
            .remove(KEY_DRIVER_ACTIVITY_URL)
            .apply()
    }

    companion object {
        private const val KEY_SINGLE_URL = "single_message_url"
        private const val KEY_BULK_URL = "bulk_url"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_DRIVER_ACTIVITY_URL = "driver_activity_url"
        private const val KEY_LAST_LIVE = "last_live_forward_at"
        private const val KEY_REQUESTED_BATTERY_EXEMPTION = "requested_battery_exemption"
    }
}
