package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Clears the BagId screen on the connected device.
 */
internal suspend fun DeviceSession.blankScreen() {
    // Delegates to the session, so any failure from clearBagIdScreen propagates to the caller.
    clearBagIdScreen()
}
