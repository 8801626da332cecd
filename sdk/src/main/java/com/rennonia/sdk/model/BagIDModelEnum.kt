package com.rennonia.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BagIDModelEnum(val value: kotlin.String) {
    /**
     * Keep each SerialName equal to its value, so serialized JSON and encode agree.
     */
    @SerialName(value = "bagid_2")
    _2("bagid_2"),
    @SerialName(value = "bagid_2_st")
    _2_st("bagid_2_st"),
    @SerialName(value = "bagid_go")
    go("bagid_go");

    /**
     * Override [toString()] to avoid using the enum variable name as the value,
     * and instead use the actual [value] of the constant.
     */
    override fun toString(): String = value

    companion object {
        /**
         * Converts the provided [data] to a [String] on success, null otherwise.
         */
        fun encode(data: kotlin.Any?): kotlin.String? = if (data is BagIDModelEnum) "$data" else null

        /**
         * Returns a valid [BagIDModelEnum] for [data], null otherwise.
         */
        fun decode(data: kotlin.Any?): BagIDModelEnum? = data?.let {
          val normalizedData = "$it".lowercase()
          // Matches wire strings like "bagid_go" case-insensitively, since "$value" calls
          // toString; a constant name like "go" never matches.
          values().firstOrNull { value ->
            it == value || normalizedData == "$value".lowercase()
          }
        }
    }
}
