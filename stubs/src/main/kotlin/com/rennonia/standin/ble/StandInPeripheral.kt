// Stand-in for Kable's Android peripheral: the connection to one stand-in tag of StandInBleRadio
// (made by the Kable replacement's Peripheral(advertisement) { ... }).
package com.rennonia.standin.ble

import com.juul.kable.AndroidPeripheral
import com.juul.kable.Characteristic
import com.juul.kable.NotConnectedException
import com.juul.kable.State
import com.juul.kable.WriteType
import com.juul.kable.logs.Logging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import java.util.logging.Logger

/** ATT MTU before any negotiation. */
private const val DEFAULT_ATT_MTU = 23

class StandInPeripheral internal constructor(
    val identifier: String,
    private val logLevel: Logging.Level,
    private val onServicesDiscovered: suspend (AndroidPeripheral) -> Unit,
) : AndroidPeripheral {
    private val mutableState = MutableStateFlow<State>(State.Disconnected())
    private val mutableMtu = MutableStateFlow<Int?>(null)

    @Volatile
    private var tag: StandInBleTag? = null

    @Volatile
    private var connectionScope: CoroutineScope? = null

    override val state: StateFlow<State> = mutableState.asStateFlow()
    override val mtu: StateFlow<Int?> = mutableMtu.asStateFlow()

    override suspend fun connect(): CoroutineScope {
        connectionScope?.takeIf { state.value is State.Connected }?.let { return it }
        if (!StandInBleRadio.isAvailable()) throw NotConnectedException("Bluetooth is unavailable")
        val target = StandInBleRadio.tag(identifier)
            ?: throw NotConnectedException("Peripheral $identifier is not in range")
        mutableState.value = State.Connecting.Bluetooth
        target.attach(this)
        tag = target
        mutableState.value = State.Connecting.Services
        try {
            onServicesDiscovered(this)
        } catch (e: Exception) {
            disconnect()
            throw e
        }
        val scope = CoroutineScope(SupervisorJob())
        connectionScope = scope
        mutableState.value = State.Connected(scope)
        log(Logging.Level.Events) { "connected to $identifier" }
        return scope
    }

    override suspend fun disconnect() {
        if (tag == null) return
        mutableState.value = State.Disconnecting
        end()
        log(Logging.Level.Events) { "disconnected from $identifier" }
    }

    /** The tag ended the connection. */
    internal fun linkLost() {
        if (tag == null) return
        end()
        log(Logging.Level.Events) { "$identifier dropped the connection" }
    }

    private fun end() {
        tag?.detach(this)
        tag = null
        mutableMtu.value = null
        connectionScope?.cancel()
        connectionScope = null
        mutableState.value = State.Disconnected()
    }

    override suspend fun read(characteristic: Characteristic): ByteArray {
        val value = connectedTag().read(characteristic)
        log(Logging.Level.Data) { "read $characteristic -> ${value.size} bytes" }
        return value
    }

    override suspend fun write(characteristic: Characteristic, data: ByteArray, writeType: WriteType) {
        log(Logging.Level.Data) { "write $characteristic <- ${data.size} bytes ($writeType)" }
        connectedTag().write(characteristic, data, writeType)
    }

    /**
     * Unlike Kable, whose observe flow can be collected before a connection and subscribes again
     * after each reconnect, this stub subscribes only once, when collection starts. Collecting
     * while disconnected fails with NotConnectedException. After the link ends the flow stays open
     * but gets no more values, because detach on the tag removes this peripheral's subscriptions.
     */
    override fun observe(characteristic: Characteristic, onSubscription: suspend () -> Unit): Flow<ByteArray> = callbackFlow {
        val subscription = connectedTag().subscribe(this@StandInPeripheral, characteristic) { trySend(it) }
        onSubscription()
        awaitClose { subscription.close() }
    }

    override suspend fun requestMtu(mtu: Int): Int {
        val granted = mtu.coerceIn(DEFAULT_ATT_MTU, connectedTag().maxMtu)
        mutableMtu.value = granted
        log(Logging.Level.Events) { "MTU $granted (asked $mtu)" }
        return granted
    }

    private fun connectedTag(): StandInBleTag =
        tag ?: throw NotConnectedException("Not connected to $identifier")

    private fun log(level: Logging.Level, message: () -> String) {
        if (logLevel >= level) Logger.getLogger("com.juul.kable").info("Kable stand-in: ${message()}")
    }

    override fun toString(): String = "StandInPeripheral($identifier)"
}
