/*
 * Turns disconnect notifications from one device session's state flow into a delayed
 * unexpected-disconnect call on the tag, cancelled if the device reconnects first.
 */
package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession
import com.juul.kable.State

import io.github.aakira.napier.Napier

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * sawConnected is a Ref whose value is shared with whoever created it, and this code only ever
 * sets it to true.
 */
internal class BagIdBleTagDisconnectCollector(
    private val sawConnected: Ref.BooleanRef,
    private val tag: BagIdBleTag,
    private val deviceId: String,
    private val newSession: DeviceSession,
) : FlowCollector<State> {
    override suspend fun emit(value: State) {
        when (value) {
            is State.Connected -> {
                sawConnected.element = true
                // A reconnect within the 500 ms window cancels the pending handler, so a brief
                // drop never reaches handleUnexpectedDisconnect.
                tag.pendingDisconnectJob?.cancel()
                tag.pendingDisconnectJob = null
            }
            is State.Disconnected -> {
                // Ignore disconnects before a connection was seen; debounce the rest.
                if (sawConnected.element) {
                    // Repeated Disconnected emissions restart the window, so only the last one
                    // fires, 500 ms after it.
                    tag.pendingDisconnectJob?.cancel()
                    tag.pendingDisconnectJob = tag.scope.launch {
                        Napier.w("Device $deviceId disconnect notify — debouncing 500ms", tag = "BLE_SDK")
                        delay(500)
                        tag.handleUnexpectedDisconnect(newSession, deviceId)
                    }
                }
            }
            else -> {}
        }
    }
}
