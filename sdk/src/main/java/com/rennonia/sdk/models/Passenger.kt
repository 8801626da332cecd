/*
 * Holds one passenger's identity fields, each nullable and null by default.
 */
package com.rennonia.sdk.models

data class Passenger(
    val passengerId: Int? = null,
    val surname: String? = null,
    val givenName: String? = null,
    val title: String? = null,
)
