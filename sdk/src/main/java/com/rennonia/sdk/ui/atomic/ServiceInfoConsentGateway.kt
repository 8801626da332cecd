package com.rennonia.sdk.ui.atomic

/**
 * Consent boundaries.
 *
 * [fetchRecorded] — whether the user's acceptance is recorded.
 * [recordAccepted] — records the user's acceptance.
 */
interface ServiceInfoConsentGateway {
    /**
     * A failure means the lookup failed; success(false) means not recorded.
     */
    suspend fun fetchRecorded(): Result<Boolean>

    suspend fun recordAccepted(): Result<Unit>
}
