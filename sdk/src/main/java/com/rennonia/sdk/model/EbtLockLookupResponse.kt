/*
 * Decodes a lock lookup reply. Every field defaults to null, so absent keys decode without error
 * and callers must tell null apart from false.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EbtLockLookupResponse(
    @SerialName("locked")
    val locked: Boolean? = null,
    @SerialName("sameTravelPlan")
    val sameTravelPlan: Boolean? = null,
    @SerialName("requiresCustodyProof")
    val requiresCustodyProof: Boolean? = null,
    @SerialName("hints")
    val hints: EbtLockHints? = null,
)
