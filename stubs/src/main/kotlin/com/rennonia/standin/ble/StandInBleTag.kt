// Stand-in for a physical BLE tag: its advertisement and GATT server. Subclasses (one per tag
// generation) declare per characteristic what a read answers, what a write does and what a
// subscription starts, and push notifications with notify().
package com.rennonia.standin.ble

import com.juul.kable.Advertisement
import com.juul.kable.Characteristic
import com.juul.kable.Identifier
import com.juul.kable.LazyCharacteristic
import com.juul.kable.ManufacturerData
import com.juul.kable.WriteType
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.uuid.Uuid

private class Subscription(val peripheral: StandInPeripheral, val characteristic: Characteristic, val listener: (ByteArray) -> Unit)

/** One GATT write the tag received. */
class GattWrite(val characteristic: Characteristic, val data: ByteArray, val type: WriteType)

open class StandInBleTag(
    val identifier: String,
    val name: String?,
    val serviceUuids: List<Uuid>,
    val manufacturerData: ManufacturerData? = null,
    var rssi: Int = -55,
    /** Largest ATT MTU the tag grants. */
    val maxMtu: Int = 247,
) {
    private val reads = HashMap<Characteristic, () -> ByteArray>()
    private val writeHandlers = HashMap<Characteristic, (ByteArray, WriteType) -> Unit>()
    private val subscribeHandlers = HashMap<Characteristic, () -> Unit>()
    private val listeners = CopyOnWriteArrayList<Subscription>()
    private val received = CopyOnWriteArrayList<GattWrite>()
    private val peripherals = CopyOnWriteArrayList<StandInPeripheral>()

    /** False: the tag stops advertising. */
    @Volatile
    var advertisingEnabled: Boolean = true

    /** Like most BLE peripherals, a tag advertises only while nobody is connected. */
    open val isAdvertising: Boolean get() = advertisingEnabled && !isConnected

    val isConnected: Boolean get() = peripherals.isNotEmpty()

    /** Every write received, oldest first. */
    val writes: List<GattWrite> get() = received.toList()

    fun writesTo(service: Uuid, characteristic: Uuid): List<ByteArray> =
        received.filter { it.characteristic == key(service, characteristic) }.map { it.data }

    fun advertisement(): Advertisement = StandInAdvertisement(identifier, name, rssi, serviceUuids, manufacturerData)

    protected fun onRead(service: Uuid, characteristic: Uuid, handler: () -> ByteArray) {
        reads[key(service, characteristic)] = handler
    }

    protected fun onWrite(service: Uuid, characteristic: Uuid, handler: (ByteArray, WriteType) -> Unit = { _, _ -> }) {
        writeHandlers[key(service, characteristic)] = handler
    }

    /** [handler] runs each time a central subscribes to notifications of the characteristic. */
    protected fun onSubscribe(service: Uuid, characteristic: Uuid, handler: () -> Unit = {}) {
        subscribeHandlers[key(service, characteristic)] = handler
    }

    /** Sends a notification to every subscriber of the characteristic. */
    fun notify(service: Uuid, characteristic: Uuid, value: ByteArray) {
        val target = key(service, characteristic)
        listeners.filter { it.characteristic == target }.forEach { it.listener(value.copyOf()) }
    }

    /** Hooks for subclasses. */
    protected open fun onConnected() {}
    protected open fun onDisconnected() {}

    /** The tag ends every connection (out of range, reset). */
    fun dropConnection() {
        peripherals.toList().forEach { it.linkLost() }
    }

    internal fun attach(peripheral: StandInPeripheral) = synchronized(this) {
        peripherals += peripheral
        onConnected()
    }

    internal fun detach(peripheral: StandInPeripheral) = synchronized(this) {
        if (peripherals.remove(peripheral)) {
            listeners.removeIf { it.peripheral === peripheral }
            if (peripherals.isEmpty()) onDisconnected()
        }
    }

    internal fun read(characteristic: Characteristic): ByteArray = synchronized(this) {
        val handler = reads[key(characteristic)] ?: throw NoSuchElementException("$characteristic is not readable on $identifier")
        handler()
    }

    internal fun write(characteristic: Characteristic, data: ByteArray, type: WriteType) = synchronized(this) {
        val handler = writeHandlers[key(characteristic)] ?: throw NoSuchElementException("$characteristic is not writable on $identifier")
        received += GattWrite(key(characteristic), data.copyOf(), type)
        handler(data.copyOf(), type)
    }

    internal fun subscribe(
        peripheral: StandInPeripheral,
        characteristic: Characteristic,
        listener: (ByteArray) -> Unit,
    ): AutoCloseable = synchronized(this) {
        val target = key(characteristic)
        val handler = subscribeHandlers[target] ?: throw NoSuchElementException("$characteristic does not notify on $identifier")
        val entry = Subscription(peripheral, target, listener)
        listeners += entry
        handler()
        AutoCloseable { listeners.remove(entry) }
    }

    private fun key(characteristic: Characteristic) = key(characteristic.serviceUuid, characteristic.characteristicUuid)
    private fun key(service: Uuid, characteristic: Uuid) = LazyCharacteristic(service, characteristic)
}

private class StandInAdvertisement(
    override val identifier: Identifier,
    override val name: String?,
    override val rssi: Int,
    override val uuids: List<Uuid>,
    override val manufacturerData: ManufacturerData?,
) : Advertisement {
    override val peripheralName: String? get() = name

    override fun manufacturerData(companyIdentifierCode: Int): ByteArray? =
        manufacturerData?.takeIf { it.code == companyIdentifierCode }?.data

    override fun toString(): String = "Advertisement(name=$name, identifier=$identifier, rssi=$rssi, uuids=$uuids)"
}
