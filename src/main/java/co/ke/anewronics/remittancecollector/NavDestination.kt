package co.ke.anewronics.remittancecollector

/** The main screens reachable from the bottom navigation (see [ScreenNav]). */
enum class NavDestination {
    DASHBOARD,
    DRIVERS,
    SUPPLIERS,
    LEDGER,
    REVIEW
}
