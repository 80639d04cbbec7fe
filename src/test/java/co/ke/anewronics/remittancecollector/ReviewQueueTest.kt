package co.ke.anewronics.remittancecollector

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ReviewQueueTest : AppTest() {

    /** Matches the first row of [rows] to the first choice and waits for it to leave the queue. */
    private fun matchFirst(rows: ViewGroup, choices: List<String>) {
        val before = rows.childCount
        rows.getChildAt(0).findViewById<View>(R.id.btnMatch).performClick()
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(choices, picker.items.map { it.toString() })
        picker.clickOnItem(0)
        await { rows.childCount == before - 1 }
    }

    @Test
    fun matchingTakesMessagesAndPaymentsOffTheQueue() {
        loginAndPair()
        val screen = open(ReviewQueueActivity::class.java)
        val messages = screen.findViewById<ViewGroup>(R.id.messageRows)
        await { messages.childCount > 0 }
        matchFirst(messages, listOf("John Kamau", "Peter Otieno"))
        matchFirst(screen.findViewById(R.id.paymentRows), listOf("Total Karen", "Kariuki Auto Spares"))
    }
}
