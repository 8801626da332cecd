/*
 * Signals rejected custody proof; a null message falls back to text naming maxAttempts.
 */
package com.rennonia.sdk.models

class CustodyProofAttemptsExhaustedException(
    val maxAttempts: Int,
    message: String?,
    cause: Throwable? = null,
) : Exception(
    message ?: "Custody proof was rejected after $maxAttempts attempts.",
    cause
)
