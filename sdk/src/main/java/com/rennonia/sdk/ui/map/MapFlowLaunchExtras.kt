package com.rennonia.sdk.ui.map

/**
 * Extra keys for launching the SDK map Activity from another app.
 */
object MapFlowLaunchExtras {
    /**
     * These strings are the intent contract with host apps. Changing a value breaks callers that
     * still use the old key.
     */
    const val EXTRA_API_BASE_URL = "com.rennonia.sdk.MAP_FLOW_API_BASE_URL"
    const val EXTRA_SOURCE_APP_KEY = "com.rennonia.sdk.MAP_FLOW_SOURCE_APP_KEY"
    const val EXTRA_FEDERATED_TOKEN = "com.rennonia.sdk.MAP_FLOW_FEDERATED_TOKEN"
    const val EXTRA_PAYLOAD_JSON = "com.rennonia.sdk.MAP_FLOW_PAYLOAD_JSON"

    /** Result JSON handed back to the host. */
    const val EXTRA_RESULT_JSON = "com.rennonia.sdk.MAP_FLOW_RESULT_JSON"

    /** Optional theme JSON. */
    const val EXTRA_THEME_JSON = "com.rennonia.sdk.MAP_FLOW_THEME_JSON"

    /**
     * When true, show a mock map instead of the real map.
     */
    const val EXTRA_USE_MOCK_MAP = "com.rennonia.sdk.MAP_FLOW_USE_MOCK_MAP"
}
