/*
 * Lets kotlinx.serialization carry a byte array as one standard Base64 JSON string; the companion
 * object is the serializer that the annotation names.
 */
package org.openapitools.client.infrastructure

import kotlin.io.encoding.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Bytes carried in JSON as a standard Base64 string.
 */
@Serializable(with = Base64ByteArray.Companion::class)
class Base64ByteArray(val value: ByteArray) {
    /**
     * Declared as a STRING primitive, so formats treat the value as a plain string.
     */
    companion object : KSerializer<Base64ByteArray> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("org.openapitools.client.infrastructure.Base64ByteArray", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: Base64ByteArray) = encoder.encodeString(Base64.encode(value.value))

        /**
         * Decoding throws IllegalArgumentException on text that is not valid Base64, failing the
         * whole deserialization.
         */
        override fun deserialize(decoder: Decoder): Base64ByteArray = Base64ByteArray(Base64.decode(decoder.decodeString()))
    }
}
