/*
 * Forwards four EBT requests to the backend in the same way: each request goes unchanged to one
 * ebtApi endpoint along with the app key captured at construction, and safeApiCall turns the
 * outcome into an ApiResult. The class keeps no other state, and the code itself sets no order
 * between the calls.
 */
package com.rennonia.sdk.network.repository

import com.rennonia.sdk.model.EbtAuthorizationRequest
import com.rennonia.sdk.model.EbtAuthorizationResponse
import com.rennonia.sdk.model.EbtCustodyProofRequest
import com.rennonia.sdk.model.EbtLockLookupRequest
import com.rennonia.sdk.model.EbtLockLookupResponse
import com.rennonia.sdk.model.EbtUnlockRequest
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.api.BackendApis
import com.rennonia.sdk.network.safeApiCall

/**
 * Repository for EBT operations.
 * Wraps V2 endpoints from EBTApi for lock lookup, custody proof, authorization, and unlock.
 */
class EbtRepository(
    private val backendApis: BackendApis
) {
    /**
     * Read once when the repository is built, so every call below sends the same key.
     */
    private val sourceAppKey: String = backendApis.config.sourceAppKey

    suspend fun lookupLock(request: EbtLockLookupRequest): ApiResult<EbtLockLookupResponse> =
        safeApiCall { backendApis.ebtApi.v2EbtLookupsPost(sourceAppKey, request) }

    /**
     * With a Unit result, success carries no data beyond the ApiResult itself, as with
     * unlockDevice.
     */
    suspend fun submitCustodyProof(request: EbtCustodyProofRequest): ApiResult<Unit> =
        safeApiCall { backendApis.ebtApi.v2EbtCustodyProofsPost(sourceAppKey, request) }

    suspend fun authorize(request: EbtAuthorizationRequest): ApiResult<EbtAuthorizationResponse> =
        safeApiCall { backendApis.ebtApi.v2EbtAuthorizationsPost(sourceAppKey, request) }

    suspend fun unlockDevice(request: EbtUnlockRequest): ApiResult<Unit> =
        safeApiCall { backendApis.ebtApi.postV2EbtUnlocks(sourceAppKey, request) }

}
