package com.rennonia.sdk.ui.map

/**
 * Parameters for launching the standalone map flow from another app/sample.
 */
data class MapFlowLaunchRequest(
  /** Base URL of the API. */
  val apiBaseUrl: String,
  val sourceAppKey: String,
  val federatedToken: String,
  val payloadJson: String? = null,
) {
  /**
   * Returns the first failure message, or null when valid. Whitespace-only values count as
   * missing, and federatedToken and payloadJson are not checked.
   */
  fun validate(): String? {
    if (apiBaseUrl.trim().isEmpty()) return "apiBaseUrl is required."
    if (sourceAppKey.trim().isEmpty()) return "sourceAppKey is required."
    return null
  }

  companion object {
    /** Operation name for showing the map. */
    const val OPERATION_SHOW_MAP = "SHOW_MAP"
  }
}
