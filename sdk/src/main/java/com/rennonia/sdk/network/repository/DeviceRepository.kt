/*
 * Calls device endpoints and returns each outcome as an ApiResult. Baggage attachment and status
 * sync run inside safeApiCall, while the Hubble provision calls hand the whole BackendApis and a
 * trimmed device id to helper functions.
 */
package com.rennonia.sdk.network.repository

import com.rennonia.sdk.api.DeviceApi
import com.rennonia.sdk.model.DeviceBaggageModel
import com.rennonia.sdk.model.DeviceModel
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.api.BackendApis
import com.rennonia.sdk.network.safeApiCall
import com.rennonia.sdk.network.safeHubbleProvisionAllocate
import com.rennonia.sdk.network.safeHubbleProvisionConfirm

class DeviceRepository(private val backendApis: BackendApis) {

    suspend fun attachBaggage(request: DeviceBaggageModel): ApiResult<Unit> {
        return safeApiCall {
            // The key is read from config on each call rather than cached.
            val sourceAppKey = backendApis.config.sourceAppKey
            backendApis.deviceApi.v2DeviceAttachmentsPost(
                xSourceAppKey = sourceAppKey,
                deviceBaggageModel = request,
            )
        }
    }

    suspend fun syncDeviceStatus(model: DeviceModel): ApiResult<Unit> {
        val deviceApi = backendApis.deviceApi
        // The key is set on the deviceApi object rather than passed with the call, and an
        // exception from this line is not caught by safeApiCall.
        deviceApi.setApiKey(apiKey = backendApis.config.sourceAppKey, keyName = "X-Source-App-Key")
        return safeApiCall {
            deviceApi.syncStatus(
                accept = DeviceApi.AcceptSyncStatus.applicationSlashJson,
                deviceModel = model,
            )
        }
    }

    suspend fun allocateHubbleProvision(uniqueDeviceId: String): ApiResult<HubbleProvisionPayload> {
        // Trimming makes " abc " and "abc" the same id.
        return safeHubbleProvisionAllocate(backendApis, uniqueDeviceId.trim())
    }

    suspend fun confirmHubbleProvision(uniqueDeviceId: String): ApiResult<Unit> {
        return safeHubbleProvisionConfirm(backendApis, uniqueDeviceId.trim())
    }
}
