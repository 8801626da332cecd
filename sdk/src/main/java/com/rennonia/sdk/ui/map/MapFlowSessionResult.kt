/*
 * Map session outcome: Ready, or Failure holding a result JSON string.
 */
package com.rennonia.sdk.ui.map

public sealed class MapFlowSessionResult {
    public data object Ready : MapFlowSessionResult()
    public data class Failure(val resultJson: String) : MapFlowSessionResult()
}
