// Stand-in for Kable's com.juul.kable.Bluetooth / Reason (adapter availability); backed by StandInBleRadio.
package com.juul.kable

import com.rennonia.standin.ble.StandInBleRadio
import kotlinx.coroutines.flow.Flow

/** Why Bluetooth is unavailable. */
public enum class Reason { Off, TurningOff, TurningOn, AdapterNotAvailable, LocationServicesDisabled }

public object Bluetooth {
    public sealed class Availability {
        public data object Available : Availability()
        public data class Unavailable(val reason: Reason?) : Availability()
    }

    /** Current adapter availability and its changes. */
    public val availability: Flow<Availability>
        get() = StandInBleRadio.availability
}
