package co.ke.anewronics.remittancecollector

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Builds a phone line's [WebhookUrls], either from the server's base URL and the line's
 * webhook token (login flow) or from a pasted or scanned pairing URL (manual flow).
 */
object WebhookUrlParser {

    /** The URLs for base `B` and token `T`; a trailing '/' on [baseUrl] is dropped. */
    fun fromToken(baseUrl: String, webhookToken: String): WebhookUrls {
        val base = baseUrl.trimEnd('/')
        val single = "$base/webhook/sms/$webhookToken"
        return WebhookUrls(
            singleUrl = single,
            bulkUrl = "$single/bulk",
            baseUrl = base,
            driverActivityUrl = "$base/webhook/driver-activity/$webhookToken"
        )
    }

    /**
     * Reads a single-message pairing URL, `http(s)://host[:port][/prefix]/webhook/sms/TOKEN`.
     * Anything else (another scheme, no host, no token, more segments after the token) gives null.
     */
    fun parse(raw: String): WebhookUrls? {
        // toHttpUrlOrNull only accepts http and https, and needs a host.
        val url = raw.trim().toHttpUrlOrNull() ?: return null
        if (url.host.isEmpty()) return null

        val segments = url.pathSegments
        val n = segments.size
        if (n < 3 || segments[n - 3] != "webhook" || segments[n - 2] != "sms") return null
        // The encoded form keeps the token exactly as it appeared in the URL.
        val token = url.encodedPathSegments[n - 1]
        if (token.isBlank()) return null

        // Rebuilding from the parsed URL keeps the scheme, host and a non-default port, and any
        // path the server is mounted under.
        val base = url.newBuilder()
            .encodedPath("/" + url.encodedPathSegments.take(n - 3).joinToString("/"))
            .query(null)
            .fragment(null)
            .build()
            .toString()
        return fromToken(base, token)
    }
}
