/*
 * Holds a custody prompt session, a reconnect banner, record locator and surname text, a coroutine
 * scope and callbacks together as one value.
 */
package com.rennonia.sdk.ui

import kotlinx.coroutines.CoroutineScope

internal data class ManagedBleCustodyFormHostModel(
    val session: CustodyPromptSession?,
    val bleReconnectBanner: String?,
    val pnr: String,
    val surname: String,
    val scope: CoroutineScope,
    val callbacks: ManagedBleCustodyFormHostCallbacks,
)
