/*
 * One SMS message with its sender, body text and timestamp.
 */
package co.ke.anewronics.remittancecollector

data class SmsMessage(
    val from: String,
    val text: String,
    /** Epoch millis. */
    val timestampMillis: Long
)
