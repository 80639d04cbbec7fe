package co.ke.anewronics.remittancecollector

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.ke.anewronics.remittancecollector.stubs.AndroidKeyStoreStub
import co.ke.anewronics.remittancecollector.stubs.StubServer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared set-up: a fresh server stand-in, the keystore stand-in and no session or pairing. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var base: String

    @Before
    fun startStandIns() {
        base = StubServer.start()
        AndroidKeyStoreStub.install()
        SessionCookieJar.clear()
    }

    /** Runs the main looper until [done] holds; the app's requests run on real threads. */
    fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Logs in through SessionApi and pairs with the user's first line, as MainActivity does. */
    fun loginAndPair(email: String = SOLO, password: String = SOLO_PASSWORD) {
        val api = SessionApi()
        check(api.login(SessionApi.DEFAULT_BASE_URL, email, password) == LoginResult.Success)
        val line = api.fetchPhoneLines(SessionApi.DEFAULT_BASE_URL).first()
        SecurePrefs(app).savePairing(WebhookUrlParser.fromToken(SessionApi.DEFAULT_BASE_URL, line.webhookToken))
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Opens the screen that [from] started last. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return open(type, intent)
    }

    /** Every text shown under [view], for asserting what a screen shows. */
    fun shown(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is ViewGroup -> (0 until view.childCount).joinToString("\n") { shown(view.getChildAt(it)) }
        view is TextView -> view.text.toString()
        else -> ""
    }

    fun shown(activity: Activity) = shown(activity.findViewById<View>(android.R.id.content))

    companion object {
        const val SOLO = "solo@fleet.test"
        const val SOLO_PASSWORD = "solo-pass-1"
    }
}
