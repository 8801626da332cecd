package com.rennonia.sdk

import androidx.compose.runtime.internal.StabilityInferred
import com.rennonia.sdk.host.BagIdTokenProvider
import com.rennonia.sdk.model.FederatedLoginRequest
import com.rennonia.sdk.model.LoginResponse
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.BagIdSdkException
import com.rennonia.sdk.models.InitResult
import com.rennonia.sdk.models.Journey
import com.rennonia.sdk.models.LoadJourneyRequest
import com.rennonia.sdk.models.UnavailableReason
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.BagIdSdkSession
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 0)
public object BagIdSdk {
    /**
     * Volatile so a provider set on one thread is seen by logins running on another.
     */
    @Volatile
    private var hostTokenProvider: BagIdTokenProvider? = null

    private suspend fun loginWithFederated(
        repos: NetworkRepositories,
        cfg: BagIdConfig,
    ): InitResult {
        // A non-empty token from the host provider wins; otherwise the configured provider is asked.
        val federated = try {
            (hostTokenProvider?.token()?.trim()?.takeIf { it.isNotEmpty() } ?: cfg.tokenProvider())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a token
            // provider failure.
            throw e
        } catch (e: Exception) {
            Napier.e("[v2_auth] tokenProvider failed: ${e.message}", e, "BagIdSdk")
            publishLastError("tokenProvider failed: ${e.message ?: e::class.simpleName}")
            return InitResult.Unavailable(reason = UnavailableReason.TOKEN_PROVIDER_FAILED)
        }
        // The configured provider's result is not trimmed or filtered, so a blank value can still
        // arrive here.
        if (federated.isBlank()) {
            Napier.w("[v2_auth] federated token is blank", tag = "BagIdSdk")
            publishLastError("Federated token is blank.")
            return InitResult.Unavailable(reason = UnavailableReason.TOKEN_PROVIDER_FAILED)
        }
        Napier.d("[v2_auth] attempting federated login", tag = "BagIdSdk")
        val loginRes = repos.authRepository.loginFederated(FederatedLoginRequest(federated))

        return when (loginRes) {
            is ApiResult.Error -> federatedLoginFailure(loginRes)
            is ApiResult.Success -> federatedLoginSuccess(repos, loginRes)
        }
    }

    private suspend fun federatedLoginFailure(login: ApiResult.Error): InitResult {
        // A missing HTTP code becomes 0, so it counts as a network error. Only 401 and 403 count
        // as a federation rejection.
        val code = login.httpCode ?: 0
        val reason = when (code) {
            401, 403 -> UnavailableReason.FEDERATION_REJECTED
            else -> UnavailableReason.NETWORK_ERROR
        }
        // Falls back to the raw error message when the formatted one is blank.
        val errText = login.formatUserMessage().ifBlank { login.message }
        publishLastError(errText)
        Napier.e(
            "[v2_auth] federated login failed: message=$errText http=$code",
            login.cause,
            "BagIdSdk",
        )
        return InitResult.Unavailable(reason = reason)
    }

    private fun federatedLoginSuccess(
        repos: NetworkRepositories,
        login: ApiResult.Success<LoginResponse>,
    ): InitResult {
        val data = login.data
        val access = data.accessToken
        // A successful response without an access token is treated as a rejection, not as a
        // network error.
        if (access.isNullOrBlank()) {
            Napier.e("[v2_auth] federated login response missing accessToken", tag = "BagIdSdk")
            return InitResult.Unavailable(reason = UnavailableReason.FEDERATION_REJECTED)
        }
        repos.applyBearerToken(access)
        BagIdSdkSession.accessToken = access
        // A blank or absent refresh token in the response keeps the previously stored one rather
        // than clearing it.
        BagIdSdkSession.refreshToken =
            data.refreshToken?.trim()?.takeIf { it.isNotEmpty() } ?: BagIdSdkSession.refreshToken
        Napier.d(
            "[v2_auth] federated login success: " +
                "accessTokenApplied=true hasRefresh=${!BagIdSdkSession.refreshToken.isNullOrEmpty()}",
            tag = "BagIdSdk",
        )
        return InitResult.Authenticated
    }

    public suspend fun loadJourney(
        request: LoadJourneyRequest,
    ): Result<Journey> {
        // Called outside the try, so its exception reaches the caller directly instead of becoming
        // a Result.failure.
        ensureConfigured()
        return try {
            loadJourneyOrFailure(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e("loadJourney failed: ${e.message}", e, "BagIdSdk")
            Result.failure(BagIdSdkException(e.message ?: "loadJourney failed", e))
        }
    }

}
