package com.rennonia.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a request for device client certificate from given CSR string.
 *
 * @property csr                    certificate signing request.
 */
@Serializable
data class DeviceClientCertificateRequest(

    @SerialName("csr")
    val csr: String? = null
)
