/*
 * Reads connection, payload, theme and mock-map settings from the launch intent's extras, rejects
 * the launch if any of the three connection strings is blank, and otherwise renders MapFlowRoot
 * with them. Both the failure path and MapFlowRoot's onFinished callback go through
 * finishWithResult, which always reports RESULT_OK with a JSON string, so callers tell outcomes
 * apart by the JSON.
 */
package com.rennonia.sdk.ui.map

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Standalone map flow.
 *
 * Launch with federated intent extras.
 * Returns JSON in the activity result extra `com.rennonia.sdk.MAP_FLOW_RESULT_JSON`.
 */
class MapFlowActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Trim plus orEmpty turn absent or whitespace-only extras into empty strings, which the
        // check below rejects.
        val apiBaseUrl = intent.getStringExtra("com.rennonia.sdk.MAP_FLOW_API_BASE_URL")?.trim().orEmpty()
        val sourceAppKey = intent.getStringExtra("com.rennonia.sdk.MAP_FLOW_SOURCE_APP_KEY")?.trim().orEmpty()
        val federatedToken = intent.getStringExtra("com.rennonia.sdk.MAP_FLOW_FEDERATED_TOKEN")?.trim().orEmpty()
        val payloadJson = intent.getStringExtra("com.rennonia.sdk.MAP_FLOW_PAYLOAD_JSON")
        val themeJson = intent.getStringExtra("com.rennonia.sdk.MAP_FLOW_THEME_JSON")
        val useMockMap = intent.getBooleanExtra("com.rennonia.sdk.MAP_FLOW_USE_MOCK_MAP", false)

        if (apiBaseUrl.isEmpty() || sourceAppKey.isEmpty() || federatedToken.isEmpty()) {
            finishWithResult(
                mapFlowFailureJson(
                    "INVALID_INTENT",
                    "Missing apiBaseUrl, sourceAppKey, or federatedToken.",
                ),
            )
            // Returning here keeps setContent from running after finish was requested.
            return
        }

        setContent {
            MapFlowRoot(
                apiBaseUrl = apiBaseUrl,
                sourceAppKey = sourceAppKey,
                federatedToken = federatedToken,
                payloadJson = payloadJson,
                themeJson = themeJson,
                useMockMap = useMockMap,
                onFinished = ::finishWithResult,
            )
        }
    }

    private fun finishWithResult(json: String) {
        setResult(RESULT_OK, Intent().putExtra("com.rennonia.sdk.MAP_FLOW_RESULT_JSON", json))
        finish()
    }
}
