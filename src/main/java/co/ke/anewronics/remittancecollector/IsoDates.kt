package co.ke.anewronics.remittancecollector

import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalQueries

/** Shows the server's ISO dates and date-times in short, device-local form. */
object IsoDates {

    private val dateTimeFormat = DateTimeFormatter.ofPattern("d MMM, HH:mm")
    private val dateFormat = DateTimeFormatter.ofPattern("d MMM")

    /**
     * `2026-12-10T08:15:00` gives `10 Dec, 08:15` (a date-time with an offset or zone is first
     * moved to the device's zone); `2026-12-10` gives `10 Dec`. Anything else is returned as is.
     */
    fun formatShort(iso: String): String {
        val text = iso.trim()
        return try {
            val parsed = DateTimeFormatter.ISO_DATE_TIME.parse(text)
            val local = if (parsed.query(TemporalQueries.zone()) != null) {
                ZonedDateTime.from(parsed).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
            } else {
                LocalDateTime.from(parsed)
            }
            local.format(dateTimeFormat)
        } catch (notDateTime: DateTimeException) {
            try {
                LocalDate.parse(text).format(dateFormat)
            } catch (notDate: DateTimeException) {
                iso
            }
        }
    }
}
