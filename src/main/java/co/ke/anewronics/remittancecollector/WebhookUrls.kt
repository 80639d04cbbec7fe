package co.ke.anewronics.remittancecollector

/**
 * The endpoints this device forwards to for one phone line, as saved by
 * [SecurePrefs.savePairing]. Built by [WebhookUrlParser].
 */
data class WebhookUrls(
    /** `B/webhook/sms/T`: one message per request. */
    val singleUrl: String,
    /** `B/webhook/sms/T/bulk`: several messages per request. */
    val bulkUrl: String,
    /** The server's base URL `B`, without a trailing '/'. */
    val baseUrl: String,
    /** `B/webhook/driver-activity/T`. */
    val driverActivityUrl: String
)
