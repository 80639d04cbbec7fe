package co.ke.anewronics.remittancecollector

import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/** Reads the server's amounts and shows them as Kenyan shillings. */
object Money {

    /**
     * An amount from a JSON value: a number or a numeric string. JSON null, blank or
     * non-numeric text give null.
     */
    fun parse(value: Any?): Double? {
        val amount = when (value) {
            null, JSONObject.NULL -> null
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
        // toDoubleOrNull accepts "NaN" and "Infinity", which are not amounts.
        return amount?.takeIf { it.isFinite() }
    }

    /** E.g. `KES 1,500.00`, `-KES 200.00`; null shows as an em dash. */
    fun format(amount: Double?): String {
        if (amount == null) return "—"
        // Locale.US fixes the grouping and decimal marks whatever the device's locale.
        val digits = String.format(Locale.US, "%,.2f", abs(amount))
        // No minus for an amount that rounds to zero.
        val negative = amount < 0 && digits != "0.00"
        return (if (negative) "-" else "") + "KES " + digits
    }
}
