/*
 * Copies one access token into bearerToken on the auth, certificate, ebt, journey and device
 * clients.
 */
package com.rennonia.sdk.network

import com.rennonia.sdk.network.api.BackendApis

fun BackendApis.applyBearerToken(accessToken: String) {
    authApi.bearerToken = accessToken
    certificateApi.bearerToken = accessToken
    ebtApi.bearerToken = accessToken
    journeyApi.bearerToken = accessToken
    deviceApi.bearerToken = accessToken
}
