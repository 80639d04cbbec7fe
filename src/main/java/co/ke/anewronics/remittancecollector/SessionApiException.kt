package co.ke.anewronics.remittancecollector

/** Thrown when the server answers an `/app/...` request with a non-2xx response. */
class SessionApiException(message: String) : Exception(message)
