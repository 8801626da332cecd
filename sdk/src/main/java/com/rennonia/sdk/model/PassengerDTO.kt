/*
 * Holds one passenger record for kotlinx.serialization, mapping each serialized key onto the
 * property of the same name.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a key missing from the input decodes as null
 * instead of failing.
 */
@Serializable
data class PassengerDTO(
    @SerialName("passengerId")
    val passengerId: Int? = null,
    @SerialName("givenName")
    val givenName: String? = null,
    @SerialName("surname")
    val surname: String? = null,
    @SerialName("title")
    val title: String? = null,
    @SerialName("baggageGroupId")
    val baggageGroupId: String? = null,
    @SerialName("selected")
    val selected: Boolean? = null,
    @SerialName("baggageAllowance")
    val baggageAllowance: Int? = null,
    @SerialName("boardingPass")
    val boardingPass: String? = null
)
