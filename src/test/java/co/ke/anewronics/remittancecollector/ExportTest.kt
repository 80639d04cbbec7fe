package co.ke.anewronics.remittancecollector

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExportTest : AppTest() {

    @Test
    fun exportSharesTheServersCsv() {
        loginAndPair()
        val intent = Intent(app, SupplierHistoryActivity::class.java).putExtra(SupplierHistoryActivity.EXTRA_SUPPLIER_ID, 1)
        val screen = open(SupplierHistoryActivity::class.java, intent)
        await { screen.findViewById<ViewGroup>(R.id.listRows).childCount > 0 }
        screen.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_export_csv, 0)
        var chooser: Intent? = null
        await { shadowOf(screen).nextStartedActivity?.also { chooser = it } != null }

        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val shared = app.contentResolver.openInputStream(uri)!!.use { it.bufferedReader().readText() }
        assertEquals(ApiClient(SecurePrefs(app)).getText("/app/suppliers/1/history/export"), shared)
    }
}
