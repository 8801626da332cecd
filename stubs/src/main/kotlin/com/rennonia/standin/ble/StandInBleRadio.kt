// Stand-in for the phone's Bluetooth radio and the air around it: the tags registered here are what
// the Kable replacement (com.juul.kable.Scanner, Peripheral, Bluetooth) scans and connects to.
package com.rennonia.standin.ble

import android.bluetooth.le.ScanSettings
import com.juul.kable.Advertisement
import com.juul.kable.Bluetooth
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.uuid.Uuid

object StandInBleRadio {
    private val registered = CopyOnWriteArrayList<StandInBleTag>()

    /** Adapter availability that Bluetooth.availability reports; set it to Unavailable to turn the radio off. */
    val availability = MutableStateFlow<Bluetooth.Availability>(Bluetooth.Availability.Available)

    val tags: List<StandInBleTag> get() = registered.toList()

    /** Puts [tag] in range: scans report it and peripherals can connect to it. */
    fun register(tag: StandInBleTag): StandInBleTag {
        require(tag(tag.identifier) == null) { "A tag with identifier ${tag.identifier} is already registered" }
        registered += tag
        return tag
    }

    /** Takes [tag] out of range, dropping its connections. */
    fun unregister(tag: StandInBleTag) {
        registered -= tag
        tag.dropConnection()
    }

    /** Takes every tag out of range and turns the radio back on. */
    fun reset() {
        registered.toList().forEach(::unregister)
        availability.value = Bluetooth.Availability.Available
    }

    fun tag(identifier: String): StandInBleTag? = registered.firstOrNull { it.identifier == identifier }

    internal fun isAvailable(): Boolean = availability.value is Bluetooth.Availability.Available

    /**
     * One report per advertising tag that passes [serviceFilters] (any filter; a null filter passes
     * all) per interval, as long as it is collected. The interval follows the Android [scanMode].
     */
    internal fun advertisements(serviceFilters: List<List<Uuid>?>, scanMode: Int): Flow<Advertisement> = flow {
        val intervalMs = when (scanMode) {
            ScanSettings.SCAN_MODE_LOW_LATENCY -> 100L
            ScanSettings.SCAN_MODE_BALANCED -> 250L
            else -> 1_000L
        }
        while (true) {
            check(isAvailable()) { "Bluetooth is unavailable: ${availability.value}" }
            registered.filter { tag -> tag.isAdvertising && tag.passes(serviceFilters) }
                .forEach { emit(it.advertisement()) }
            delay(intervalMs)
        }
    }

    private fun StandInBleTag.passes(serviceFilters: List<List<Uuid>?>): Boolean =
        serviceFilters.isEmpty() || serviceFilters.any { services -> services == null || services.any { it in serviceUuids } }
}
