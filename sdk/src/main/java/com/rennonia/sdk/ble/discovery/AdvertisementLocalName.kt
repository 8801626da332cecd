package com.rennonia.sdk.ble.discovery

import com.juul.kable.Advertisement

/**
 * Resolves a human-readable label from scan results: the trimmed advertised name, else the
 * trimmed peripheral name, else an empty string.
 */
fun Advertisement.bestLocalName(): String {
    // Blank names are dropped so a whitespace-only advertised name falls through to the peripheral
    // name.
    val candidates =
        listOfNotNull(
            name?.trim()?.takeIf { it.isNotEmpty() },
            peripheralName?.trim()?.takeIf { it.isNotEmpty() },
        )
    return candidates.firstOrNull().orEmpty()
}

/**
 * Raw and resolved names from all advertisements, deduplicated; nulls and untrimmed names remain,
 * with at most one null.
 */
fun collectAdvertisementNames(vararg advertisements: Advertisement): Array<String?> =
    advertisements
        .flatMap { adv ->
            listOf(adv.name, adv.peripheralName, adv.bestLocalName().takeIf { it.isNotEmpty() })
        }
        .distinct()
        .toTypedArray()
