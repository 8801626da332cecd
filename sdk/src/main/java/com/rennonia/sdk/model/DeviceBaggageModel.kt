package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Relation between device and baggage.
 *
 * @property device                 the device.
 * @property baggageId              of baggage.
 */
@Serializable
data class DeviceBaggageModel(

    @SerialName("device")
    @Required
    val device: DeviceModel,

	@SerialName("baggageId")
	@Required
	val baggageId: Int

)
