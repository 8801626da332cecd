package com.rennonia.sdk.ui

import android.content.Context
import com.rennonia.sdk.models.BagIdTheme

/**
 * Bundles the inputs the managed BLE flow needs at start; theme may be null.
 */
private data class ManagedBleFlowInitRequest(
    val context: Context,
    val apiBaseUrl: String,
    val sourceAppKey: String,
    val federatedToken: String,
    val blePermissions: List<String>,
    val useMockBle: Boolean,
    val theme: BagIdTheme?,
)
