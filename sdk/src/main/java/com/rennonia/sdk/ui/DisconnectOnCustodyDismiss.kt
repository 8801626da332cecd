/*
 * Disconnects the EBT tag when custody is dismissed; any failure is logged as a warning and
 * swallowed, never rethrown.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.BagIdSdk
import io.github.aakira.napier.Napier

internal suspend fun disconnectOnCustodyDismiss() {
    runCatching { BagIdSdk.disconnectEbt() }.onFailure { e ->
        Napier.w("ManagedBleFlow disconnect on custody dismiss: ${e.message}")
    }
}
