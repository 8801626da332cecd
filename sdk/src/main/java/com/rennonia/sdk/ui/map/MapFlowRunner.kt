package com.rennonia.sdk.ui.map

import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.configureWithFederatedToken
import com.rennonia.sdk.models.InitResult

/**
 * Embedded MAP host pipeline:
 * 1. Validate [MapFlowLaunchRequest]
 * 2. Configure SDK with the federated token and the configured theme
 * 3. Initialize session (`BagIdSdk.initialize`)
 * 4. Load [MapDevice] list via [DeviceMapDataSource]
 */
public object MapFlowRunner {
    public var deviceMapDataSource: DeviceMapDataSource = MockDeviceMapDataSource()
    public var mapsCredentialsProvider: MapsCredentialsProvider = ChainedMapsCredentialsProvider(
        SessionMapsCredentialsProvider(),
        EmptyMapsCredentialsProvider(),
    )

    public suspend fun prepareSession(request: MapFlowLaunchRequest): MapFlowSessionResult {
        // validate() returns an error message or null. A message ends the flow before the SDK is
        // configured.
        request.validate()?.let { message ->
            return MapFlowSessionResult.Failure(mapFlowFailureJson("INVALID_CONFIG", message))
        }
        // The token is trimmed before the check and passed on trimmed, so a whitespace-only token
        // counts as missing.
        val token = request.federatedToken.trim()
        if (token.isEmpty()) {
            return MapFlowSessionResult.Failure(
                mapFlowFailureJson("INVALID_CONFIG", "federatedToken is required."),
            )
        }

        BagIdSdk.configureWithFederatedToken(
            request.apiBaseUrl,
            request.sourceAppKey,
            token,
            BagIdSdk.configuredTheme,
        )

        return when (val init = BagIdSdk.initialize()) {
            is InitResult.Authenticated ->
                MapFlowSessionResult.Ready
            is InitResult.Unavailable ->
                MapFlowSessionResult.Failure(
                    mapFlowInitUnavailableJson(init.reason, BagIdSdk.state.value.lastError),
                )
        }
    }

    public suspend fun loadDevices(useMockMap: Boolean = false): List<MapDevice> {
        // useMockMap bypasses deviceMapDataSource with a fresh mock source.
        val source = if (useMockMap) MockDeviceMapDataSource() else deviceMapDataSource
        val devices = source.loadDevices()
        // With useMockMap, an empty list gives the default mock devices; another source's empty
        // list is returned as it is.
        if (devices.isNotEmpty() || !useMockMap) return devices
        return MockDeviceMapDataSource.defaultMockDevices()
    }

    public suspend fun resolveMapsCredentials(): MapsCredentials? =
        mapsCredentialsProvider.resolve()
}
