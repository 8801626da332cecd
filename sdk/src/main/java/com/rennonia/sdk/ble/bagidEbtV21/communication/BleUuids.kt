/*
 * Holds the GATT UUIDs for the BAGID service, the proto debug service and the name-tag upload
 * service, along with their characteristics, as parsed Uuid constants. Each Uuid.parse call runs
 * once, when the object is first accessed, and a malformed string would throw at that point.
 */
package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlin.uuid.Uuid

/**
 * The opt-in is required because kotlin.uuid.Uuid is still experimental, and these declarations
 * would not compile without it.
 */
@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
object BleUuids {
    // --- Core HID v21 Interfaces ---
    val BAGID_SERVICE: Uuid = Uuid.parse("434E4330-2147-4C84-8208-264AB774f5CA")      //Primary Bagid Interface
    val PASSENGER_DATA: Uuid = Uuid.parse("434E4323-2147-4C84-8208-264AB774f5CA")     //Used for uploading tag data
    val BATTERY_LEVEL: Uuid = Uuid.parse("434E4325-2147-4C84-8208-264AB774f5CA")
    val FW_MAJOR_VERSION: Uuid = Uuid.parse("434E4329-2147-4C84-8208-264AB774f5CA")
    val FW_MINOR_VERSION: Uuid = Uuid.parse("434E432A-2147-4C84-8208-264AB774f5CA")
    val FW_REVISION_VERSION: Uuid = Uuid.parse("434E432D-2147-4C84-8208-264AB774f5CA")
    val SERIAL_NUMBER: Uuid = Uuid.parse("434E4328-2147-4C84-8208-264AB774f5CA")
    val GUID: Uuid = Uuid.parse("434E4324-2147-4C84-8208-264AB774f5CA")
    val BLANK_DISPLAY: Uuid = Uuid.parse("434E4326-2147-4C84-8208-264AB774f5CA")
    val RESTORE_DISPLAY: Uuid = Uuid.parse("434E4327-2147-4C84-8208-264AB774f5CA")
    val CLEAR_TICKET: Uuid = Uuid.parse("434E432E-2147-4C84-8208-264AB774f5CA")
    /**
     * The uppercase F in this string still parses to the same suffix as the lowercase f on the
     * lines above, because hex parsing ignores case.
     */
    val RFID_TID: Uuid = Uuid.parse("434E432F-2147-4C84-8208-264AB774F5CA") // Read tag TID (hex).

    // --- Proto Debug Interfaces ---
    val BAGID_DEBUG: Uuid = Uuid.parse("F3266195-D119-4AF8-B923-23929F8BC00D")        //Generic Debug area for bagid protos
    val DEBUG_INIT_NET: Uuid = Uuid.parse("F32661A5-D119-4AF8-B923-23929F8BC00D")
    val DEBUG_INIT_GNSS: Uuid = Uuid.parse("F32661A6-D119-4AF8-B923-23929F8BC00D")


    // Name Tag Upload
    val NAMETAG_SERVICE: Uuid = Uuid.parse("d3cc11a0-db0c-4680-b672-52b8fc7c92ef")
    /**
     * Each name-tag characteristic shares the service UUID except for the last digit of its first
     * group, which runs from a1 to a4 after the service's a0.
     */
    val NAMETAG_HEADER: Uuid = Uuid.parse("d3cc11a1-db0c-4680-b672-52b8fc7c92ef")
    val NAMETAG_IMAGE_TRANSFER: Uuid = Uuid.parse("d3cc11a2-db0c-4680-b672-52b8fc7c92ef")
    val NAMETAG_STATE: Uuid = Uuid.parse("d3cc11a3-db0c-4680-b672-52b8fc7c92ef")
    val NAMETAG_TRANSFER_COMPLETE: Uuid = Uuid.parse("d3cc11a4-db0c-4680-b672-52b8fc7c92ef")

}
