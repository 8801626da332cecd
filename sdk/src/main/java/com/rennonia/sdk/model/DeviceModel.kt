/*
 * Holds a device record for kotlinx serialization: every property is nullable and defaults to
 * null, so a payload missing any key still decodes, and the two nested enums fix which strings are
 * accepted for tracking method and display status.
 */
package com.rennonia.sdk.model

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a BagID device/tag.
 */
@Serializable
data class DeviceModel(
    val ccid: String? = null,
    val guid: String? = null,
    val mac: String? = null,
    val tagName: String? = null,
    val phoneMac: String? = null,
    val bagIDModel: BagIDModelEnum? = null,
    val batteryPercentage: Int? = null,
    val firmwareVersion: String? = null,
    val serialNumber: String? = null,
    val uniqueID: String? = null,
    val hubbleDeviceId: String? = null,
    val rfidTid: String? = null,
    val trackingMethod: TrackingMethod? = null,
    val displayStatus: DisplayStatus? = null,
    val tagIndicatorColor: String? = null,
    val sharingEndTime: Instant? = null,
) {
    /**
     * Methods used for tracking this device.
     */
    @Serializable
    enum class TrackingMethod(val value: String) {
        /**
         * Each constant's SerialName equals its value string, so the encoded text and value stay
         * identical; changing only one would make them differ.
         */
        @SerialName("HUBBLE")
        HUBBLE("HUBBLE"),

        @SerialName("FINDMY")
        FINDMY("FINDMY"),

        @SerialName("SMARTTHINGS")
        SMARTTHINGS("SMARTTHINGS"),
    }

    /**
     * Display status for the device.
     */
    @Serializable
    enum class DisplayStatus(val value: String) {
        /**
         * With default Json settings, a status string other than these three fails decoding rather
         * than becoming null.
         */
        @SerialName("NONE")
        NONE("NONE"),

        @SerialName("TAG")
        TAG("TAG"),

        @SerialName("NAMETAG")
        NAMETAG("NAMETAG"),
    }
}
