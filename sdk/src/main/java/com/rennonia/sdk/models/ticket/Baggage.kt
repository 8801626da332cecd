/*
 * Describes one bag by id; flags default false and tag strings to null.
 */
package com.rennonia.sdk.models.ticket

data class Baggage(
    val baggageId: Int,
    val priority: Boolean = false,
    val greenstrip: Boolean = false,
    val licenseplate: String? = null,
    val bagtagHumanReadable: String? = null
)
