/*
 * Two tag kinds with lowercase wire names. fromWire trims and lowercases its input, also maps
 * "bagtag" to OTHER, and returns null for anything else.
 */
package com.rennonia.sdk.ui.atomic

enum class AtomicTagType {
    BAGID,
    OTHER,
    ;

    fun toWire(): String =
        when (this) {
            BAGID -> "bagid"
            OTHER -> "other"
        }

    companion object {
        fun fromWire(raw: String?): AtomicTagType? {
            val normalized = raw?.trim()?.lowercase()
            return when (normalized) {
                "bagid" -> BAGID
                "other", "bagtag" -> OTHER
                else -> null
            }
        }
    }
}
