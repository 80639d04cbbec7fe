package co.ke.anewronics.remittancecollector

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowContentResolver

class SmsTest : AppTest() {

    private fun received(receipt: String, amount: String) =
        "$receipt Confirmed. You have received Ksh$amount from JANE AKINYI 0799000111 on 1/12/26 at 9:05 AM. " +
            "New M-PESA balance is Ksh20,000.00."

    private fun queued(): List<String> = ApiClient(SecurePrefs(app)).get("/app/messages").getJSONArray("messages")
        .let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).getString("raw_text") } }

    /** One GSM SMS-DELIVER PDU in UCS-2 (at most 70 characters), as the radio hands it over. */
    private fun pdu(from: String, text: String, millis: Long): ByteArray = ByteArrayOutputStream().apply {
        fun semiOctets(digits: String) = digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2)
            .forEach { write(Integer.parseInt(it.reversed(), 16)) }
        write(0); write(0x04); write(from.length); write(0x81); semiOctets(from); write(0); write(0x08)
        val t = Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC)
        semiOctets("%02d%02d%02d%02d%02d%02d00".format(t.year % 100, t.monthValue, t.dayOfMonth, t.hour, t.minute, t.second))
        val body = text.toByteArray(Charsets.UTF_16BE)
        write(body.size); write(body)
    }.toByteArray()

    @Test
    fun receivedSmsIsForwardedAndRecorded() {
        loginAndPair()
        val text = received("SLR7TEST01", "2,345.00")
        val now = System.currentTimeMillis() / 1000 * 1000
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", text.chunked(70).map { pdu("0799000111", it, now) }.toTypedArray<Any>())
            .putExtra("format", "3gpp"))
        await { SecurePrefs(app).lastLiveForwardAtMillis != -1L }
        assertTrue(queued().contains(text))
        val settings = open(SettingsActivity::class.java)
        assertNotEquals(app.getString(R.string.last_live_forward_none), shown(settings.findViewById(R.id.tvLastLiveForward)))
    }

    @Test
    fun syncHistorySendsTheInboxInOneRequest() {
        loginAndPair()
        val inbox = listOf(received("SLR7TEST02", "500.00"), received("SLR7TEST03", "750.00"), "Hello from Mum")
        ShadowContentResolver.registerProviderInternal("sms", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(p).apply { inbox.forEach { addRow(arrayOf<Any>("0799000111", it, 1_700_000_000_000)) } }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        val settings = open(SettingsActivity::class.java)
        settings.findViewById<TextView>(R.id.btnSyncHistory).performClick()
        val status = settings.findViewById<TextView>(R.id.tvSyncStatus)
        await { status.text.isNotEmpty() }
        assertEquals(app.getString(R.string.sync_done_format, 3), status.text.toString())
        assertTrue(queued().containsAll(inbox.take(2)))
    }
}
