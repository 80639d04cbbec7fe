package co.ke.anewronics.remittancecollector

import android.content.ClipData
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads a CSV export from the server into the cache and offers it to other apps through
 * the share sheet.
 */
object CsvExporter {

    fun export(activity: AppCompatActivity, api: ApiClient, path: String) {
        activity.lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    val csv = api.getText(path)
                    // cache/exports is the folder the FileProvider shares (res/xml/file_paths.xml).
                    val dir = File(activity.cacheDir, "exports").apply { mkdirs() }
                    File(dir, fileName(path)).apply { writeText(csv) }
                }
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/csv")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The clip data carries the read grant over to the chooser and the picked app.
                send.clipData = ClipData.newRawUri(file.name, uri)
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.export_csv)))
            } catch (e: ApiException) {
                if (e.isAuthError()) Reauth.trigger(activity, e.message ?: activity.getString(R.string.session_expired))
                else Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** `/app/ledger/export?start_date=...` gives `export.csv`. */
    private fun fileName(path: String): String =
        path.substringBefore('?').trimEnd('/').substringAfterLast('/').ifBlank { "export" } + ".csv"
}
