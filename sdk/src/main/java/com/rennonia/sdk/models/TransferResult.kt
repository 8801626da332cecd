/*
 * Bundles a transfer's BLE-write, attachment and retry outcomes with its device.
 */
package com.rennonia.sdk.models

data class TransferResult(
    val bleWriteSuccess: Boolean,
    val attachmentSuccess: Boolean,
    val pendingRetry: Boolean,
    val device: DeviceInfo
)
