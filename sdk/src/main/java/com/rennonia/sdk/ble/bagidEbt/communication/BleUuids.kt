/*
 * Holds the fixed GATT identifiers for the tag's three services and their characteristics, so
 * protocol code can refer to them by name. Each value is parsed once, when the object is first
 * accessed; a malformed string would throw at that moment.
 */
package com.rennonia.sdk.ble.bagidEbt.communication

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * The kotlin.uuid API is experimental, so using Uuid here must be explicitly opted into.
 */
@OptIn(ExperimentalUuidApi::class)
public object BleUuids {
    public val BAGID_SERVICE: Uuid = Uuid.parse("434E4320-2147-4C84-8208-264AB774f5CA") // CNC Service
    /**
     * Characteristics of this service reuse its UUID and differ only in the last digits of the
     * first group.
     */
    public val PASSENGER_DATA: Uuid = Uuid.parse("434E4323-2147-4C84-8208-264AB774f5CA")
    public val BATTERY_LEVEL: Uuid = Uuid.parse("434E4325-2147-4C84-8208-264AB774f5CA")
    public val FW_MAJOR_VERSION: Uuid = Uuid.parse("434E4329-2147-4C84-8208-264AB774f5CA")
    public val FW_MINOR_VERSION: Uuid = Uuid.parse("434E432A-2147-4C84-8208-264AB774f5CA")
    public val FW_REVISION_VERSION: Uuid = Uuid.parse("434E432D-2147-4C84-8208-264AB774f5CA")
    public val SERIAL_NUMBER: Uuid = Uuid.parse("434E4328-2147-4C84-8208-264AB774f5CA")
    public val GUID: Uuid = Uuid.parse("434E4324-2147-4C84-8208-264AB774f5CA")
    public val BLANK_DISPLAY: Uuid = Uuid.parse("434E4326-2147-4C84-8208-264AB774f5CA")
    public val RESTORE_DISPLAY: Uuid = Uuid.parse("434E4327-2147-4C84-8208-264AB774f5CA")
    public val CLEAR_DISPLAY: Uuid = Uuid.parse("434E432E-2147-4C84-8208-264AB774f5CA")

    // Debug
    public val BAGID_DEBUG: Uuid = Uuid.parse("F3266195-D119-4AF8-B923-23929F8BC00D")
    /**
     * Both debug characteristics share the debug service's suffix.
     */
    public val DEBUG_INIT_NET: Uuid = Uuid.parse("F32661A5-D119-4AF8-B923-23929F8BC00D")
    public val DEBUG_INIT_GNSS: Uuid = Uuid.parse("F32661A6-D119-4AF8-B923-23929F8BC00D")

    // Nametag Service
    public val NAMETAG_SERVICE: Uuid = Uuid.parse("d3cc11a0-db0c-4680-b672-52b8fc7c92ef")
    /**
     * Nametag characteristics follow the service UUID, numbered a1 through a4 in the first group.
     */
    public val NAMETAG_HEADER: Uuid = Uuid.parse("d3cc11a1-db0c-4680-b672-52b8fc7c92ef")
    public val NAMETAG_IMAGE_TRANSFER: Uuid = Uuid.parse("d3cc11a2-db0c-4680-b672-52b8fc7c92ef")
    public val NAMETAG_STATE: Uuid = Uuid.parse("d3cc11a3-db0c-4680-b672-52b8fc7c92ef")
    public val NAMETAG_TRANSFER_COMPLETE: Uuid = Uuid.parse("d3cc11a4-db0c-4680-b672-52b8fc7c92ef")
}
