/*
 * Serializable holder of atomic UI choices that the stores load and save whole; toSnapshot turns
 * it into an AtomicUiSnapshot.
 */
package com.rennonia.sdk.ui.atomic

import kotlinx.serialization.Serializable

@Serializable
data class AtomicUiState(
    val serviceInfoAcceptedAtEpochMs: Long? = null,
    val serviceInfoBackendSynced: Boolean = false,
    val rememberTagChoice: Boolean = false,
    val rememberedTagType: AtomicTagType? = null,
    val skipPrepareTagTypes: Set<AtomicTagType> = emptySet(),
) {
    /**
     * A null timestamp means not accepted.
     */
    val serviceInfoAccepted: Boolean
        get() = serviceInfoAcceptedAtEpochMs != null

    /**
     * The snapshot keeps only the acceptance flag, not its time, and copies the set into a list.
     */
    fun toSnapshot(): AtomicUiSnapshot =
        AtomicUiSnapshot(
            serviceInfoAccepted = serviceInfoAccepted,
            serviceInfoBackendSynced = serviceInfoBackendSynced,
            rememberTagChoice = rememberTagChoice,
            rememberedTagType = rememberedTagType,
            skipPrepareTagTypes = skipPrepareTagTypes.toList(),
        )
}
