/*
 * Reads the launch extras, rejects the launch when any of the four required strings is blank, and
 * otherwise hands every value to a Compose scaffold inside the chosen theme. The scaffold reports
 * back through two callbacks, a result JSON or a back press. Both callbacks follow the same order
 * inside a lifecycle coroutine: disconnect through BagIdSdk, set the activity result, then finish.
 * The companion constants are the extra keys that callers and this activity share.
 */
package com.rennonia.sdk.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.lifecycleScope
import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.models.parseBagIdThemeJson
import com.rennonia.sdk.ui.map.LocalBagIdTheme
import io.github.aakira.napier.Napier
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Activity host for the managed BLE flow UI, configured through the [EXTRA_API_BASE_URL]-style extras.
 *
 * The outcome is returned as JSON in [EXTRA_RESULT_JSON]: `RESULT_OK` carries the flow result
 * (or a `FAILURE` / `INVALID_INTENT` object when required extras are missing), `RESULT_CANCELED`
 * carries a `CANCELLED` object.
 */
class ManagedBleFlowActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Trimming plus orEmpty turns a missing extra and a whitespace-only one alike into "", so
        // either fails the check below; for example "  " becomes "".
        val apiBaseUrl = intent.getStringExtra(EXTRA_API_BASE_URL)?.trim().orEmpty()
        val sourceAppKey = intent.getStringExtra(EXTRA_SOURCE_APP_KEY)?.trim().orEmpty()
        val federatedToken = intent.getStringExtra(EXTRA_FEDERATED_TOKEN)?.trim().orEmpty()
        // Uppercasing means "sync" and "SYNC" reach the scaffold as the same operation.
        val operation = intent.getStringExtra(EXTRA_OPERATION)?.trim().orEmpty().uppercase()
        // The payload and tag type extras are neither trimmed nor required, so null is passed on
        // as is.
        val payloadJson = intent.getStringExtra(EXTRA_PAYLOAD_JSON)
        val promptTracking = intent.getBooleanExtra(EXTRA_PROMPT_TRACKING, false)
        val tagType = intent.getStringExtra(EXTRA_TAG_TYPE)
        // A theme from the extra takes precedence; when the parser returns null, the theme
        // configured on BagIdSdk is used.
        val theme = parseBagIdThemeJson(intent.getStringExtra(EXTRA_THEME_JSON)) ?: BagIdSdk.configuredTheme
        val useMockBle = intent.getBooleanExtra(EXTRA_USE_MOCK_BLE, false)

        if (apiBaseUrl.isEmpty() || sourceAppKey.isEmpty() || federatedToken.isEmpty() || operation.isEmpty()) {
            finishWithResult(
                JSONObject()
                    .put("status", "FAILURE")
                    .put("code", "INVALID_INTENT")
                    .put("message", "Missing apiBaseUrl, sourceAppKey, federatedToken, or operation."),
            )
            // Returning here means no content is ever composed; the finish itself happens later,
            // inside the coroutine.
            return
        }

        // The payload is parsed only after validation succeeds.
        val managedPayload = parseManagedFlowPayload(payloadJson)

        setContent {
            // The same theme is provided as a composition local, applied as the material theme and
            // passed to the scaffold, so every path into the UI sees one value.
            CompositionLocalProvider(LocalBagIdTheme provides theme) {
                BagIdMaterialTheme(theme) {
                    ManagedBleFlowScaffold(
                        apiBaseUrl = apiBaseUrl,
                        sourceAppKey = sourceAppKey,
                        federatedToken = federatedToken,
                        operation = operation,
                        payload = managedPayload,
                        enablePromptTracking = promptTracking,
                        preExchangeTagTypeWire = tagType,
                        useMockScanner = useMockBle,
                        theme = theme,
                        onResult = ::finishWithResult,
                        onBackPressed = ::finishCancelled,
                    )
                }
            }
        }
    }

    /**
     * RESULT_OK is set whatever status the JSON carries, including the INVALID_INTENT failure.
     */
    private fun finishWithResult(json: JSONObject) {
        lifecycleScope.launch {
            // A failed disconnect is only logged, so the result is still set and the activity
            // still finishes.
            runCatching { BagIdSdk.disconnectEbt() }.onFailure { err ->
                Napier.w("ManagedBleFlow disconnect failed before finish: ${err.message}")
            }
            setResult(
                RESULT_OK,
                Intent().putExtra(EXTRA_RESULT_JSON, json.toString()),
            )
            finish()
        }
    }

    /**
     * A null message is reported as "cancelled".
     */
    private fun finishCancelled(message: String?) {
        lifecycleScope.launch {
            runCatching { BagIdSdk.disconnectEbt() }.onFailure { err ->
                Napier.w("ManagedBleFlow disconnect failed on cancel: ${err.message}")
            }
            setResult(
                RESULT_CANCELED,
                Intent().putExtra(
                    EXTRA_RESULT_JSON,
                    JSONObject()
                        .put("status", "CANCELLED")
                        .put("message", message ?: "cancelled")
                        .toString(),
                ),
            )
            finish()
        }
    }

    /**
     * Keys carry the SDK package prefix and must match exactly between the launching app and this
     * activity.
     */
    companion object {
        const val EXTRA_API_BASE_URL = "com.rennonia.sdk.MANAGED_FLOW_API_BASE_URL"
        const val EXTRA_SOURCE_APP_KEY = "com.rennonia.sdk.MANAGED_FLOW_SOURCE_APP_KEY"
        const val EXTRA_FEDERATED_TOKEN = "com.rennonia.sdk.MANAGED_FLOW_FEDERATED_TOKEN"
        const val EXTRA_OPERATION = "com.rennonia.sdk.MANAGED_FLOW_OPERATION"
        const val EXTRA_PAYLOAD_JSON = "com.rennonia.sdk.MANAGED_FLOW_PAYLOAD_JSON"
        const val EXTRA_RESULT_JSON = "com.rennonia.sdk.MANAGED_FLOW_RESULT_JSON"
        const val EXTRA_PROMPT_TRACKING = "com.rennonia.sdk.MANAGED_FLOW_PROMPT_TRACKING"
        const val EXTRA_TAG_TYPE = "com.rennonia.sdk.MANAGED_FLOW_TAG_TYPE"
        const val EXTRA_THEME_JSON = "com.rennonia.sdk.MANAGED_FLOW_THEME_JSON"
        const val EXTRA_USE_MOCK_BLE = "com.rennonia.sdk.MANAGED_FLOW_USE_MOCK_BLE"
    }
}
