package com.rennonia.sdk.models

/** Input to `SendNametagTag(...)`: the image bytes and the header sent with them. */
data class SendNametagTagRequest(
    val deviceId: String,
    val uniqueDeviceId: String,
    val header: String = NAMETAG_IMAGE_HEADER_DEFAULT,
    val imageBytes: ByteArray,
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other also fails here, before the cast.
        if (javaClass != other?.javaClass) return false

        other as SendNametagTagRequest

        return deviceId == other.deviceId &&
            uniqueDeviceId == other.uniqueDeviceId &&
            header == other.header &&
            imageBytes.contentEquals(other.imageBytes)
    }

    override fun hashCode(): Int {
        var result = deviceId.hashCode()
        result = 31 * result + uniqueDeviceId.hashCode()
        result = 31 * result + header.hashCode()
        // The content hash keeps hashCode consistent with equals, so equal bytes in separate
        // arrays hash alike.
        result = 31 * result + imageBytes.contentHashCode()
        return result
    }
}
