package com.rennonia.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes relation between slot and baggage.
 *
 * @property index                  number of slot.
 * @property baggage                in the slot.
 */
@Serializable
data class BaggageSlotDTO(

	@SerialName("index")
	val index: Int? = null,

	@SerialName("baggage")
	val baggage: BaggageDTO? = null

)
