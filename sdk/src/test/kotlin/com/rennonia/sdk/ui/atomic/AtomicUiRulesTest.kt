/*
 * Checks the atomic UI's state rules without launching any activity: the store kept in shared
 * preferences, the reducers for tag-type selection and tag preparation, and the decision at a
 * service-info launch, including the retry of a consent record that failed. The store tests use
 * reflection to reach private fields, so they can force reloads from preferences and unset the app
 * context.
 */
package com.rennonia.sdk.ui.atomic

import android.content.Context
import com.rennonia.sdk.appContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AtomicUiRulesTest {
    /**
     * Clears PersistedAtomicUiStore's private cache by reflection, so that the next load() reads
     * shared preferences again instead of returning the object kept in memory.
     */
    private fun dropStoreCache() =
        PersistedAtomicUiStore::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(PersistedAtomicUiStore, null)

    @Test
    fun persistedStoreRoundTripsThroughPreferencesAndFallsBackOnBadJson() {
        // The store reads and writes through appContext, so it has to be set before save.
        appContext = RuntimeEnvironment.getApplication()
        val state = AtomicUiState(
            serviceInfoAcceptedAtEpochMs = 42L,
            rememberTagChoice = true,
            rememberedTagType = AtomicTagType.OTHER,
            skipPrepareTagTypes = setOf(AtomicTagType.BAGID),
        )
        PersistedAtomicUiStore.save(state)
        dropStoreCache()
        // A read before the app context is set gives defaults, and is not kept over the stored state.
        val contextField = Class.forName("com.rennonia.sdk.AndroidContextKt").getDeclaredField("appContext").apply { isAccessible = true }
        // Unsets the top-level appContext field behind the property by reflection.
        contextField.set(null, null)
        assertEquals(AtomicUiState(), PersistedAtomicUiStore.load())
        appContext = RuntimeEnvironment.getApplication()
        // Once the context is back, the saved state loads, which shows that the defaults read a
        // moment ago were not cached.
        assertEquals(state, PersistedAtomicUiStore.load())
        // Writes malformed JSON under the key the store reads.
        appContext.getSharedPreferences("bagid_sdk_atomic_ui", Context.MODE_PRIVATE)
            .edit().putString("atomic_ui_json", "{not json").commit()
        dropStoreCache()
        // Malformed stored JSON loads as the defaults instead of throwing.
        assertEquals(AtomicUiState(), PersistedAtomicUiStore.load())
        // Clears the stored state, so later tests start empty.
        PersistedAtomicUiStore.clear()
    }

    @Test
    fun selectAndPrepareReducers() {
        val remembered = AtomicUiState(rememberTagChoice = true, rememberedTagType = AtomicTagType.BAGID)
        // Confirming without "remember" drops the choice remembered earlier.
        val forgot = reduceSelectTagType(remembered, SelectTagTypeEvent.Confirmed(AtomicTagType.OTHER, false))
        // The result equals the default state, so both the remember flag and the remembered type
        // are dropped, even though OTHER was confirmed.
        assertEquals(AtomicUiState(), forgot.state)
        // Cancelling leaves the state unchanged.
        assertEquals(remembered, reduceSelectTagType(remembered, SelectTagTypeEvent.Cancelled).state)
        val skipped = reducePrepareTag(AtomicUiState(), AtomicTagType.OTHER, PrepareTagEvent.Skip).state
        assertEquals(setOf(AtomicTagType.OTHER), skipped.skipPrepareTagTypes)
        // Continue for a different type leaves the skip set as it was.
        assertEquals(skipped, reducePrepareTag(skipped, AtomicTagType.BAGID, PrepareTagEvent.Continue).state)
        // A top-level tagType wins over data.tagType, and it is matched after trimming and without
        // regard to case: " BagTag " gives OTHER.
        assertEquals(AtomicTagType.OTHER, parseTagTypeFromPayload("""{"tagType":" BagTag ","data":{"tagType":"bagid"}}"""))
        // A tag type that is not known gives null.
        assertNull(parseTagTypeFromPayload("""{"tagType":"rfid"}"""))
    }

    @Test
    fun serviceInfoDecisionsAndRetryOfAFailedRecord() = runBlocking {
        // The acceptance is already stored at 5 and the backend reports it recorded, so the UI is
        // skipped, the timestamp stays 5 instead of becoming 9, and the state is marked synced.
        val recordedElsewhere = resolveServiceInfoLaunch(AtomicUiState(serviceInfoAcceptedAtEpochMs = 5L), true, 9L)
        recordedElsewhere as ServiceInfoLaunchDecision.SkipUi
        assertEquals(5L, recordedElsewhere.state.serviceInfoAcceptedAtEpochMs)
        assertTrue(recordedElsewhere.state.serviceInfoBackendSynced)
        // With no local acceptance and nothing recorded on the backend, the UI is shown.
        assertTrue(resolveServiceInfoLaunch(AtomicUiState(), false, 9L) is ServiceInfoLaunchDecision.ShowUi)
        // An accept whose record fails is kept locally, unsynced; the next launch skips the UI and
        // records it again.
        val store = InMemoryAtomicUiStore()
        val gateway = PlaceholderServiceInfoConsentGateway(postSucceeds = false)
        // Accepts at 7 while the gateway's post fails.
        applyServiceInfoAccepted(store, gateway, 7L)
        assertFalse(store.load().serviceInfoBackendSynced)
        gateway.postSucceeds = true
        // The retry happens at launch: retryPost is set, the post now succeeds, and the state
        // becomes synced while keeping the first timestamp of 7.
        val next = resolveServiceInfoLaunchWithGateway(store, gateway, 8L)
        assertTrue(next is ServiceInfoLaunchDecision.SkipUi && next.retryPost)
        assertTrue(store.load().serviceInfoBackendSynced)
        assertEquals(7L, store.load().serviceInfoAcceptedAtEpochMs)
    }
}
