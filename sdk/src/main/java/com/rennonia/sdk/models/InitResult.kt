package com.rennonia.sdk.models

/** Outcome of initialisation. */
public sealed class InitResult {
    /** Initialisation succeeded and the SDK is authenticated. */
    public data object Authenticated : InitResult()

    /** The SDK is unavailable for the given [reason]. */
    public data class Unavailable(val reason: UnavailableReason) : InitResult()
}
