package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.models.ticket.EbtTicket
import io.github.aakira.napier.Napier
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

private const val TAG = "TICKET"

/** A null string becomes an empty string before capping. */
private fun String?.limit(maxLength: Int): String = setMaxLength(this ?: "", maxLength)

/** Caps, normalizes and right-pads a field to its fixed wire width. */
private fun String?.stringFmt(maxLength: Int): String = formatStringForTransfer(limit(maxLength), maxLength)

/**
 * Multiline human-readable dump of the [EbtTicket] fields that go into the BLE payload.
 */
fun describeEbtTicketHumanReadable(ticket: EbtTicket): String =
    buildString {
        appendLine("  recordLocator=${ticket.recordLocator}")
        appendLine("  classOfTravel=${ticket.classOfTravel}")
        appendLine("  destinationFlightNumber=${ticket.destinationFlightNumber}")
        appendLine("  scheduledArrival=${ticket.scheduledArrival}  destinationTz=${ticket.destinationTz}")
        appendLine("  destinationAirport=${ticket.destinationAirport}  destinationCity=${ticket.destinationCity}")
        appendLine("  departureAirport=${ticket.departureAirport}")
        appendLine("  1st transfer: flight=${ticket.firstTransferFlightNumber} date=${ticket.firstTransferDate} tz=${ticket.firstTransferTz} ap=${ticket.firstTransferAirport}")
        appendLine("  2nd transfer: flight=${ticket.secondTransferFlightNumber} date=${ticket.secondTransferDate} tz=${ticket.secondTransferTz} ap=${ticket.secondTransferAirport}")
        val p = ticket.passenger
        if (p != null) {
            appendLine("  passenger: surname=${p.surname} given=${p.givenName} title=${p.title}")
        } else {
            // The dump does not throw on a missing passenger, so the ticket can still be logged
            // when formatTicketForTransfer would reject it.
            appendLine("  passenger: (null — invalid for wire format)")
        }
        val b = ticket.baggage
        appendLine(
            "  baggage: baggageId=${b.baggageId} priority=${b.priority} greenstrip=${b.greenstrip} " +
                "licenseplate=${b.licenseplate} bagtagHR=${b.bagtagHumanReadable}",
        )
        appendLine("  top-level baggageId=${ticket.baggageId}")
    }

/**
 * Logs the ticket fields and the fixed-width [wirePayload] from [formatTicketForTransfer] before the BLE ticket write.
 */
fun logTicketPayloadBeforeBleTransfer(
    sourceLabel: String,
    ticket: EbtTicket,
    wirePayload: String,
) {
    Napier.i(
        message =
            buildString {
                append("BLE baggage tag — ")
                append(sourceLabel)
                append('\n')
                append(describeEbtTicketHumanReadable(ticket))
                append("  wire payload: length=")
                append(wirePayload.length)
                append(" (max ")
                // 149 is the sum of the field widths in formatTicketForTransfer; every field is
                // capped and padded, so a correct payload always has exactly this length.
                append(149)
                append(")\n")
                append("  wire (readable): \"")
                append(wirePayload)
                append('"')
            },
        tag = TAG,
    )
}

/**
 * Produces the fixed-width composite ticket string written over BLE. Field widths, in order:
 * `name(20) + pnr(12) + classOfTravel(16) + priority(4) + flight(8) + scheduledArrival(5) + destAirport(3) +
 * destCity(20) + secondTransferFlight(8) + secondTransfer(5) + secondTransferAirport(3) + firstTransferFlight(8) +
 * firstTransfer(5) + firstTransferAirport(3) + departureAirport(3) + greenstrip(1) + license(10) + bagtagHR(15)`.
 *
 * [EbtTicket.destinationCity] falls back to [EbtTicket.destinationAirport] when city is null/blank,
 * and a field that is an empty string is written as `-`.
 *
 * @throws IllegalArgumentException when the ticket has no passenger.
 */
fun formatTicketForTransfer(ticket: EbtTicket): String {
    // This throws before any field is built or logged.
    val pax = requireNotNull(ticket.passenger) { "Ticket has no passengers" }
    val baggage = ticket.baggage
    // A blank city falls back to the 3-letter airport code, which the 20-wide city field pads with
    // spaces.
    val destinationCityForWire =
        ticket.destinationCity
            ?.takeIf { it.isNotBlank() }
            ?: ticket.destinationAirport
    val licenseForWire = normalizeLicensePlateForBle(baggage.licenseplate)
    val bagtagForWire = normalizeBagtagHumanReadableForBle(baggage.bagtagHumanReadable)

    // Each stringFmt field comes out exactly its width (e.g. a null flight number becomes 8
    // spaces), and greenstrip is always one character, so the 18 fields in this order add up to
    // 149.
    val payload =
        listOf(
            formatPaxName(pax.surname, pax.givenName, pax.title).stringFmt(20),
            ticket.recordLocator.stringFmt(12),
            ticket.classOfTravel.stringFmt(16),
            formatPriority(baggage.priority).stringFmt(4),
            ticket.destinationFlightNumber.stringFmt(8),
            convertDateForTransfer(ticket.scheduledArrival, ticket.destinationTz).stringFmt(5),
            ticket.destinationAirport.stringFmt(3),
            destinationCityForWire.stringFmt(20),
            ticket.secondTransferFlightNumber.stringFmt(8),
            convertDateForTransfer(ticket.secondTransferDate, ticket.secondTransferTz).stringFmt(5),
            ticket.secondTransferAirport.stringFmt(3),
            ticket.firstTransferFlightNumber.stringFmt(8),
            convertDateForTransfer(ticket.firstTransferDate, ticket.firstTransferTz).stringFmt(5),
            ticket.firstTransferAirport.stringFmt(3),
            ticket.departureAirport.stringFmt(3),
            formatGreenstrip(baggage.greenstrip),
            licenseForWire.stringFmt(10),
            bagtagForWire.stringFmt(15),
        ).joinToString("") { field -> if (field.isEmpty()) "-" else field }

    Napier.d(message = "Formatted ticket payload: \"$payload\" (len=${payload.length})", tag = TAG)
    return payload
}

/**
 * Caps [value] at [maxLength] characters; a null value becomes [maxLength] spaces.
 */
private fun setMaxLength(
    value: String?,
    maxLength: Int,
): String = value?.take(maxLength) ?: "".padEnd(maxLength, ' ')

/**
 * - `null` → [maxLength] spaces.
 * - otherwise → normalized + capped to [maxLength] + right-padded with spaces.
 */
private fun formatStringForTransfer(
    value: String?,
    maxLength: Int,
): String {
    if (value == null) return "".padEnd(maxLength)
    return value.normalizeString().take(maxLength).padEnd(maxLength, ' ')
}

/** Replaces `æ/Æ/ø/Ø/å/Å` with ASCII digraphs. */
private fun String.normalizeString(): String =
    this
        .replace("æ", "ae").replace("Æ", "Ae")
        .replace("ø", "oe").replace("Ø", "Oe")
        .replace("å", "aa").replace("Å", "Aa")

/** `1` when the bag has a green strip, otherwise `-`. */
private fun formatGreenstrip(hasGreenStrip: Boolean): String = if (hasGreenStrip) "1" else "-"

/** `PRIO` for priority bags, otherwise an empty string. */
private fun formatPriority(hasPriority: Boolean): String = if (hasPriority) "PRIO" else ""

/**
 * `Surname/GivenName Title` — surname and given name capped at 20 characters each, title at 2
 * (see [normalizePassengerTitleForBle]). [formatTicketForTransfer] then normalizes, caps and pads the whole segment.
 */
private fun formatPaxName(
    surname: String?,
    givenName: String?,
    title: String?,
): String {
    // A null surname becomes 20 spaces, which fill the whole 20-wide name segment, so given name
    // and title drop off the wire.
    val last20 = setMaxLength(surname, 20)
    val first20 = setMaxLength(givenName, 20)
    val titleFmt = setMaxLength(normalizePassengerTitleForBle(title), 2)
    return "$last20/$first20 $titleFmt"
}

/**
 * BLE title token: the first two characters of the trimmed title, first upper-case and second lower-case
 * (e.g. `MRS` → `Mr`); a single character is upper-cased. Empty/null → `""`.
 */
private fun normalizePassengerTitleForBle(title: String?): String {
    // Trimming happens before taking two characters, e.g. ` mrs ` → `mr` → `Mr`.
    val t = title?.trim()?.take(2) ?: return ""
    if (t.isEmpty()) return ""
    return when {
        t.length == 1 -> t.uppercase()
        else -> "${t.first().uppercaseChar()}${t[1].lowercaseChar()}"
    }
}

/** Digits only when any digit is present, else letters and digits, all capped at 10; null when nothing is left. */
private fun normalizeLicensePlateForBle(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    // Normalizing first turns `æ`/`ø`/`å` into ASCII letters that survive the letter-or-digit
    // filter below.
    val cleaned = raw.normalizeString().trim()
    val digits = cleaned.filter(Char::isDigit)
    // If any digit is present, letters are dropped, e.g. `SK 123456` → `123456`; a letters-only
    // plate keeps its letters.
    if (digits.isNotEmpty()) return digits.take(10)
    return cleaned
        .filter(Char::isLetterOrDigit)
        .take(10)
        .ifEmpty { null }
}

/** Single spaces between words, capped at 15 characters; null when blank. */
private fun normalizeBagtagHumanReadableForBle(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    // For example, `AB   12\t34` → `AB 12 34`; the cap applies after collapsing, so a 15-character
    // result holds more of the text.
    val collapsed = raw.normalizeString().trim().replace(Regex("\\s+"), " ")
    return collapsed.take(15)
}

/**
 * Formats [date] as `ddMMM` (day plus the first three letters of the month name, e.g. `15JUN`) in [timeZone].
 * Input may be:
 *  - an instant with offset (`2026-06-15T12:30:00-04:00`) — rendered in the given zone.
 *  - `LocalDateTime` ISO (`2026-06-15T12:30`) — date taken as is.
 *  - `dd/MM/yyyy`.
 *  - ISO date `yyyy-MM-dd`.
 *
 * `timeZone` is an IANA zone id (`America/Chicago`); null/invalid falls back to the system default.
 * A null or unparsable date gives `""`.
 */
fun convertDateForTransfer(
    date: String?,
    timeZone: String?,
): String {
    if (date == null) return ""

    // TimeZone.of throws on an unknown id; runCatching turns that into the system default. The
    // zone only affects inputs that carry an offset.
    val tz = runCatching { timeZone?.let { TimeZone.of(it) } }.getOrNull() ?: TimeZone.currentSystemDefault()

    // Local date-times and plain dates ignore the zone, so the same string gives the same day on
    // any device.
    val parsed = parseToLocalDate(date, tz) ?: return ""
    return parsed.formatDdMmm()
}

/** Tries each supported format in order. */
private fun parseToLocalDate(
    input: String,
    tz: TimeZone,
): LocalDate? =
    tryParseOffsetDateTime(input, tz)
        ?: tryParseLocalDateTime(input)
        ?: tryParseDdMmYyyy(input)
        ?: tryParseIsoDate(input)

/** Instant-format parse (e.g. `2026-06-15T12:30:00-04:00`); converted to the given zone before taking the date. */
private fun tryParseOffsetDateTime(
    input: String,
    tz: TimeZone,
): LocalDate? =
    runCatching {
        // Drop any `[Region/City]` annotation if present.
        val withoutRegion = input.substringBefore('[')
        // Instant.parse needs an offset or `Z`, so an offset-less `2026-06-15T12:30` fails here
        // and goes on to the LocalDateTime parser.
        val instant = Instant.parse(withoutRegion)
        // The date follows the zone, e.g. `2026-06-15T23:30:00-04:00` is 03:30Z on the 16th but
        // 22:30 on the 15th in `America/Chicago`, giving `15JUN`.
        instant.toLocalDateTime(tz).date
    }.onFailure { Napier.d(message = "tryParseOffsetDateTime failed for \"$input\": ${it.message}", tag = TAG) }
        .getOrNull()

/** Plain `LocalDateTime` parse — just take its date. */
private fun tryParseLocalDateTime(input: String): LocalDate? =
    runCatching { LocalDateTime.parse(input).date }
        .onFailure { Napier.d(message = "tryParseLocalDateTime failed for \"$input\": ${it.message}", tag = TAG) }
        .getOrNull()

/** `dd/MM/yyyy`. */
private fun tryParseDdMmYyyy(input: String): LocalDate? =
    runCatching {
        val parts = input.split('/')
        // Without exactly three parts, indexing could pick wrong values, e.g. `15/06` has no year.
        // An impossible date such as `31/02/2026` throws in LocalDate and also ends as null.
        require(parts.size == 3)
        LocalDate(parts[2].toInt(), parts[1].toInt(), parts[0].toInt())
    }.onFailure { Napier.d(message = "tryParseDdMmYyyy failed for \"$input\": ${it.message}", tag = TAG) }
        .getOrNull()

/** ISO `yyyy-MM-dd`. */
private fun tryParseIsoDate(input: String): LocalDate? =
    runCatching { LocalDate.parse(input) }
        .onFailure { Napier.d(message = "tryParseIsoDate failed for \"$input\": ${it.message}", tag = TAG) }
        .getOrNull()

/** `ddMMM` rendering — `01JUN`, `15SEP`, `30DEC` etc. */
private fun LocalDate.formatDdMmm(): String {
    // Padding keeps the token at 5 characters to match its wire width, e.g. day 1 → `01`.
    val day = dayOfMonth.toString().padStart(length = 2, padChar = '0')
    // Month enum names are English upper case, so `JUNE` → `JUN` whatever the device locale.
    val month = month.name.take(3)
    return "$day$month"
}
