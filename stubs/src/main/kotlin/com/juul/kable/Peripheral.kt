// Stand-in for Kable's com.juul.kable.Peripheral, AndroidPeripheral, PeripheralBuilder, State and
// NotConnectedException: a peripheral made by Peripheral(advertisement) talks to the stand-in tag of
// StandInBleRadio that carries the advertisement's identifier.
package com.juul.kable

import com.juul.kable.logs.Logging
import com.rennonia.standin.ble.StandInPeripheral
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import java.io.IOException

/** Connection state of a peripheral. */
public sealed class State {
    public sealed class Connecting : State() {
        public data object Bluetooth : Connecting()
        public data object Services : Connecting()
    }

    /** Connected; [scope] lives as long as the connection. */
    public class Connected(public val scope: CoroutineScope) : State() {
        override fun toString(): String = "Connected"
    }

    public data object Disconnecting : State()

    public class Disconnected : State() {
        override fun toString(): String = "Disconnected"
    }
}

/** A GATT operation needed a connection that isn't there. */
public class NotConnectedException(message: String? = null, cause: Throwable? = null) : IOException(message, cause)

public interface Peripheral {
    public val state: StateFlow<State>

    /** Connects, discovers services (running the builder's onServicesDiscovered action); returns the connection scope. */
    public suspend fun connect(): CoroutineScope
    public suspend fun disconnect()
    public suspend fun read(characteristic: Characteristic): ByteArray
    public suspend fun write(characteristic: Characteristic, data: ByteArray, writeType: WriteType = WriteType.WithoutResponse)

    /** Subscribes to notifications of [characteristic]; [onSubscription] runs once the subscription stands. */
    public fun observe(characteristic: Characteristic, onSubscription: suspend () -> Unit = {}): Flow<ByteArray>
}

public interface AndroidPeripheral : Peripheral {
    /** Negotiated ATT MTU, null until negotiated. */
    public val mtu: StateFlow<Int?>

    /** Asks for an ATT MTU; returns the one granted. */
    public suspend fun requestMtu(mtu: Int): Int
}

/** The peripheral as seen from the builder's onServicesDiscovered action. */
public class ServicesDiscoveredPeripheral internal constructor(private val peripheral: AndroidPeripheral) {
    public suspend fun requestMtu(mtu: Int): Int = peripheral.requestMtu(mtu)
}

public class PeripheralBuilder internal constructor() {
    internal val logging = Logging()
    internal var onServicesDiscovered: suspend ServicesDiscoveredPeripheral.() -> Unit = {}

    public fun logging(init: Logging.() -> Unit) {
        logging.init()
    }

    public fun onServicesDiscovered(action: suspend ServicesDiscoveredPeripheral.() -> Unit) {
        onServicesDiscovered = action
    }
}

public fun Peripheral(advertisement: Advertisement, builderAction: PeripheralBuilder.() -> Unit = {}): Peripheral {
    val builder = PeripheralBuilder().apply(builderAction)
    return StandInPeripheral(advertisement.identifier, builder.logging.level) { builder.onServicesDiscovered(ServicesDiscoveredPeripheral(it)) }
}
