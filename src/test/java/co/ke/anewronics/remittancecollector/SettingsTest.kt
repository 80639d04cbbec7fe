package co.ke.anewronics.remittancecollector

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {

    private fun loginFormShows(main: MainActivity) =
        main.findViewById<View>(R.id.loginGroup).visibility == View.VISIBLE && !main.isFinishing

    @Test
    fun logOutAndChangePairingReturnToTheLoginForm() {
        loginAndPair()
        val settings = open(SettingsActivity::class.java)
        assertTrue(shown(settings).contains(app.getString(R.string.pairing_status_paired, base)))
        settings.findViewById<View>(R.id.btnLogOut).performClick()
        assertTrue(loginFormShows(next(settings, MainActivity::class.java)))
        val refused = runCatching { ApiClient(SecurePrefs(app)).get("/app/dashboard") }.exceptionOrNull()
        assertEquals(401, (refused as ApiException).code)

        val again = open(SettingsActivity::class.java)
        again.findViewById<View>(R.id.btnChangePairing).performClick()
        assertFalse(SecurePrefs(app).isPaired())
        assertTrue(loginFormShows(next(again, MainActivity::class.java)))
    }
}
