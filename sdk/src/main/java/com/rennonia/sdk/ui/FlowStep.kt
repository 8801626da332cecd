/*
 * Distinguishes the scanning stage of the flow from the connecting stage.
 */
package com.rennonia.sdk.ui

internal enum class FlowStep {
    Scanning,
    Connecting
}
