/*
 * Bounds how many custody proof attempts are allowed.
 */
package com.rennonia.sdk.models

const val DEFAULT_MAX_CUSTODY_PROOF_ATTEMPTS = 3

private const val MIN_CUSTODY_ATTEMPTS = 1

private const val MAX_CUSTODY_ATTEMPTS_CAP = 10

/**
 * Null becomes 3, and any value is then clamped to 1..10, so 0 gives 1 and 25 gives 10.
 */
internal fun clampCustodyMaxAttempts(value: Int?): Int {
    val requested = value ?: DEFAULT_MAX_CUSTODY_PROOF_ATTEMPTS
    return requested.coerceIn(MIN_CUSTODY_ATTEMPTS, MAX_CUSTODY_ATTEMPTS_CAP)
}
