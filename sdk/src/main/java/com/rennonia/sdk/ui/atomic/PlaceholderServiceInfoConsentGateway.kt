package com.rennonia.sdk.ui.atomic

/**
 * Placeholder consent gateway.
 *
 * - [fetchRecorded] — returns [recorded]; defaults to `false`.
 * - [recordAccepted] — sets [recorded] when [postSucceeds] is true, otherwise fails.
 */
class PlaceholderServiceInfoConsentGateway(
    var recorded: Boolean = false,
    var postSucceeds: Boolean = true,
) : ServiceInfoConsentGateway {

    override suspend fun fetchRecorded(): Result<Boolean> = Result.success(recorded)

    override suspend fun recordAccepted(): Result<Unit> {
        // A failed POST leaves recorded unchanged, so a later fetchRecorded still reports the
        // earlier value.
        if (!postSucceeds) {
            return Result.failure(IllegalStateException("placeholder POST failed"))
        }
        recorded = true
        return Result.success(Unit)
    }
}
