package co.ke.anewronics.remittancecollector

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards SMS to this device's webhook URLs ([SecurePrefs.singleMessageUrl] for one message,
 * [SecurePrefs.bulkUrl] for the inbox). The token in the URL authenticates, so no session is
 * needed. Blocking calls: run them off the main thread.
 */
object WebhookPoster {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Posts one message as `{"from","text","timestamp"}`. */
    @Throws(IOException::class)
    fun postSingle(url: String, message: SmsMessage) {
        post(url, toJson(message))
    }

    /** Posts the messages in one request; returns how many the server says it received. */
    @Throws(IOException::class)
    fun postBulk(url: String, messages: List<SmsMessage>): Int {
        val body = JSONObject().put("messages", JSONArray(messages.map { toJson(it) }))
        return JSONObject(post(url, body).ifBlank { "{}" }).optInt("received", messages.size)
    }

    private fun toJson(message: SmsMessage) = JSONObject()
        .put("from", message.from)
        .put("text", message.text)
        .put("timestamp", message.timestampMillis)

    /** @throws IOException on a network failure or a non-2xx answer. */
    private fun post(url: String, json: JSONObject): String {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Webhook answered HTTP ${response.code}")
            return response.body?.string().orEmpty()
        }
    }
}
