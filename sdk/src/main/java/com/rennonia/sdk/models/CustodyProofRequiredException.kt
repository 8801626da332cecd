/*
 * Deprecated exception carrying custody hints; a null message becomes text telling callers to
 * submit proof and call transferTag() again.
 */
package com.rennonia.sdk.models

@Deprecated("Use CustodyProofCollector with transferTag; this is no longer thrown by the SDK.")
class CustodyProofRequiredException(
    val hints: CustodyHints,
    message: String? = null
) : Exception(
    message ?: "Custody proof required: submit record locator and passenger surname matching the itinerary, then call transferTag() again."
)
