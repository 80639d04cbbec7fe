package co.ke.anewronics.remittancecollector

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PairingTest : AppTest() {

    private val pairingUrl get() = "$base/webhook/sms/tok-linea-8b13de55"

    private fun setupForm(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        return open(MainActivity::class.java).apply { findViewById<View>(R.id.btnPairManually).performClick() }
    }

    @Test
    fun pastedUrlPairsAndOpensTheDashboard() {
        val main = setupForm()
        main.findViewById<EditText>(R.id.etWebhookUrl).setText("  $pairingUrl ")
        main.findViewById<View>(R.id.btnSavePairing).performClick()
        assertEquals("$pairingUrl/bulk", SecurePrefs(app).bulkUrl)
        next(main, DashboardActivity::class.java)
    }

    @Test
    fun scannedQrCodePairs() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = setupForm()
        main.findViewById<View>(R.id.btnScanQr).performClick()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val scanner = open(QrScanActivity::class.java, started)

        // The camera's preview frame, in NV21: the QR code as luminance, then neutral chroma.
        val size = 240
        val code = QRCodeWriter().encode(pairingUrl, BarcodeFormat.QR_CODE, size, size)
        val frame = ByteArray(size * size * 3 / 2) { i ->
            if (i < size * size && code[i % size, i / size]) 0 else if (i < size * size) -1 else -128
        }
        val camera = scanner.camera!!
        camera.parameters = camera.parameters.apply { setPreviewSize(size, size) }
        shadowOf(camera).invokePreviewCallback(frame)

        shadowOf(main).receiveResult(started, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals(pairingUrl, SecurePrefs(app).singleMessageUrl)
        next(main, DashboardActivity::class.java)
    }

    @Test
    fun setupFormRefusesBadUrlsAndAMissingCamera() {
        val main = setupForm()
        val error = main.findViewById<View>(R.id.tvSetupError)
        main.findViewById<EditText>(R.id.etWebhookUrl).setText("$base/webhook/driver-activity/tok-linea-8b13de55")
        main.findViewById<View>(R.id.btnSavePairing).performClick()
        assertEquals(app.getString(R.string.invalid_url_error), shown(error))

        main.findViewById<View>(R.id.btnScanQr).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.camera_permission_denied), shown(error))
        assertNull(SecurePrefs(app).singleMessageUrl)
    }
}
