/*
 * Runtime exception carrying a string errorCode with its message.
 */
package com.rennonia.sdk

class BagIdRnException(
    val errorCode: String,
    override val message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
