package com.rennonia.sdk.ble.bagidEbt.domain

enum class BagIdDeviceType {
    BAGID_GO,
    BAGID_2FM,
    BAGID_2ST;

    companion object {
        /**
         * Returns BAGID_GO when no name matches, including when names is empty.
         */
        fun fromName(vararg names: String): BagIdDeviceType {
            val normalizedNames = names
                .filterNotNull()
                .map { it.trim() }
                .filter { it.isNotEmpty() }

            // Check 2ST first so names like "BagID 2 ST" are not mistaken for plain 2FM.
            for (name in normalizedNames) {
                val upper = name.uppercase()
                // Drops spaces and punctuation, e.g. "BagID-2 ST" becomes "BAGID2ST".
                val compact = upper.filter { it.isLetterOrDigit() }
                val is2ST = upper.contains("2ST") ||
                    upper.contains("2 ST") ||
                    upper.contains("ST FIND") ||
                    upper.contains("ST-FIND") ||
                    compact.contains("2ST") ||
                    compact.contains("STFIND") ||
                    compact.contains("SMARTTHINGS") ||
                    compact.contains("SAMSUNG") ||
                    (compact.contains("BAGID") && compact.contains("ST") && compact.contains("2"))
                if (is2ST) return BAGID_2ST
            }

            // Runs only after every name failed the 2ST checks, so a 2ST match in a later name
            // beats a 2FM match in an earlier one.
            for (name in normalizedNames) {
                val upper = name.uppercase()
                val compact = upper.filter { it.isLetterOrDigit() }
                val is2Fm = compact.contains("2FM") ||
                    compact.contains("FINDMY") ||
                    upper.contains("BAGID 2") ||
                    upper.contains("BAGID_2")
                if (is2Fm) return BAGID_2FM
            }
            return BAGID_GO
        }
    }
}
