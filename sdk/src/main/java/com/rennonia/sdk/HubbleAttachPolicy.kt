package com.rennonia.sdk

/**
 * Privacy/policy flags for Hubble BLE attach.
 */
object HubbleAttachPolicy {
    /**
     * When `false`, the Hubble advertisement `deviceId` is not transmitted on attach.
     */
    const val SEND_HUBBLE_DEVICE_ID_ON_ATTACH = false
}
