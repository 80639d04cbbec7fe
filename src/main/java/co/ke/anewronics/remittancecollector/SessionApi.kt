package co.ke.anewronics.remittancecollector

import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Authenticates against the server's normal web login, then uses the resulting
 * session cookie to reach the app's own `/app/...` endpoints. Uses [SessionCookieJar]
 * so the session it establishes is shared process-wide.
 */
class SessionApi {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .cookieJar(SessionCookieJar)
        .build()

    companion object {
        val DEFAULT_BASE_URL: String = System.getProperty("remittance.base_url", "https://remittance.example")
    }

    /**
     * @return the outcome of the login attempt.
     * @throws IOException on network errors (caller decides how to report them).
     */
    @Throws(IOException::class)
    fun login(baseUrl: String, email: String, password: String): LoginResult {
        val base = baseUrl.trimEnd('/')

        client.newCall(Request.Builder().url("$base/login").build()).execute().use { response ->
            if (!response.isSuccessful) {
                return LoginResult.NetworkError("Couldn't reach the server (HTTP ${response.code}).")
            }
        }

        val token = readCsrfToken(base)
            ?: return LoginResult.NetworkError("Couldn't establish a session with the server.")

        val formBody = FormBody.Builder()
            .add("email", email)
            .add("password", password)
            .build()

        client.newCall(
            Request.Builder()
                .url("$base/login")
                .header("X-XSRF-TOKEN", token)
                .header("Accept", "text/html")
                .post(formBody)
                .build()
        ).execute().use { response ->
            // A 403 means the account was refused access, not that the credentials were
            // wrong, so it is checked before the redirect check.
            if (response.code == 403) {
                return LoginResult.AccessDenied(extractErrorMessage(response))
            }
            // Redirects are followed, so still ending on /login means the credentials
            // were rejected.
            return if (response.request.url.encodedPath == "/login") {
                LoginResult.InvalidCredentials
            } else if (response.isSuccessful) {
                LoginResult.Success
            } else {
                LoginResult.NetworkError("Login failed (HTTP ${response.code}).")
            }
        }
    }

    /**
     * Pulls a human-readable reason out of an HTML error page with simple regex-based
     * scraping -- best-effort only; a missing or reshaped error page falls back to a
     * generic message rather than failing.
     */
    @Throws(IOException::class)
    private fun extractErrorMessage(response: Response): String {
        val html = response.body?.string().orEmpty()

        // The styled error pages render the exception message in this div.
        val specificMatch = Regex(
            """class="ml-4 text-lg[^"]*">(.*?)</div>""",
            RegexOption.DOT_MATCHES_ALL
        ).find(html)?.groupValues?.get(1)?.trim()?.unescapeHtmlEntities()

        if (!specificMatch.isNullOrBlank()) {
            return specificMatch
        }

        val titleMatch = Regex("""<title>(.*?)</title>""", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1)?.trim()

        if (!titleMatch.isNullOrBlank()) {
            return titleMatch
        }

        return "Access denied by the server."
    }

    private fun String.unescapeHtmlEntities(): String = this
        .replace("&#039;", "'")
        .replace("&quot;", "\"")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&amp;", "&")

    /**
     * Fetches the driver's assigned phone lines from /app/phone-lines.
     * Requires an active web session cookie (login first via [login]).
     *
     * @throws IOException on network errors.
     * @throws SessionApiException if the server returns a non-2xx response (e.g. 401/403).
     */
    @Throws(IOException::class, SessionApiException::class)
    fun fetchPhoneLines(baseUrl: String): List<PhoneLine> {
        val base = baseUrl.trimEnd('/')
        val request = Request.Builder()
            .url("$base/app/phone-lines")
            .header("Accept", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw SessionApiException(extractErrorMessage(response))
            }
            val json = JSONObject(response.body?.string().orEmpty())
            val linesArray = json.optJSONArray("phone_lines") ?: return emptyList()
            return (0 until linesArray.length()).map { i ->
                val obj = linesArray.getJSONObject(i)
                PhoneLine(
                    id = obj.getInt("id"),
                    label = obj.getString("label"),
                    webhookToken = obj.getString("webhook_token")
                )
            }
        }
    }

    /** Clears this session's cookies, so the next request starts unauthenticated. */
    fun logout() = SessionCookieJar.clear()

    private fun readCsrfToken(baseUrl: String): String? {
        val host = baseUrl.toHttpUrlOrNull()?.host ?: return null
        val raw = SessionCookieJar.cookie(host, "XSRF-TOKEN") ?: return null
        return URLDecoder.decode(raw, "UTF-8")
    }
}
