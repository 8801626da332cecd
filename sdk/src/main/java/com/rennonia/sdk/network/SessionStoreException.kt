/*
 * An exception carrying a message, an optional cause and an optional integer status.
 */
package com.rennonia.sdk.network

class SessionStoreException(
    message: String,
    cause: Throwable? = null,
    val status: Int? = null,
) : Exception(message, cause)
