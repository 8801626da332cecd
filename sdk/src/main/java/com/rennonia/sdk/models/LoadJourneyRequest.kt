package com.rennonia.sdk.models

/** Input to `LoadJourney(...)`. Either a BCBP scan or airline passenger data. */
sealed class LoadJourneyRequest {

    /** Load from a scanned BCBP boarding-pass barcode. */
    data class Bcbp(
        val scanData: String,
        /** Optional airline code. */
        val airline: String? = null,
    ) : LoadJourneyRequest()

    /** Load from airline passenger data. */
    data class AirlinePayload(
        val passengers: List<AirlinePassenger>,
    ) : LoadJourneyRequest()
}
