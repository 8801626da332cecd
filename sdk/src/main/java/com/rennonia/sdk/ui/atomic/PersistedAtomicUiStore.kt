package com.rennonia.sdk.ui.atomic

import android.content.Context
import android.content.SharedPreferences
import com.rennonia.sdk.requireInitializedAppContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Android SharedPreferences-backed durable atomic UI state store.
 */
object PersistedAtomicUiStore : AtomicUiStore {
    private const val preferencesName = "bagid_sdk_atomic_ui"
    private const val stateKey = "atomic_ui_json"
    private val json = Json
    private var cache: AtomicUiState? = null

    override fun load(): AtomicUiState {
        // The first result read with the app context is cached, so a failed or empty read is not
        // retried from disk; defaults read before the context exists are not kept.
        cache?.let { return it }
        val loaded = loadDisk() ?: AtomicUiState()
        if (prefsOrNull() != null) cache = loaded
        return loaded
    }

    override fun save(state: AtomicUiState) {
        cache = state
        saveDisk(state)
    }

    override fun clear() {
        cache = AtomicUiState()
        clearDisk()
    }

    /**
     * Null when the app context isn't initialized; disk steps then skip silently and only the
     * cache changes.
     */
    private fun prefsOrNull(): SharedPreferences? =
        runCatching { requireInitializedAppContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE) }
            .getOrNull()

    private fun loadDisk(): AtomicUiState? {
        val raw = prefsOrNull()?.getString(stateKey, null) ?: return null
        // Undecodable stored JSON yields null, so load falls back to defaults.
        return runCatching { json.decodeFromString<AtomicUiState>(raw) }.getOrNull()
    }

    private fun saveDisk(state: AtomicUiState) {
        prefsOrNull()
            ?.edit()
            ?.putString(stateKey, json.encodeToString(state))
            ?.apply()
    }

    private fun clearDisk() {
        prefsOrNull()
            ?.edit()
            ?.remove(stateKey)
            ?.apply()
    }
}
