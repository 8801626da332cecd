/*
 * Classifies a BagID tag model from one or more advertised names. Null and blank names are
 * dropped. Any name matching a 2ST rule beats every 2FM match, and BAGID_GO is the result when
 * nothing matches.
 */
package com.rennonia.sdk.ble.bagidEbt.domain

import java.util.Locale

enum class BagIdDeviceType {
    BAGID_GO,
    BAGID_2FM,
    BAGID_2ST;

    companion object {
        /** Splits an upper-cased name into its words, as the BagID/ST/2 rule reads them. */
        private val NAME_WORD_SEPARATORS = Regex("[^A-Z0-9]+")

        fun fromName(vararg names: String?): BagIdDeviceType {
            val normalizedNames = names.filterNotNull()
                .map { it.trim() }
                .filter { it.isNotEmpty() }

            // 2ST is tested first because a name like "BagID 2 ST" also contains "BAGID 2" and
            // would otherwise read as 2FM.
            if (normalizedNames.any { isBagId2StName(it) }) return BAGID_2ST
            if (normalizedNames.any { isBagId2FmName(it) }) return BAGID_2FM
            return BAGID_GO
        }

        private fun isBagId2StName(name: String): Boolean {
            val upper = name.uppercase(Locale.ROOT)
            // compact drops spaces and punctuation, so "ST Find" and "Smart Things" still match
            // STFIND and SMARTTHINGS.
            val compact = upper.filter { it.isLetterOrDigit() }
            return upper.contains("2ST") ||
                upper.contains("BAGID_2ST") ||
                upper.contains("2 ST") ||
                upper.contains("ST FIND") ||
                upper.contains("ST-FIND") ||
                compact.contains("2ST") ||
                compact.contains("STFIND") ||
                compact.contains("SMARTTHINGS") ||
                compact.contains("SAMSUNG") ||
                // "ST" must stand as a word of its own here, so "BagID 2 test" stays 2FM.
                (compact.contains("BAGID") && "ST" in upper.split(NAME_WORD_SEPARATORS) && compact.contains("2"))
        }

        /**
         * This is only reached once no name passed the 2ST test. FINDMY is checked on the compact
         * form, so "Find My" counts as 2FM.
         */
        private fun isBagId2FmName(name: String): Boolean {
            val upper = name.uppercase(Locale.ROOT)
            val compact = upper.filter { it.isLetterOrDigit() }
            return upper.contains("BAGID 2") ||
                upper.contains("BAGID_2") ||
                compact.contains("2FM") ||
                compact.contains("FINDMY")
        }
    }
}
