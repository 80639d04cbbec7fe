package co.ke.anewronics.remittancecollector

import android.Manifest
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class LoginTest : AppTest() {

    private fun logIn(email: String, password: String, main: MainActivity = open(MainActivity::class.java)): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        main.findViewById<EditText>(R.id.etEmail).setText(email)
        main.findViewById<EditText>(R.id.etPassword).setText(password)
        main.findViewById<View>(R.id.btnLogIn).performClick()
        return main
    }

    @Test
    fun oneLineUserPairsAndOpensTheDashboard() {
        val main = logIn(SOLO, SOLO_PASSWORD)
        await { main.isFinishing }
        val prefs = SecurePrefs(app)
        assertEquals("$base/webhook/sms/tok-office-4f7c2a91", prefs.singleMessageUrl)
        assertEquals("$base/webhook/sms/tok-office-4f7c2a91/bulk", prefs.bulkUrl)
        next(main, DashboardActivity::class.java)
    }

    @Test
    fun twoLineUserPicksTheLine() {
        val main = logIn("duo@fleet.test", "duo-pass-2")
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Matatu line A", "Matatu line B"), picker.items.map { it.toString() })
        picker.clickOnItem(1)
        await { main.isFinishing }
        assertEquals("$base/webhook/sms/tok-lineb-c29e7f04", SecurePrefs(app).singleMessageUrl)
    }

    @Test
    fun lostSessionSendsAScreenToLoginAndBack() {
        SecurePrefs(app).savePairing(WebhookUrlParser.fromToken(base, "tok-office-4f7c2a91"))
        val ledger = open(LedgerActivity::class.java)
        await { ledger.isFinishing }
        val main = next(ledger, MainActivity::class.java)
        assertFalse(main.isFinishing)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loginGroup).visibility)
        logIn(SOLO, SOLO_PASSWORD, main)
        await { main.isFinishing }
        next(main, DashboardActivity::class.java)
    }

    @Test
    fun refusedLoginsSayWhyAndPairNothing() {
        val cases = mapOf(
            ("" to "x") to app.getString(R.string.login_invalid_credentials),
            (SOLO to "") to app.getString(R.string.login_invalid_credentials),
            (SOLO to "wrong-pass") to app.getString(R.string.login_invalid_credentials),
            ("blocked@fleet.test" to "blocked-pass-4") to
                "Your account \"blocked@fleet.test\" was suspended by the owner & can't sign in.",
            ("nolines@fleet.test" to "nolines-pass-3") to app.getString(R.string.no_phone_lines_error),
        )
        for ((credentials, message) in cases) {
            SessionCookieJar.clear()
            val main = logIn(credentials.first, credentials.second)
            val error = main.findViewById<View>(R.id.tvLoginError)
            await { error.visibility == View.VISIBLE && main.findViewById<View>(R.id.btnLogIn).isEnabled }
            assertEquals(message, shown(error))
            assertNull(SecurePrefs(app).singleMessageUrl)
        }
    }
}
