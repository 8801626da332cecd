/*
 * Bundles the repositories that share one BackendApis instance, so a bearer token applied here, or
 * a close call, reaches every repository at once.
 */
package com.rennonia.sdk.network.repository

import com.rennonia.sdk.network.applyBearerToken
import com.rennonia.sdk.network.api.BackendApis

class NetworkRepositories internal constructor(
    private val apis: BackendApis,
    val authRepository: AuthRepository,
    val certificateRepository: CertificateRepository,
    val ebtRepository: EbtRepository,
    val journeyRepository: JourneyRepository,
    val deviceRepository: DeviceRepository
) {
    internal fun applyBearerToken(accessToken: String) {
        apis.applyBearerToken(accessToken)
    }

    internal fun close() {
        apis.close()
    }
}
