package com.peldafen.sora.core.account

import java.io.IOException

/**
 * An error response from the Sora API. [status] is the HTTP status; [code] is the server's error code.
 */
class SoraApiException(val status: Int, val code: String, message: String) : IOException(message) {
    /** True for a 401 status. */
    val unauthorized: Boolean get() = status == 401
}
