/*
 * Wraps MapFlowRunner for callers that work with plain JSON strings and simple values rather than
 * the runner's result types.
 */
package com.rennonia.sdk

import com.rennonia.sdk.ui.map.MapDevice
import com.rennonia.sdk.ui.map.MapFlowLaunchRequest
import com.rennonia.sdk.ui.map.MapFlowRunner
import com.rennonia.sdk.ui.map.MapFlowSessionResult
import com.rennonia.sdk.ui.map.mapFlowCancelledJson

/**
 * A null return means the session is ready; otherwise the failure's JSON is returned for the
 * caller to pass on.
 */
suspend fun prepareMapFlowSessionOrFailureJson(
    apiBaseUrl: String,
    sourceAppKey: String,
    federatedToken: String,
    payloadJson: String? = null
): String? = when (
    val result = MapFlowRunner.prepareSession(
        MapFlowLaunchRequest(apiBaseUrl, sourceAppKey, federatedToken, payloadJson)
    )
) {
    is MapFlowSessionResult.Ready -> null
    is MapFlowSessionResult.Failure -> result.resultJson
}

suspend fun loadMapFlowDevices(): List<MapDevice> = MapFlowRunner.loadDevices()

/**
 * Surrounding whitespace is trimmed, and a key that is blank, such as "  ", becomes null.
 */
suspend fun resolveMapFlowIosMapsKey(): String? =
    MapFlowRunner.resolveMapsCredentials()?.iosMapsKey?.trim()?.takeIf { it.isNotEmpty() }

fun mapFlowCancelledResultJson(message: String = "cancelled"): String = mapFlowCancelledJson(message)
