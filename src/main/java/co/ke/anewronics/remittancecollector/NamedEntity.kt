package co.ke.anewronics.remittancecollector

/** A driver or supplier as offered in the review queue's matching pickers. */
data class NamedEntity(
    val id: Int,
    val name: String
)
