/*
 * Holds a passenger's surname, given name and title, each optionally null.
 */
package com.rennonia.sdk.models.ticket

data class Passenger(
    val surname: String? = null,
    val givenName: String? = null,
    val title: String? = null
)
