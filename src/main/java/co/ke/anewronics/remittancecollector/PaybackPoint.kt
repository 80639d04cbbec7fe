package co.ke.anewronics.remittancecollector

/** One day of a driver's payback trend: cumulative takings up to that day. */
data class PaybackPoint(
    val label: String,
    val cumulative: Double
)
