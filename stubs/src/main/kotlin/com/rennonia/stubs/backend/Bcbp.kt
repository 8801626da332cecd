// Part of the stand-in for the bag-tag REST backend: reads IATA BCBP boarding-pass barcodes
// (format 'M') into the fields a journey is built from.
package com.rennonia.stubs.backend

import java.time.LocalDate
import java.time.ZoneOffset

/** One flight leg of a boarding pass. */
data class BcbpLeg(
    val recordLocator: String,
    val from: String,
    val to: String,
    val carrier: String,
    val flightNumber: String,
    val date: LocalDate,
    val compartment: String,
    val seat: String,
    val sequence: String,
)

data class BoardingPass(val surname: String, val givenName: String, val legs: List<BcbpLeg>)

object Bcbp {
    private const val LEG_MANDATORY = 37

    /** Parses [scan]; null when it is not a readable 'M' format boarding pass. */
    fun parse(scan: String, today: LocalDate = LocalDate.now(ZoneOffset.UTC)): BoardingPass? = runCatching {
        if (scan.length < 23 + LEG_MANDATORY || scan[0] != 'M') return null
        val legCount = scan[1].digitToInt()
        if (legCount !in 1..4) return null
        val name = scan.substring(2, 22).trim()
        val surname = name.substringBefore('/').trim()
        val givenName = name.substringAfter('/', "").trim()
        if (surname.isEmpty()) return null
        var pos = 23
        val legs = (1..legCount).map {
            val leg = scan.substring(pos, pos + LEG_MANDATORY)
            val julian = leg.substring(21, 24).trim().toInt()
            val date = today.withDayOfYear(1).plusDays(julian - 1L)
            val parsed = BcbpLeg(
                recordLocator = leg.substring(0, 7).trim(),
                from = leg.substring(7, 10).trim(),
                to = leg.substring(10, 13).trim(),
                carrier = leg.substring(13, 16).trim(),
                flightNumber = leg.substring(16, 21).trim().trimStart('0').ifEmpty { "0" },
                date = date,
                compartment = leg.substring(24, 25),
                seat = leg.substring(25, 29).trim(),
                sequence = leg.substring(29, 34).trim(),
            )
            pos += LEG_MANDATORY + leg.substring(35, 37).toInt(16)
            parsed
        }
        if (legs.any { it.recordLocator.isEmpty() || it.from.length != 3 || it.to.length != 3 }) return null
        BoardingPass(surname, givenName, legs)
    }.getOrNull()

    /** The departure instant of a leg (its date at midnight UTC; BCBP carries no time). */
    fun departure(leg: BcbpLeg) = leg.date.atStartOfDay().toInstant(ZoneOffset.UTC)
}
