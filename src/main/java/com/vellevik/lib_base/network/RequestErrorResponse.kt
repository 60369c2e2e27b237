/*
 * Turns failed network calls into BaseResponse values that always carry a message to display.
 * withFailureMessage fills in a blank message on a failed answer. toRequestErrorResponse maps a
 * thrown exception to a code and localized text, using httpStatusMessage for HTTP error statuses.
 */
package com.vellevik.lib_base.network

import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import com.vellevik.lib_base.R
import com.vellevik.lib_base.base.HomeService
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import retrofit2.HttpException

/**
 * A failed answer that carries no message gets the generic "request failed" text, so callers can
 * always show msg. Successful answers and those with a message come back unchanged.
 */
fun <T> BaseResponse<T>.withFailureMessage(): BaseResponse<T> {
    if (isSuccess || !msg.isNullOrBlank()) {
        return this
    }
    // copy keeps the code and data; only msg changes.
    return copy(msg = HomeService.getString(R.string.base_request_failed))
}

/**
 * A call that threw, as a failed BaseResponse: an error status keeps its HTTP code with that
 * status's message; network and parsing errors get the RequestResponseCode code and message.
 */
fun <T> Throwable.toRequestErrorResponse(): BaseResponse<T> {
    val codes = RequestResponseCode.INSTANCE
    // The order matters because when takes the first match: SocketTimeoutException is an
    // InterruptedIOException, ConnectException is a SocketException, and SSLException,
    // MalformedJsonException, ProtocolException and EOFException are all IOExceptions, so moving a
    // general case up would hide the specific ones below it.
    val (code, message) = when (this) {
        is HttpException -> code().toString() to HomeService.getString(httpStatusMessage(code()))
        is SocketTimeoutException -> RequestResponseCode.ERROR_SOCKET_TIMEOUT to codes.getERROR_SOCKET_TIMEOUT_MSG()
        is UnknownHostException -> RequestResponseCode.ERROR_UNKNOWN_HOST to codes.getERROR_UNKNOWN_HOST_MSG()
        is ConnectException -> RequestResponseCode.ERROR_CONNECT to codes.getERROR_CONNECT_MSG()
        is SSLException -> RequestResponseCode.ERROR_SSL to codes.getERROR_SSL_MSG()
        is SocketException -> RequestResponseCode.ERROR_SOCKET to codes.getERROR_SOCKET_MSG()
        is JsonParseException, is MalformedJsonException -> RequestResponseCode.ERROR_PARSE to codes.getERROR_PARSE_MSG()
        is ProtocolException -> RequestResponseCode.ERROR_IO to HomeService.getString(R.string.base_network_protocol_error)
        is EOFException -> RequestResponseCode.ERROR_IO to HomeService.getString(R.string.base_network_response_incomplete)
        is InterruptedIOException -> RequestResponseCode.ERROR_IO to HomeService.getString(R.string.base_network_request_interrupted)
        is IOException -> RequestResponseCode.ERROR_IO to
            if (message == "Canceled") HomeService.getString(R.string.base_network_request_canceled) else codes.getERROR_IO_MSG()
        else -> RequestResponseCode.ERROR_UNKNOWN to HomeService.getString(R.string.base_request_failed)
    }
    // isok false marks the failure; data and dataObj stay null.
    return BaseResponse(isok = false, code = code, data = null, msg = message, dataObj = null)
}

/**
 * Maps a status to a string resource: for example, 502 falls to the general server-error text, 503
 * has its own text, and 418 gets the generic request-failed text.
 */
private fun httpStatusMessage(status: Int): Int = when (status) {
    400 -> R.string.base_http_bad_request
    401 -> R.string.base_http_unauthorized
    403 -> R.string.base_http_forbidden
    404 -> R.string.base_http_not_found
    409 -> R.string.base_http_conflict
    413 -> R.string.base_http_payload_too_large
    429 -> R.string.base_http_too_many_requests
    503 -> R.string.base_http_unavailable
    504 -> R.string.base_http_gateway_timeout
    in 500..599 -> R.string.base_http_server_error
    else -> R.string.base_request_failed
}
