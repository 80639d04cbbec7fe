package co.ke.anewronics.remittancecollector

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Camera preview that decodes QR codes from the preview frames. The first code found is
 * returned to the caller as RESULT_OK with the extra "result"; Back returns RESULT_CANCELED.
 * The caller asks for the CAMERA permission before starting this screen.
 */
@Suppress("DEPRECATION")
class QrScanActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    internal var camera: Camera? = null
    private var surface: SurfaceHolder? = null
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)
        findViewById<SurfaceView>(R.id.previewView).holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        // Camera.open gives null on a device without a back camera, and throws when the camera
        // is in use; either way there is nothing to scan with.
        camera = try { Camera.open() } catch (e: RuntimeException) { null }
        if (camera == null) { finish(); return }
        camera?.setPreviewCallback(this)
        surface?.let { startPreview(it) }
    }

    override fun onPause() {
        super.onPause()
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder
        startPreview(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
    }

    private fun startPreview(holder: SurfaceHolder) {
        camera?.apply {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    /** Frames come in the camera's default NV21 format, whose first width x height bytes are luminance. */
    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        val size = cam.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return // no QR code in this frame; wait for the next one
        }
        cam.setPreviewCallback(null)
        setResult(RESULT_OK, Intent().putExtra("result", text))
        finish()
    }
}
