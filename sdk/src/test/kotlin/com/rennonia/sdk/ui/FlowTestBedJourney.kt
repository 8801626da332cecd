package com.rennonia.sdk.ui

import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.models.CreateBaggageTagRequest
import com.rennonia.sdk.models.Journey
import com.rennonia.sdk.models.LoadJourneyRequest
import org.json.JSONArray
import org.json.JSONObject

/** A journey loaded from a boarding pass with one baggage tag created on it, signed in as the current host. */
fun FlowTestBed.journeyWithBag(pnr: String, surname: String = "DOE"): Journey = offMain {
    val loaded = BagIdSdk.loadJourney(LoadJourneyRequest.Bcbp(bcbp(pnr, surname))).getOrThrow()
    BagIdSdk.createBaggageTag(CreateBaggageTagRequest(loaded.journeyId, loaded.passengers)).getOrThrow()
}

/** The TRANSFER `data` entries for the first bag of [journey], as a host app sends them. */
fun transferData(journey: Journey): String {
    val bag = journey.baggage.first()
    val journeyJson = JSONObject()
        .put("journeyId", journey.journeyId)
        .put("recordLocator", journey.recordLocator)
        .put("passengers", JSONArray(journey.passengers.map { JSONObject().put("surname", it.surname).put("givenName", it.givenName) }))
        .put(
            "flights",
            JSONArray(
                journey.flights.map {
                    JSONObject().put("flightNumber", it.flightNumber).put("departureAirport", it.departureAirport)
                        .put("destinationAirport", it.destinationAirport).put("departureAt", it.departureAt)
                },
            ),
        )
        .put("baggage", JSONArray(listOf(JSONObject().put("baggageId", bag.baggageId).put("licensePlate", bag.licensePlate))))
    return "\"baggageId\":${bag.baggageId},\"journeyId\":${journey.journeyId},\"journey\":$journeyJson"
}
