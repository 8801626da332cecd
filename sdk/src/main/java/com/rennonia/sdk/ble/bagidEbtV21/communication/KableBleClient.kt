package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.juul.kable.Advertisement
import com.juul.kable.Peripheral
import com.juul.kable.logs.Logging

/** Opens the BLE 2.1 link to an advertised tag; the v2.1 twin of the v2.0 client. */
class KableBleClient {
    suspend fun connect(advertisement: Advertisement): DeviceSession {
        val peripheral = Peripheral(advertisement) {
            logging {
                level = Logging.Level.Events
            }
            configureBagIdBleV21Connection()
        }
        peripheral.connect()
        // Read after connect(), once the link exists; the protocol sizes its SEC cert chunks by it.
        val maxAttWritePayload = attMaxWritePayloadV21(peripheral)
        val protocol = BagIdBleProtocol(peripheral, maxAttWritePayload)
        return DeviceSession(
            peripheral = peripheral,
            bagidBleProtocol = protocol
        )
    }
}
