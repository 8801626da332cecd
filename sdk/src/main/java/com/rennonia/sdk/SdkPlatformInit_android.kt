package com.rennonia.sdk

/**
 * Android: ensure [BagIdBleHost] holds the application context before SDK session / BLE work runs.
 */
internal fun ensureSdkPlatformReadyBeforeSession() {
    // Runs before session or BLE work so the BLE host already holds the application context.
    BagIdBleHost.initialize(requireInitializedAppContext())
}
