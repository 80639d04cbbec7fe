package co.ke.anewronics.remittancecollector

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Shared, process-wide cookie store, kept per host. [SessionApi] reads cookies back out
 * of it to build its session request headers.
 */
object SessionCookieJar : CookieJar {

    private val cookiesByHost = mutableMapOf<String, MutableMap<String, Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val storeForHost = cookiesByHost.getOrPut(url.host) { mutableMapOf() }
        val now = System.currentTimeMillis()
        cookies.forEach { cookie ->
            // An already-expired cookie is the server deleting one it previously set --
            // drop it by name rather than re-adding it as if it were live.
            if (cookie.expiresAt <= now) {
                storeForHost.remove(cookie.name)
            } else {
                storeForHost[cookie.name] = cookie
            }
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        return cookiesByHost[url.host].orEmpty().values.filter { it.expiresAt > now }
    }

    /** Returns a stored cookie's value by host and name. */
    @Synchronized
    fun cookie(host: String, name: String): String? = cookiesByHost[host]?.get(name)?.value

    @Synchronized
    fun clear() = cookiesByHost.clear()
}
