package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.BleAuthHandshakeMock
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.BagIdState
import com.rennonia.sdk.models.InitResult
import com.rennonia.sdk.models.UnavailableReason
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.BackendApiConfig
import com.rennonia.sdk.network.BagIdSdkSession
import com.rennonia.sdk.network.SessionStoreException
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories
import com.rennonia.sdk.network.repository.RepositoryFactory
import com.rennonia.sdk.ui.initUnavailableUserMessage
import com.rennonia.sdk.ui.atomic.AtomicUi
import com.rennonia.sdk.ui.atomic.AtomicUiSnapshot
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Initialization runs under initMutex; clearSession and the UI helpers do not take it.
 */
object BagIdSdk {

    @Volatile
    private var config: BagIdConfig? = null

    /**
     * Serializes initialize() so two calls cannot both close and replace networkRepositories.
     */
    private val initMutex = Mutex()

    private var networkRepositories: NetworkRepositories? = null

    private val _state = MutableStateFlow(BagIdState(false, false, null, null, null, null))

    suspend fun initialize(): InitResult = initMutex.withLock {
        try {
            initializeLocked()
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            Napier.e("initialize() failed: ${e.message}", e, tag = "BagIdSdk")
            // A session store failure maps to SECURE_STORAGE_UNAVAILABLE; every other exception
            // maps to NETWORK_ERROR.
            val reason = when (e) {
                is SessionStoreException -> UnavailableReason.SECURE_STORAGE_UNAVAILABLE
                else -> UnavailableReason.NETWORK_ERROR
            }
            // When the exception has no message, lastError falls back to the reason name, e.g.
            // "NETWORK_ERROR".
            _state.update {
                it.copy(
                    isInitialized = false,
                    lastError = e.message ?: reason.name,
                )
            }
            InitResult.Unavailable(reason)
        }
    }

    private suspend fun initializeLocked(): InitResult {
        emitAnalytics("initialize_requested", null)
        ensureSdkPlatformReadyBeforeSession()

        // Without configure() this returns before any session or network state is touched.
        val cfg = config ?: run {
            Napier.e("initialize() called before configure()", tag = "BagIdSdk")
            _state.update {
                it.copy(
                    isInitialized = false,
                    lastError = "BagIdSdk.configure() must be called first.",
                    tagMetadata = bleSdk.state.value.lastError,
                )
            }
            return InitResult.Unavailable(UnavailableReason.NETWORK_ERROR)
        }

        // A store read failure returns at once, before any repositories exist, and leaves _state
        // unchanged.
        restorePersistedSession()?.let { return it }

        // Only presence flags are logged, never token values.
        val hadAccess = !BagIdSdkSession.accessToken.isNullOrBlank()
        val hadRefresh = !BagIdSdkSession.refreshToken.isNullOrBlank()
        Napier.d(
            "[v2_auth] secure store restore: hasAccess=$hadAccess hasRefresh=$hadRefresh " +
                "hasClientCert=${BagIdSdkSession.hasClientCertificate()}",
            tag = "BagIdSdk",
        )

        // Earlier repositories are closed first, so a repeated initialize() does not keep two sets
        // open; the field stays null unless this run succeeds.
        networkRepositories?.close()
        networkRepositories = null

        val apiConfig = BackendApiConfig(
            apiBaseUrl = cfg.apiBaseUrl.trim(),
            sourceApp = cfg.sourceAppKey,
        )
        Napier.d("[v2_auth] initialize(): refresh/federated auth + certificate", tag = "BagIdSdk")
        val repos = RepositoryFactory.create(apiConfig)
        val authResult = authenticateWithRefreshOrFederated(repos, cfg)
        // On auth failure, the in-memory and stored sessions are both wiped. A lastError already
        // set while authenticating is kept; otherwise a message is built from the reason.
        if (authResult is InitResult.Unavailable) {
            repos.close()
            BagIdSdkSession.clear()
            clearPersistedSessionQuietly()
            _state.update {
                if (it.lastError.isNullOrBlank()) {
                    it.copy(
                        isInitialized = false,
                        lastError = initUnavailableUserMessage(authResult.reason, null),
                    )
                } else {
                    it.copy(isInitialized = false)
                }
            }
            return authResult
        }

        // A certificate restored from the store is reused; one is issued only when none is held.
        if (!BagIdSdkSession.hasClientCertificate()) {
            when (val certResult = repos.certificateRepository.issueClientCertificateWithoutCsr()) {
                is ApiResult.Success -> {
                    // The session keeps its own copy of the DER chain, not the response's array.
                    BagIdSdkSession.clientCertificateChainDer = certResult.data.certificateChain.value.copyOf()
                }
                is ApiResult.Error -> {
                    repos.close()
                    BagIdSdkSession.clear()
                    clearPersistedSessionQuietly()
                    Napier.e(
                        "initialize(): device client certificate failed: ${certResult.message}",
                        certResult.cause,
                        tag = "BagIdSdk",
                    )
                    // A blank formatted message falls back to a fixed text.
                    val certDetail = formatUserMessage(certResult).ifBlank {
                        "Client certificate issuance failed."
                    }
                    publishLastError(certDetail)
                    _state.update {
                        it.copy(
                            isInitialized = false,
                            lastError = certDetail,
                        )
                    }
                    return InitResult.Unavailable(UnavailableReason.NETWORK_ERROR)
                }
            }
        }

        // Saved after the certificate step so the stored session includes it. A save failure is
        // only logged and does not fail initialization.
        persistSessionQuietly()
        Napier.d(
            "[v2_auth] secure store save: hasAccess=${!BagIdSdkSession.accessToken.isNullOrBlank()} " +
                "hasRefresh=${!BagIdSdkSession.refreshToken.isNullOrBlank()} " +
                "hasClientCert=${BagIdSdkSession.hasClientCertificate()}",
            tag = "BagIdSdk",
        )

        networkRepositories = repos
        // One snapshot, so deviceInfo and tagMetadata come from the same BLE state.
        val tagSnap = bleSdk.state.value
        _state.update {
            it.copy(
                isInitialized = true,
                isLoading = false,
                deviceInfo = tagSnap.connectedDevice?.toFacadeDeviceInfo(),
                lastError = null,
                tagMetadata = tagSnap.lastError,
            )
        }
        Napier.d(
            "initialize(): authenticated; cert chain bytes=${BagIdSdkSession.clientCertificateChainDer?.size}",
            tag = "BagIdSdk",
        )
        return InitResult.Authenticated
    }

    private fun restorePersistedSession(): InitResult? {
        return try {
            BagIdSdkSession.restoreFromSecureStore()
            null
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            Napier.e("Secure session store unavailable: ${e.message}", e, tag = "BagIdSdk")
            InitResult.Unavailable(UnavailableReason.SECURE_STORAGE_UNAVAILABLE)
        }
    }

    private fun persistSessionQuietly() {
        try {
            BagIdSdkSession.persistToSecureStore()
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            Napier.w("Could not persist session to secure storage: ${e.message}", e, tag = "BagIdSdk")
        }
    }

    private fun clearPersistedSessionQuietly() {
        try {
            BagIdSdkSession.clearSecureStore()
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            Napier.w("Could not clear secure storage: ${e.message}", e, tag = "BagIdSdk")
        }
    }

    fun clearSession() {
        BagIdSdkSession.clear()
        clearPersistedSessionQuietly()
        BleAuthHandshakeMock.clear()
        networkRepositories?.close()
        networkRepositories = null
        _state.update {
            it.copy(
                isInitialized = false,
                isLoading = false,
                lastError = null,
            )
        }
        Napier.d("clearSession(): SDK session and secure store cleared", tag = "BagIdSdk")
    }

    fun getAtomicUiSnapshot(): AtomicUiSnapshot = AtomicUi.snapshot()

    fun clearAtomicUiState() {
        AtomicUi.clearState()
        Napier.d("clearAtomicUiState(): atomic UI prefs cleared", tag = "BagIdSdk")
    }
}
