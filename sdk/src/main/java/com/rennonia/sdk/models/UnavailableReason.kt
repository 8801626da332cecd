package com.rennonia.sdk.models

/**
 * Why the SDK is unavailable.
 */
enum class UnavailableReason {
    /**
     * Declaration order fixes each ordinal, so reordering entries changes ordinal() and comparison
     * results.
     */
    TOKEN_PROVIDER_FAILED,

    FEDERATION_REJECTED,

    NETWORK_ERROR,

    SECURE_STORAGE_UNAVAILABLE
}
