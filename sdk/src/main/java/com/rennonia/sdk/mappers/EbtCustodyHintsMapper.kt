@file:JvmName("EbtCustodyHintsMapperKt")

package com.rennonia.sdk.mappers

import com.rennonia.sdk.model.EbtLockHints
import com.rennonia.sdk.models.CustodyHints

/** Maps [EbtLockHints] to the backend custody-hint wire shape ([com.rennonia.sdk.models.CustodyHints]). */
fun EbtLockHints?.toCustodyHints(): CustodyHints = CustodyHints(
    maskedRecordLocator = this?.maskedRecordLocator,
    maskedSurname = this?.maskedSurname,
    departureAirport = this?.departureAirport,
    departureAtIso = this?.departureAt?.toString(),
    destinationAirport = this?.destinationAirport
)
