/*
 * Adapts BagIdSdk for Swift callers: configuration trims the host strings and fixes the token, the
 * suspend loaders turn a failed Result into a thrown exception, and the properties expose current
 * state as plain values. Each snapshot property reads `.value` once per access, so callers must
 * read it again to see later changes.
 */
package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.BagIdSdkException
import com.rennonia.sdk.models.BagIdState
import com.rennonia.sdk.models.BagIdTheme
import com.rennonia.sdk.models.CreateBaggageTagRequest
import com.rennonia.sdk.models.Journey
import com.rennonia.sdk.models.LoadJourneyRequest
import com.rennonia.sdk.models.UnavailableReason
import com.rennonia.sdk.models.parseBagIdThemeJson
import com.rennonia.sdk.ui.atomic.AtomicUiSnapshot
import com.rennonia.sdk.ui.managedFlowInitUnavailableJson
import kotlin.coroutines.cancellation.CancellationException

/** Swift interop: configures the SDK with a fixed, trimmed federated token. */
@JvmOverloads
fun BagIdSdk.configureWithFederatedToken(
    apiBaseUrl: String,
    sourceAppKey: String,
    federatedToken: String,
    theme: BagIdTheme? = null,
) {
    // The token is trimmed once and captured, so the provider returns this same string on every
    // request; a new token needs another call.
    val token = federatedToken.trim()
    // A null theme keeps the currently configured theme instead of clearing it.
    configure(
        BagIdConfig(
            apiBaseUrl = apiBaseUrl.trim(),
            sourceAppKey = sourceAppKey.trim(),
            tokenProvider = { token },
            theme = theme ?: configuredTheme,
        ),
    )
}

/** Parses theme JSON from the host for [configureWithFederatedToken]. */
fun parseHostBagIdThemeJson(raw: String?): BagIdTheme? = parseBagIdThemeJson(raw)

/**
 * Failures reach Swift as thrown errors: known SDK exceptions are rethrown unchanged, and anything
 * else is wrapped in BagIdSdkException.
 */
@Throws(BagIdSdkException::class, CancellationException::class)
suspend fun BagIdSdk.loadJourneyBcbpOrThrow(
    scanData: String,
    airline: String?,
): Journey =
    loadJourney(LoadJourneyRequest.Bcbp(scanData = scanData.trim(), airline = airline?.trim()))
        .unwrapForSwiftInterop()

@Throws(BagIdSdkException::class, CancellationException::class)
suspend fun BagIdSdk.createBaggageTagOrThrow(request: CreateBaggageTagRequest): Journey =
    createBaggageTag(request).unwrapForSwiftInterop()

val BagIdSdk.ebtBleSnapshot: EbtBleDeviceState
    get() = ebtBleDeviceState.value

val BagIdSdk.bagIdStateSnapshot: BagIdState
    get() = state.value

val BagIdSdk.atomicUiStateSnapshot: AtomicUiSnapshot
    get() = atomicUiSnapshot

fun managedFlowInitUnavailableResultJson(reason: UnavailableReason, detail: String?): String =
    managedFlowInitUnavailableJson(reason, detail)
