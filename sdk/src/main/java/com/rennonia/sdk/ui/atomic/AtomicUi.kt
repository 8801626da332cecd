/*
 * Routes each step of the tag-type selection, tag preparation and service-info flows to helper
 * functions, passing in the current store, consent gateway and clock. These three hooks are
 * mutable internal vars that are read again on every call, so replacing one changes every later
 * call until resetHooksForTests restores the defaults. Cancel methods build their result directly
 * and never touch the store.
 */
package com.rennonia.sdk.ui.atomic

import com.rennonia.sdk.ui.map.MapFlowSessionResult
import kotlinx.datetime.Clock

object AtomicUi {
    internal var store: AtomicUiStore = PersistedAtomicUiStore
    internal var consentGateway: ServiceInfoConsentGateway =
        PlaceholderServiceInfoConsentGateway()
    /**
     * Wrapped in a lambda so the time is read when each service-info call runs, not when the
     * object is created.
     */
    internal var nowEpochMs: () -> Long = { Clock.System.now().toEpochMilliseconds() }

    fun snapshot(): AtomicUiSnapshot = store.load().toSnapshot()

    /**
     * Gateways other than the placeholder keep their consent state unchanged here.
     */
    fun clearState() {
        store.clear()
        // Only the placeholder gateway keeps consent state locally.
        (consentGateway as? PlaceholderServiceInfoConsentGateway)?.recorded = false
    }

    fun finishSelectTagType(event: SelectTagTypeEvent): String = applySelectTagType(store, event)
    /**
     * These wrappers only build the event, so every confirm or cancel goes through
     * finishSelectTagType.
     */
    fun confirmSelectTagType(tagType: AtomicTagType, rememberChoice: Boolean): String =
        finishSelectTagType(SelectTagTypeEvent.Confirmed(tagType, rememberChoice))
    fun cancelSelectTagType(): String = finishSelectTagType(SelectTagTypeEvent.Cancelled)

    fun finishPrepareTag(tagType: AtomicTagType, event: PrepareTagEvent): String =
        applyPrepareTag(store, tagType, event)
    fun continuePrepareTag(tagType: AtomicTagType): String =
        finishPrepareTag(tagType, PrepareTagEvent.Continue)
    fun skipPrepareTag(tagType: AtomicTagType): String =
        finishPrepareTag(tagType, PrepareTagEvent.Skip)
    /**
     * Loads a fresh snapshot on each call, so it reflects the latest skip choice saved by the
     * store.
     */
    fun shouldSkipPrepare(tagType: AtomicTagType): Boolean =
        snapshot().skipPrepareTagTypes.contains(tagType)
    fun cancelPrepareTag(): String = atomicUiCancelledJson("PREPARE_TAG")

    fun cancelServiceInfo(): String = atomicUiCancelledJson("SERVICE_INFO")

    suspend fun resolveServiceInfo(): ServiceInfoLaunchDecision? =
        resolveServiceInfoLaunchWithGateway(store, consentGateway, nowEpochMs())

    suspend fun acceptServiceInfo(): String? =
        applyServiceInfoAccepted(store, consentGateway, nowEpochMs())

    /**
     * A null result means the session is Ready; a non-null result is the failure JSON to hand back
     * to the caller.
     */
    suspend fun prepareServiceInfoSession(request: ServiceInfoLaunchRequest): String? =
        when (val prepared = prepareAtomicUiSession(
            apiBaseUrl = request.apiBaseUrl,
            sourceAppKey = request.sourceAppKey,
            federatedToken = request.federatedToken,
        )) {
            is MapFlowSessionResult.Ready -> null
            is MapFlowSessionResult.Failure -> prepared.resultJson
        }

    /**
     * Must match the initial values above, or tests will run against different defaults than
     * production.
     */
    internal fun resetHooksForTests() {
        store = PersistedAtomicUiStore
        consentGateway = PlaceholderServiceInfoConsentGateway()
        nowEpochMs = { Clock.System.now().toEpochMilliseconds() }
    }
}
