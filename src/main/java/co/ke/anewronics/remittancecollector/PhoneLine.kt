package co.ke.anewronics.remittancecollector

/** A phone line the logged-in user may collect for, from `GET /app/phone-lines`. */
data class PhoneLine(
    val id: Int,
    val label: String,
    /** Identifies the line in its webhook URLs (see [WebhookUrlParser.fromToken]). */
    val webhookToken: String
)
