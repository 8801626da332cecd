/*
 * Decides at launch whether to show the Service Info consent UI by combining the gateway's backend
 * status with the cached AtomicUiState, then persists the outcome. The gateway variant fetches the
 * status, runs the pure resolver, saves on skip and retries the POST once when needed.
 * applyServiceInfoAccepted posts first and caches the result, keeping any earlier acceptance
 * timestamp.
 */
package com.rennonia.sdk.ui.atomic

/**
 * Reducers for Service Info consent — combine backend recorded status with the persisted cache.
 */

fun resolveServiceInfoLaunch(
    state: AtomicUiState,
    recordedOnBackend: Boolean,
    nowEpochMs: Long,
): ServiceInfoLaunchDecision {
    // Backend record wins and the state is marked synced, but an existing timestamp is kept:
    // cached 1000 with now 5000 stays 1000.
    if (recordedOnBackend) {
        val next = state.copy(
            serviceInfoAcceptedAtEpochMs = state.serviceInfoAcceptedAtEpochMs ?: nowEpochMs,
            serviceInfoBackendSynced = true,
        )
        return ServiceInfoLaunchDecision.SkipUi(
            state = next,
            resultJson = atomicUiServiceInfoSuccessJson(accepted = true, alreadyRecorded = true),
            retryPost = false,
        )
    }
    // Accepted locally but not reported by the backend, so skip the UI and ask for a retry only if
    // no earlier POST synced.
    if (state.serviceInfoAccepted) {
        return ServiceInfoLaunchDecision.SkipUi(
            state = state,
            resultJson = atomicUiServiceInfoSuccessJson(accepted = true, alreadyRecorded = true),
            retryPost = !state.serviceInfoBackendSynced,
        )
    }
    return ServiceInfoLaunchDecision.ShowUi(state)
}

fun reduceServiceInfoAccepted(
    state: AtomicUiState,
    nowEpochMs: Long,
    postSucceeded: Boolean,
): AtomicUiState =
    state.copy(
        serviceInfoAcceptedAtEpochMs = state.serviceInfoAcceptedAtEpochMs ?: nowEpochMs,
        serviceInfoBackendSynced = postSucceeded,
    )

/** Reads backend status + store; when UI is skipped, saves the state and retries the POST if needed. */
suspend fun resolveServiceInfoLaunchWithGateway(
    store: AtomicUiStore,
    gateway: ServiceInfoConsentGateway,
    nowEpochMs: Long,
): ServiceInfoLaunchDecision {
    // A failed fetch counts as not recorded, leaving the cache to decide.
    val recordedOnBackend = gateway.fetchRecorded().getOrDefault(false)
    val decision = resolveServiceInfoLaunch(store.load(), recordedOnBackend, nowEpochMs)
    if (decision is ServiceInfoLaunchDecision.SkipUi) {
        // Save before retrying so the state persists even if the POST fails; only a successful
        // retry rewrites it as synced.
        store.save(decision.state)
        if (decision.retryPost) {
            gateway.recordAccepted().onSuccess {
                store.save(decision.state.copy(serviceInfoBackendSynced = true))
            }
        }
    }
    return decision
}

/** POST accept, update local cache. */
suspend fun applyServiceInfoAccepted(
    store: AtomicUiStore,
    gateway: ServiceInfoConsentGateway,
    nowEpochMs: Long,
): String {
    // A failed POST is still cached as accepted but unsynced, and the caller still gets the
    // success JSON.
    val post = gateway.recordAccepted()
    val next = reduceServiceInfoAccepted(
        store.load(),
        nowEpochMs,
        postSucceeded = post.isSuccess,
    )
    store.save(next)
    return atomicUiServiceInfoSuccessJson(accepted = true, alreadyRecorded = false)
}
