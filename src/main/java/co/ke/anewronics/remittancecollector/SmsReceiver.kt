package co.ke.anewronics.remittancecollector

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Forwards each incoming SMS of a paired device to its single-message webhook as it arrives.
 * Declared in the manifest for SMS_RECEIVED, so it runs even when the app is not open.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // Nothing is forwarded until this device is paired.
        val prefs = SecurePrefs(context)
        if (!prefs.isPaired()) return
        val url = prefs.singleMessageUrl ?: return

        // A long SMS arrives as several parts from one sender: they are joined into one message
        // that keeps the first part's time.
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            .groupBy { it.originatingAddress.orEmpty() }
            .map { (from, parts) ->
                SmsMessage(from, parts.joinToString("") { it.messageBody.orEmpty() }, parts.first().timestampMillis)
            }

        // goAsync keeps the receiver alive while the network call runs off the main thread.
        val pending = goAsync()
        thread {
            try {
                messages.forEach { message ->
                    WebhookPoster.postSingle(url, message)
                    prefs.lastLiveForwardAtMillis = System.currentTimeMillis()
                }
            } catch (e: IOException) {
                // Left for Sync history to send later; the last-forward time stays as it was.
            } finally {
                pending.finish()
            }
        }
    }
}
