/*
 * Builds one backend client from the config and gives that same instance to every repository and
 * to the container. A token or close applied through NetworkRepositories therefore affects all of
 * them.
 */
package com.rennonia.sdk.network.repository

import com.rennonia.sdk.network.BackendApiConfig
import com.rennonia.sdk.network.KtorBackendClient

object RepositoryFactory {
    fun create(config: BackendApiConfig): NetworkRepositories {
        val apis = KtorBackendClient.create(config)
        return NetworkRepositories(
            apis = apis,
            authRepository = AuthRepository(apis),
            certificateRepository = CertificateRepository(apis),
            ebtRepository = EbtRepository(apis),
            journeyRepository = JourneyRepository(apis),
            deviceRepository = DeviceRepository(apis)
        )
    }
}
