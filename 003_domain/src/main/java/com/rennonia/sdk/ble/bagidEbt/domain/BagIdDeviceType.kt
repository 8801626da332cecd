package com.rennonia.sdk.ble.bagidEbt.domain

import java.util.Locale

enum class BagIdDeviceType {
    BAGID_GO,
    BAGID_2FM,
    BAGID_2ST;

    companion object {
        fun fromName(vararg names: String?): BagIdDeviceType {
            val normalizedNames = names.filterNotNull()
                .map { it.trim() }
                .filter { it.isNotEmpty() }

            // 2ST is checked first: a name like "BAGID_2ST" also contains "BAGID_2", so the 2FM
            // test would claim it.
            if (normalizedNames.any { isBagId2StName(it) }) return BAGID_2ST
            if (normalizedNames.any { isBagId2FmName(it) }) return BAGID_2FM
            // Also the result for no names, or only null or blank ones.
            return BAGID_GO
        }

        private fun isBagId2StName(name: String): Boolean {
            // Locale.ROOT keeps matching independent of the device locale.
            val upper = name.uppercase(Locale.ROOT)
            return upper.contains("2ST") ||
                upper.contains("BAGID_2ST") ||
                upper.contains("SMARTTHINGS") ||
                (upper.contains("SAMSUNG") && upper.contains("BAGID")) ||
                (upper.contains("ST") && upper.contains("BAGID") && upper.contains("2"))
        }

        private fun isBagId2FmName(name: String): Boolean {
            val upper = name.uppercase(Locale.ROOT)
            return upper.contains("BAGID 2") ||
                upper.contains("BAGID_2") ||
                upper.contains("2FM") ||
                upper.contains("FIND MY")
        }
    }
}
