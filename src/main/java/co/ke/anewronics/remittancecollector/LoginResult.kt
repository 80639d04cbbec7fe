package co.ke.anewronics.remittancecollector

/** Outcome of [SessionApi.login]. */
sealed class LoginResult {

    data object Success : LoginResult()

    data object InvalidCredentials : LoginResult()

    /** The account was refused access; [message] is the server's reason. */
    data class AccessDenied(val message: String) : LoginResult()

    /** The server could not be reached or answered unexpectedly. */
    data class NetworkError(val message: String) : LoginResult()
}
