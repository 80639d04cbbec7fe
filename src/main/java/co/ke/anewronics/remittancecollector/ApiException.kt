package co.ke.anewronics.remittancecollector

/**
 * Thrown by [ApiClient] when the server answers with a non-2xx status. [message] is the
 * server's own message when its error body has one, else "HTTP <code>".
 */
class ApiException(message: String, val code: Int) : Exception(message) {

    /** True when the session is gone (401) or the CSRF token was refused (419). */
    fun isAuthError(): Boolean = code == 401 || code == 419
}
