package co.ke.anewronics.remittancecollector

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The parsing rules the screens and pairing rest on; plain JUnit, no Android needed. */
class RulesTest {

    @Test
    fun pairingUrlsAreAcceptedOnlyInTheSingleMessageForm() {
        val urls = WebhookUrlParser.parse(" https://fleet.example:8443/webhook/sms/T0k ")!!
        assertEquals("https://fleet.example:8443", urls.baseUrl)
        assertEquals("https://fleet.example:8443/webhook/sms/T0k/bulk", urls.bulkUrl)
        assertEquals("https://fleet.example:8443/webhook/driver-activity/T0k", urls.driverActivityUrl)
        listOf("", "fleet.example/webhook/sms/T0k", "ftp://fleet.example/webhook/sms/T0k",
            "https://fleet.example/webhook/sms/", "https://fleet.example/webhook/sms/T0k/bulk",
            "https://fleet.example/webhook/driver-activity/T0k").forEach { assertNull(it, WebhookUrlParser.parse(it)) }
    }

    @Test
    fun moneyReadsNumbersAndNumericTextOnly() {
        assertEquals(1500.0, Money.parse(1500)!!, 0.0)
        assertEquals(1234.5, Money.parse(" 1234.50 ")!!, 0.0)
        listOf(null, JSONObject.NULL, "", "  ", "12 bob", true).forEach { assertNull(Money.parse(it)) }
        assertEquals("KES 1,500.00", Money.format(1500.0))
        assertEquals("-KES 200.00", Money.format(-200.0))
        assertEquals("—", Money.format(null))
    }

    @Test
    fun isoDatesShortenOrPassThrough() {
        assertEquals("10 Dec, 08:15", IsoDates.formatShort("2026-12-10T08:15:00"))
        assertEquals("10 Dec", IsoDates.formatShort("2026-12-10"))
        assertEquals("yesterday", IsoDates.formatShort("yesterday"))
    }
}
