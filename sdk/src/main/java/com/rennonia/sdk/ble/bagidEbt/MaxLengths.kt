/*
 * Groups per-field length limits into nested objects by record type; the outer object is private,
 * so these constants are visible only inside this file.
 */
package com.rennonia.sdk.ble.bagidEbt

/**
 * Maximum lengths of the tag's ticket, passenger and baggage fields.
 */
private object MaxLengths {
    /**
     * Each value is a const val, so it is a compile-time Int constant inlined wherever it is
     * referenced.
     */
    object Ticket {
        const val RECORD_LOCATOR           = 12
        const val CLASS_OF_TRAVEL          = 16
        const val DATE                     = 5
        const val AIRPORT                  = 3
        const val DESTINATION_CITY         = 20
        const val FLIGHT_NUMBER            = 8
    }

    object Passengers {
        const val TITLE            = 2
        const val NAME             = 20
    }

    object Baggage {
        const val LICENSE_PLATE   = 10
        const val BAGTAG_HUMAN_READABLE = 15
        const val PRIORITY                  = 4
    }
}
