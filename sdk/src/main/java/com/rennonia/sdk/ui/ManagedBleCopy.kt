/*
 * Keeps the Managed BLE screens' English copy as compile-time constants, grouped into searching,
 * found-device, per-device title and model, and connect or progress strings.
 */
package com.rennonia.sdk.ui

/**
 * Centralized copy for Managed BLE screens.
 */
internal object ManagedBleCopy {
    const val SEARCHING_TITLE = "Searching for device"
    const val SEARCHING_HINT = "Ensure that the blue light on your device is still blinking"

    const val FOUND_TITLE = "We found the following device(s)"
    const val FOUND_SUBTITLE = "Choose your BagID device to continue"

    /**
     * Title and model text are identical for this entry, unlike the BagID 2 entry.
     */
    const val OTHER_TITLE = "BagTag Flex"
    const val OTHER_MODEL = "BagTag Flex"

    const val CONNECT = "Connect"
    const val WORKING_TITLE = "Working on it"
    const val WORKING_HINT = "This may take a few seconds"
    const val SEARCH_AGAIN = "Search again"

    const val BAG_ID_TITLE = "BagID 2"
    const val BAG_ID_MODEL = "BagID 2 for Apple"
}
