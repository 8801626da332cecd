/*
 * Asks the certificate API to issue a device client certificate, sending the configured source app
 * key and no request body. Any failure comes back inside the ApiResult that safeApiCall builds.
 */
package com.rennonia.sdk.network.repository

import com.rennonia.sdk.model.DeviceClientCertificateResponse
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.api.BackendApis
import com.rennonia.sdk.network.safeApiCall

class CertificateRepository(private val backendApis: BackendApis) {

    /**
     * Copied once when the repository is built, not read again on each call.
     */
    private val sourceAppKey = backendApis.config.sourceAppKey

    suspend fun issueClientCertificateWithoutCsr(): ApiResult<DeviceClientCertificateResponse> {
        return safeApiCall {
            // A null request means no CSR is sent.
            backendApis.certificateApi.v2AuthDeviceClientCertificatesPost(
                xSourceAppKey = sourceAppKey,
                deviceClientCertificateRequest = null,
            )
        }
    }
}
