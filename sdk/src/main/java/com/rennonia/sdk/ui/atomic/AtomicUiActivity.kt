/*
 * Reads launch parameters from intent extras and renders AtomicUiRoot inside the launch theme. It
 * closes with whatever result JSON the UI reports. A blank operation ends the activity at once
 * with an INVALID_INTENT failure and never builds any UI. The theme comes from the theme JSON
 * extra, or falls back to the SDK's configured theme.
 */
package com.rennonia.sdk.ui.atomic

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.models.parseBagIdThemeJson
import com.rennonia.sdk.ui.BagIdMaterialTheme
import com.rennonia.sdk.ui.map.LocalBagIdTheme

internal class AtomicUiActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Trimming with orEmpty treats a missing extra and a whitespace-only one alike; for
        // example, "  " becomes "".
        val operation = intent.getStringExtra("com.rennonia.sdk.ATOMIC_UI_OPERATION")?.trim().orEmpty()
        val apiBaseUrl = intent.getStringExtra("com.rennonia.sdk.ATOMIC_UI_API_BASE_URL")?.trim().orEmpty()
        val sourceAppKey = intent.getStringExtra("com.rennonia.sdk.ATOMIC_UI_SOURCE_APP_KEY")?.trim().orEmpty()
        val federatedToken = intent.getStringExtra("com.rennonia.sdk.ATOMIC_UI_FEDERATED_TOKEN")?.trim().orEmpty()
        // Payload and tag type are passed on untrimmed and may be null.
        val payloadJson = intent.getStringExtra("com.rennonia.sdk.ATOMIC_UI_PAYLOAD_JSON")
        val tagTypeWire = intent.getStringExtra("com.rennonia.sdk.ATOMIC_UI_TAG_TYPE")
        val sessionReady = intent.getBooleanExtra("com.rennonia.sdk.ATOMIC_UI_SESSION_ALREADY_READY", false)
        // Whenever parsing yields null, the SDK-wide configured theme is used.
        val launchTheme = parseBagIdThemeJson(intent.getStringExtra("com.rennonia.sdk.ATOMIC_UI_THEME_JSON"))
            ?: BagIdSdk.configuredTheme
        if (operation.isEmpty()) {
            finishWithResult(
                atomicUiFailureJson("", "INVALID_INTENT", "operation is required."),
            )
            // Returning here keeps setContent from running for an invalid launch.
            return
        }
        setContent {
            // The theme is supplied both as a composition local and to the Material theme, so both
            // kinds of readers see the same value.
            CompositionLocalProvider(LocalBagIdTheme provides launchTheme) {
                BagIdMaterialTheme(launchTheme) {
                    AtomicUiRoot(
                        operationWire = operation,
                        apiBaseUrl = apiBaseUrl,
                        sourceAppKey = sourceAppKey,
                        federatedToken = federatedToken,
                        payloadJson = payloadJson,
                        tagTypeWire = tagTypeWire,
                        sessionAlreadyReady = sessionReady,
                        onFinished = ::finishWithResult,
                    )
                }
            }
        }
    }

    /**
     * Every outcome, including failures and cancellations, is sent as RESULT_OK, so callers must
     * read the JSON to tell them apart.
     */
    private fun finishWithResult(resultJson: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("com.rennonia.sdk.ATOMIC_UI_RESULT_JSON", resultJson))
        finish()
    }
}
