/*
 * Connects to an advertised peripheral with event-level logging and the BagId connection settings,
 * then wraps the peripheral and a protocol sized by its write payload in a DeviceSession.
 */
package com.rennonia.sdk.ble.bagidEbt.communication

import com.juul.kable.Advertisement
import com.juul.kable.Peripheral
import com.juul.kable.logs.Logging

class KableBleClient {
    suspend fun connect(advertisement: Advertisement): DeviceSession {
        val peripheral = Peripheral(advertisement) {
            logging {
                level = Logging.Level.Events
            }
            configureBagIdBleConnection()
        }
        peripheral.connect()
        // Measured after connect returns, so the protocol gets the connected peripheral's payload
        // size.
        val mtu = attMaxWritePayload(peripheral)
        val protocol = BagIdBleProtocol(peripheral, mtu)
        return DeviceSession(
            peripheral = peripheral,
            bagidBleProtocol = protocol
        )
    }
}
