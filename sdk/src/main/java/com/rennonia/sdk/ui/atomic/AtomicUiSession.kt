/*
 * Turns launch settings into a ready SDK session. It checks the settings, trims and requires the
 * token, configures the SDK, and then maps the initialize outcome to Ready or to a failure JSON.
 */
package com.rennonia.sdk.ui.atomic

import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.configureWithFederatedToken
import com.rennonia.sdk.models.InitResult
import com.rennonia.sdk.ui.map.MapFlowSessionResult
import com.rennonia.sdk.ui.map.mapFlowFailureJson
import com.rennonia.sdk.ui.map.mapFlowInitUnavailableJson

/** Validates the launch config, configures the SDK with the federated token and initializes it. */
suspend fun prepareAtomicUiSession(
  apiBaseUrl: String,
  sourceAppKey: String,
  federatedToken: String,
): MapFlowSessionResult {
  val request = ServiceInfoLaunchRequest(apiBaseUrl, sourceAppKey, federatedToken)
  request.validate()?.let { msg ->
    return MapFlowSessionResult.Failure(mapFlowFailureJson("INVALID_CONFIG", msg))
  }
  // The token is trimmed so that a whitespace-only token is rejected here, and only the trimmed
  // value gets configured.
  val token = federatedToken.trim()
  if (token.isEmpty()) {
    return MapFlowSessionResult.Failure(mapFlowFailureJson("INVALID_CONFIG", "federatedToken is required."))
  }
  // Passing the theme that is already configured keeps it across this reconfiguration.
  BagIdSdk.configureWithFederatedToken(
    apiBaseUrl,
    sourceAppKey,
    token,
    BagIdSdk.configuredTheme,
  )
  // An Unavailable result carries its reason plus the SDK state's last error, which is read
  // straight after initialize returns.
  return when (val r = BagIdSdk.initialize()) {
    is InitResult.Authenticated -> MapFlowSessionResult.Ready
    is InitResult.Unavailable ->
      MapFlowSessionResult.Failure(
        mapFlowInitUnavailableJson(
          r.reason,
          BagIdSdk.state.value.lastError,
        ),
      )
  }
}
