package com.rennonia.sdk

import com.rennonia.sdk.model.LoginResponse
import com.rennonia.sdk.model.RefreshTokenRequest
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.InitResult
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.BagIdSdkSession
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.isUnauthorized
import com.rennonia.sdk.network.jwtExpired
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object BagIdSdk {
    /**
     * Volatile so a config written on one thread is seen by recovery on another.
     */
    @Volatile
    private var config: BagIdConfig? = null
    private val initMutex = Mutex()

    private suspend fun authenticateWithRefreshOrFederated(repos: NetworkRepositories, cfg: BagIdConfig): InitResult {
        val hasRefresh = BagIdSdkSession.refreshToken?.trim().orEmpty().isNotEmpty()
        Napier.d("[v2_auth] auth start: hasRefresh=$hasRefresh", tag = "BagIdSdk")
        return when (tryRefreshTokenLogin(repos)) {
            RefreshLoginOutcome.Authenticated -> InitResult.Authenticated
            RefreshLoginOutcome.ContinueToFederated -> loginWithFederated(repos, cfg)
        }
    }

    private suspend fun <T : Any> callWithSessionRetry(
        repos: NetworkRepositories,
        label: String,
        call: suspend () -> ApiResult<T>,
    ): ApiResult<T> {
        if (jwtExpired(BagIdSdkSession.accessToken)) {
            Napier.w("$label: access token expired; recovering session before call", tag = "BagIdSdk")
            // Serialized on initMutex so concurrent callers never run re-authentication in
            // parallel.
            val recovered = initMutex.withLock { recoverExpiredSessionLocked(repos) }
            // Failure is only logged; the call still runs with the expired token and may be
            // recovered again on 401.
            if (!recovered) {
                Napier.e("$label: session recovery failed for expired token", tag = "BagIdSdk")
            }
        }

        val first = call()
        // Only an unauthorized error triggers recovery; success and other errors return untouched.
        if (first !is ApiResult.Error || !first.isUnauthorized) return first

        Napier.w(
            "$label: ${first.formatUserMessage()} — recovering session",
            tag = "BagIdSdk",
        )
        val recovered = initMutex.withLock { recoverExpiredSessionLocked(repos) }
        if (!recovered) {
            Napier.e("$label: session recovery failed; returning original error", tag = "BagIdSdk")
            return first
        }
        Napier.d("$label: retrying after session recovery", tag = "BagIdSdk")
        // A single retry; a second unauthorized result is returned as is, with no further
        // recovery.
        return call()
    }

    /** Caller must hold [initMutex]. Re-authenticates via refresh token or federated login and persists the session on success. */
    private suspend fun recoverExpiredSessionLocked(repos: NetworkRepositories): Boolean {
        // Without a stored config there is nothing to re-authenticate with, so recovery fails.
        val cfg = config ?: return false
        return when (val result = authenticateWithRefreshOrFederated(repos, cfg)) {
            is InitResult.Authenticated -> {
                persistSessionQuietly()
                true
            }
            is InitResult.Unavailable -> {
                Napier.w("[v2_auth] session recovery unavailable: ${result.reason}", tag = "BagIdSdk")
                false
            }
        }
    }

    private suspend fun tryRefreshTokenLogin(repos: NetworkRepositories): RefreshLoginOutcome {
        val refresh = BagIdSdkSession.refreshToken?.trim()
        // A whitespace-only refresh token counts as absent.
        if (refresh.isNullOrEmpty()) {
            Napier.d("[v2_auth] no refresh token available; using federated login", tag = "BagIdSdk")
            return RefreshLoginOutcome.ContinueToFederated
        }
        Napier.d("[v2_auth] attempting refresh token login", tag = "BagIdSdk")
        return when (val refreshed = repos.authRepository.refreshToken(RefreshTokenRequest(refreshToken = refresh))) {
            is ApiResult.Success -> applyRefreshTokenSuccess(repos, refresh, refreshed)
            is ApiResult.Error -> {
                // Any refresh error, whatever its HTTP code, falls back to federated login rather
                // than failing.
                Napier.w("[v2_auth] refresh failed, fallback to federated (http=${refreshed.httpCode} message=${refreshed.message})", tag = "BagIdSdk")
                RefreshLoginOutcome.ContinueToFederated
            }
        }
    }

    private fun applyRefreshTokenSuccess(
        repos: NetworkRepositories,
        refresh: String,
        refreshed: ApiResult.Success<LoginResponse>,
    ): RefreshLoginOutcome {
        val refreshedAccess = refreshed.data.accessToken
        // A success without a usable access token is treated like a failed refresh.
        if (refreshedAccess.isNullOrBlank()) {
            Napier.w("[v2_auth] refresh response missing access token; falling back to federated", tag = "BagIdSdk")
            return RefreshLoginOutcome.ContinueToFederated
        }
        // The bearer token is applied to the repositories before the session fields are updated.
        repos.applyBearerToken(refreshedAccess)
        BagIdSdkSession.accessToken = refreshedAccess
        // Keep the previous refresh token when the response carries none.
        BagIdSdkSession.refreshToken = refreshed.data.refreshToken?.trim()?.takeIf { it.isNotEmpty() } ?: refresh
        Napier.d("[v2_auth] refresh success: accessTokenApplied=true refreshRetained=true", tag = "BagIdSdk")
        return RefreshLoginOutcome.Authenticated
    }

    private enum class RefreshLoginOutcome { Authenticated, ContinueToFederated }
}
