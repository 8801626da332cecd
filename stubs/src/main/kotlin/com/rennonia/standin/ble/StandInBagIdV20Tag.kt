// Stand-in for a physical BagID EBT tag speaking GATT protocol v2.0: advertises the v2.0 service and
// its FICR id in the manufacturer data, answers firmware, battery, serial and GUID reads, keeps the
// ticket and display writes (what the tag shows) and runs the ITS nametag state machine.
package com.rennonia.standin.ble

import com.juul.kable.ManufacturerData
import com.juul.kable.WriteType
import java.io.ByteArrayOutputStream
import kotlin.uuid.Uuid

/** Bluetooth company identifier in a BagID tag's manufacturer data. */
const val BAGID_COMPANY_ID: Int = 0xBA1D

/** Tag models; the model shows only in the advertised name. */
enum class StandInBagIdModel(val advertisedName: String) {
    GO("BagID GO"),
    FM2("BagID 2"),
    ST2("BagID 2ST"),
}

/** Ids of the v2.0 GATT database (service 0x4320 and the ITS nametag service). */
object BagIdV20Gatt {
    private fun cnc(short: String) = Uuid.parse("434E$short-2147-4C84-8208-264AB774F5CA")
    private fun its(digit: Char) = Uuid.parse("d3cc11a$digit-db0c-4680-b672-52b8fc7c92ef")

    val SERVICE = cnc("4320")
    val PASSENGER_DATA = cnc("4323")
    val GUID = cnc("4324")
    val BATTERY_LEVEL = cnc("4325")
    val BLANK_DISPLAY = cnc("4326")
    val RESTORE_DISPLAY = cnc("4327")
    val SERIAL_NUMBER = cnc("4328")
    val FW_MAJOR = cnc("4329")
    val FW_MINOR = cnc("432A")
    val FW_REVISION = cnc("432D")
    val CLEAR_DISPLAY = cnc("432E")
    val NAMETAG_SERVICE = its('0')
    val NAMETAG_HEADER = its('1')
    val NAMETAG_IMAGE_TRANSFER = its('2')
    val NAMETAG_STATE = its('3')
    val NAMETAG_TRANSFER_COMPLETE = its('4')
}

/** ITS nametag states the tag notifies. */
private const val ITS_IDLE: Byte = 0x00
private const val ITS_HEADER_ACCEPTED: Byte = 0x01
private const val ITS_PACKET_ACCEPTED: Byte = 0x02
private const val ITS_DISPLAY_UPDATED: Byte = 0x04

/** Passenger data chunks further apart than this start a new ticket. */
private const val TICKET_CHUNK_GAP_MS = 500L

/**
 * Subclasses may register other handlers in their own init blocks; a later registration for a
 * characteristic replaces this one.
 */
open class StandInBagIdV20Tag(
    identifier: String,
    /** FICR device id, 16 hex digits, advertised in the manufacturer data. */
    val ficrId: String,
    val model: StandInBagIdModel = StandInBagIdModel.FM2,
    name: String = model.advertisedName,
    @Volatile var battery: Int = 80,
    /** "major.minor.revision". */
    val firmware: String = "2.0.0",
    val serial: String = "SN-0001",
    val guid: Uuid = Uuid.random(),
    /** Service that holds the bag tag characteristics (a later protocol moves them to its own service). */
    bagTagService: Uuid = BagIdV20Gatt.SERVICE,
    serviceUuids: List<Uuid> = listOf(bagTagService),
    rssi: Int = -55,
) : StandInBleTag(
    identifier = identifier,
    name = name,
    serviceUuids = serviceUuids,
    manufacturerData = ManufacturerData(BAGID_COMPANY_ID, hexToBytes(ficrId)),
    rssi = rssi,
) {
    private val ticketBuffer = ByteArrayOutputStream()
    private var lastTicketChunkAt = 0L
    protected val imageBuffer = ByteArrayOutputStream()

    /** Ticket text on the display (null: none or cleared). */
    @Volatile var ticket: String? = null
        private set

    /** Ticket screen blanked (0x4326) and not yet restored (0x4327). */
    @Volatile var ticketHidden: Boolean = false
        private set

    /** How many times the display was cleared ("CLEAR BAGTAG"). */
    @Volatile var displayClears: Int = 0
        private set

    @Volatile var nametagHeader: String? = null
        private set

    /** The last nametag image completely received. */
    @Volatile var nametagImage: ByteArray? = null
        private set

    init {
        val (major, minor, revision) = firmware.split('.').map { it.toInt() }
        val s = bagTagService
        onRead(s, BagIdV20Gatt.FW_MAJOR) { byteArrayOf(major.toByte()) }
        onRead(s, BagIdV20Gatt.FW_MINOR) { byteArrayOf(minor.toByte()) }
        onRead(s, BagIdV20Gatt.FW_REVISION) { byteArrayOf(revision.toByte()) }
        onRead(s, BagIdV20Gatt.BATTERY_LEVEL) { byteArrayOf(battery.toByte()) }
        onRead(s, BagIdV20Gatt.SERIAL_NUMBER) { serial.encodeToByteArray() }
        onRead(s, BagIdV20Gatt.GUID) { guid.toByteArray() }
        onWrite(s, BagIdV20Gatt.PASSENGER_DATA) { data, _ -> receiveTicketChunk(data) }
        onWrite(s, BagIdV20Gatt.CLEAR_DISPLAY) { data, _ ->
            if (data.decodeToString() == "CLEAR BAGTAG") {
                ticket = null
                displayClears++
            }
        }
        onWrite(s, BagIdV20Gatt.BLANK_DISPLAY) { data, _ -> if (data.firstOrNull() == 0x00.toByte()) ticketHidden = true }
        onWrite(s, BagIdV20Gatt.RESTORE_DISPLAY) { data, _ -> if (data.firstOrNull() == 0xFF.toByte()) ticketHidden = false }

        val n = BagIdV20Gatt.NAMETAG_SERVICE
        onSubscribe(n, BagIdV20Gatt.NAMETAG_STATE) { itsState(ITS_IDLE) }
        onWrite(n, BagIdV20Gatt.NAMETAG_HEADER) { data, _ -> nametagHeader = data.decodeToString() }
        onWrite(n, BagIdV20Gatt.NAMETAG_IMAGE_TRANSFER) { data, _ ->
            imageBuffer.write(data)
            itsState(ITS_PACKET_ACCEPTED)
        }
        onWrite(n, BagIdV20Gatt.NAMETAG_TRANSFER_COMPLETE) { data, _ -> nametagTransferComplete(data.firstOrNull()) }
    }

    /** A new connection starts a new ticket. */
    override fun onConnected() {
        lastTicketChunkAt = 0L
    }

    protected fun receiveTicketChunk(data: ByteArray) {
        val now = System.currentTimeMillis()
        if (now - lastTicketChunkAt > TICKET_CHUNK_GAP_MS) ticketBuffer.reset()
        lastTicketChunkAt = now
        ticketBuffer.write(data)
        ticket = ticketBuffer.toByteArray().decodeToString()
    }

    protected open fun nametagTransferComplete(signal: Byte?) {
        when (signal) {
            // Header done: ready for the image.
            0x01.toByte() -> {
                imageBuffer.reset()
                itsState(ITS_HEADER_ACCEPTED)
            }
            // Image done: shown.
            0x02.toByte() -> {
                nametagImage = imageBuffer.toByteArray()
                itsState(ITS_DISPLAY_UPDATED)
            }
        }
    }

    protected fun itsState(state: Byte) = notify(BagIdV20Gatt.NAMETAG_SERVICE, BagIdV20Gatt.NAMETAG_STATE, byteArrayOf(state))

    override fun toString(): String = "StandInBagIdV20Tag($identifier, $name, FICR $ficrId)"
}

internal fun hexToBytes(hex: String): ByteArray {
    require(hex.length % 2 == 0 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) { "Not hex: $hex" }
    return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
