/*
 * Carries one baggage record for kotlinx serialization; every field defaults to null, so input
 * lacking a key still decodes.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the property names as keys, spelled exactly, such as licenseplate
 * and greenstrip.
 */
@Serializable
data class BaggageDTO(
    val baggageId: Int? = null,
    val bagtagHumanReadable: String? = null,
    val licenseplate: String? = null,

    val greenstrip: Boolean? = null,
    val priority: Boolean? = null,
    val createdByBagId: Boolean? = null,
    val deviceId: Int? = null,
    val specialRequirement: String? = null
)
