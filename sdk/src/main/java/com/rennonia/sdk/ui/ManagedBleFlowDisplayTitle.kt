/*
 * Turns an operation code into a display title. Trimmed, upper-cased codes that match a known
 * entry get fixed texts. Any other code is split on underscores and spaces, and each word is
 * capitalised.
 */
package com.rennonia.sdk.ui

import java.util.Locale

/**
 * Maps managed BLE operation strings into human-readable titles.
 * Applies known overrides, otherwise converts snake case and title-cases words.
 */
fun managedBleFlowDisplayTitle(operation: String): String {
    val canonical = operation.trim().uppercase()
    when (canonical) {
        "SEND_NAMETAG" -> return "Sending Image..."
        "RESTORE_TICKET" -> return "Restoring Bag Tag..."
        "HIDE_TICKET" -> return "Showing Personal Image..."
        "CLEAR" -> return "Clearing Tag..."
        "READ_FIRMWARE" -> return "Reading Firmware..."
        "READ_BATTERY" -> return "Reading Battery..."
        "READ_HUBBLE_ID" -> return "Reading Hubble ID..."
        "READ_RFID_TID" -> return "Reading RFID TID..."
        "HUBBLE_SETUP" -> return "One-time Tag Setup..."
        "TRANSFER" -> return "Transferring Ticket..."
    }
    // For example, " read_tag_state " becomes "read tag state" and then "Read Tag State".
    val words = operation.trim().replace('_', ' ').split(' ').filter { it.isNotEmpty() }
    val title = words.joinToString(" ") { word ->
        val lower = word.lowercase()
        lower.replaceFirstChar { ch -> ch.uppercaseChar() }
    }
    // Input made only of underscores or spaces yields no words, so "__" is returned unchanged.
    return title.ifEmpty { operation }
}
