package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession
import com.juul.kable.State
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Observes Kable's `peripheralState` for the new session and drops the session
 * when the device stays disconnected after a short debounce.
 */
internal fun BagIdBleTagV21.observePeripheralState(
    deviceId: String,
    newSession: DeviceSession
) {
    var hasBeenConnected = false
    scope.launch {
        newSession.peripheralState.collect { connectionState ->
            when (connectionState) {
                is State.Connected -> {
                    hasBeenConnected = true
                    // A reconnect inside the 500 ms window cancels the pending check, so the
                    // session is kept.
                    pendingDisconnectJob?.cancel()
                    pendingDisconnectJob = null
                }
                is State.Disconnected -> {
                    // Ignore a Disconnected emitted before the first Connected.
                    if (!hasBeenConnected) return@collect

                    // Each new Disconnected restarts the debounce; only the latest check runs.
                    pendingDisconnectJob?.cancel()
                    pendingDisconnectJob = scope.launch {
                        // Wait 500ms, then re-check the state to filter out transient drops.
                        Napier.w(
                            "V21 device $deviceId disconnect notify — debouncing 500ms",
                            tag = "BLE_SDK_V21"
                        )
                        delay(500)
                        // Holding opMutex keeps the check-and-clear from interleaving with other
                        // operations on session.
                        opMutex.withLock {
                            // Skip if session was replaced meanwhile, so a stale observer never
                            // clears a newer session.
                            if (session === newSession) {
                                if (newSession.peripheralState.value is State.Connected) {
                                    Napier.d("V21 disconnect was transient; keeping session", tag = "BLE_SDK_V21")
                                } else {
                                    Napier.w("V21 device $deviceId disconnected unexpectedly", tag = "BLE_SDK_V21")
                                    session = null
                                    _state.update {
                                        it.copy(null, "Device disconnected unexpectedly")
                                    }
                                }
                            }
                        }
                        // Ends this job as a cancellation rather than a failure, after the check
                        // completes either way.
                        throw CancellationException("EBT V21 disconnect observer done")
                    }
                }
                else -> { /* Connecting / Disconnecting — no action */
                }
            }
        }
    }
}
