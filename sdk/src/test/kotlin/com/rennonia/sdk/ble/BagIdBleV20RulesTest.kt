/*
 * Checks the pure v2.0 rules that the BLE jobs build on: how a BagID model is chosen from
 * advertised names and only ever raised, how repeated sightings of one tag merge in
 * EbtBleDiscoveredPeersRegistry, how an eight-byte FICR id is pulled from manufacturer data and
 * compared, and how an EbtTicket becomes the fixed 149-character transfer string. The registry
 * test feeds one address twice, and the second call reports Improved only because the first
 * already stored the peer. The other tests call top-level functions with literal inputs and keep
 * no shared state.
 */
package com.rennonia.sdk.ble

import com.rennonia.sdk.ble.bagidEbt.convertDateForTransfer
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType.BAGID_2FM
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType.BAGID_2ST
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType.BAGID_GO
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.ble.bagidEbt.domain.withUpgradedBagIdModel
import com.rennonia.sdk.ble.bagidEbt.formatTicketForTransfer
import com.rennonia.sdk.ble.discovery.EbtBleDiscoveredPeer
import com.rennonia.sdk.ble.discovery.EbtBleDiscoveredPeersRegistry
import com.rennonia.sdk.ble.discovery.EbtBlePeerRegistryUpdate
import com.rennonia.sdk.ble.discovery.bagIdFicrHexEquals
import com.rennonia.sdk.ble.discovery.ficrHexFromManufacturerPayload
import com.rennonia.sdk.ble.discovery.matchesAdvertisedFicr
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.models.ticket.Baggage
import com.rennonia.sdk.models.ticket.EbtTicket
import com.rennonia.sdk.models.ticket.Passenger
import com.rennonia.standin.ble.StandInBagIdV20Tag
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the v2.0 jobs rest on: model from names, FICR ids, the ticket's fixed-width fields. */
@RunWith(RobolectricTestRunner::class)
class BagIdBleV20RulesTest {
    /**
     * Builds a ByteArray from Int literals so bytes above 0x7F need no cast; toByte keeps the low
     * eight bits, so 0xAB is stored as -85.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Eight-byte id whose uppercase hex is the string the FICR test expects; it is used both alone
     * and behind prefixes of different lengths.
     */
    private val ficr = bytes(0x01, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF)

    @Test
    fun modelFromNamesAndUpgradesWhenPeersMerge() = runBlocking {
        // Each name maps to the model fromName must return: a "2" together with "ST" anywhere
        // gives 2ST, a "2" alone gives 2FM, and "GO" or a blank name gives GO. Names without
        // "BagID" are classified too.
        val cases = mapOf(
            "BagID 2ST" to BAGID_2ST, "BagID-2 ST" to BAGID_2ST, "Samsung SmartTag" to BAGID_2ST,
            "bagid 2" to BAGID_2FM, "BAGID_2" to BAGID_2FM, "Find-My tag" to BAGID_2FM,
            "BagID 2 test" to BAGID_2FM, "BagID ST 2" to BAGID_2ST,
            "BagID GO" to BAGID_GO, "  " to BAGID_GO,
        )
        // The name is passed as the assertion message, so a failure names the entry that broke.
        cases.forEach { (name, model) -> assertEquals(name, model, BagIdDeviceType.fromName(name)) }
        // A null name falls back to BAGID_GO rather than failing.
        assertEquals(BAGID_GO, BagIdDeviceType.fromName(null))
        // When several names are given, a later one naming 2ST wins over an earlier "BagID 2", and
        // a null among them is skipped.
        assertEquals(BAGID_2ST, BagIdDeviceType.fromName("BagID 2", null, "BagID 2ST"))

        // GO raised by a 2FM name becomes 2FM.
        assertEquals(EbtTagIdentity.BagId(BAGID_2FM), EbtTagIdentity.BagId(BAGID_GO).withUpgradedBagIdModel("BagID 2"))
        // 2FM raised by a 2ST name becomes 2ST.
        assertEquals(EbtTagIdentity.BagId(BAGID_2ST), EbtTagIdentity.BagId(BAGID_2FM).withUpgradedBagIdModel("BagID 2ST"))
        // A weaker name never lowers a model: 2ST stays 2ST when given "BagID 2".
        assertEquals(EbtTagIdentity.BagId(BAGID_2ST), EbtTagIdentity.BagId(BAGID_2ST).withUpgradedBagIdModel("BagID 2"))

        // The same tag seen first without a name, then with one and a stronger signal.
        val registry = EbtBleDiscoveredPeersRegistry()
        // The advertisement carries the local name "BagID 2" that later raises the stored
        // identity.
        val ad = StandInBagIdV20Tag("AA:01", "0123456789ABCDEF", name = "BagID 2").advertisement()
        // The first sighting is typed GO at -80 with no unique id.
        val first = DiscoveredEbtBleDevice(EbtTagIdentity.BagId(BAGID_GO), "AA:01", -80)
        // A new address is reported as Added.
        assertTrue(registry.putOrMerge(EbtBleDiscoveredPeer(first, ad)) is EbtBlePeerRegistryUpdate.Added)
        // The second sighting is 40 stronger and now carries the FICR id.
        val second = first.copy(signalStrength = -40, advertisedUniqueId = "0123456789ABCDEF")
        // The cast fails the test if the merge reports any result other than Improved.
        val merged = registry.putOrMerge(EbtBleDiscoveredPeer(second, ad)) as EbtBlePeerRegistryUpdate.Improved
        // The merged identity is raised from GO to 2FM by the advertised name.
        assertEquals(EbtTagIdentity.BagId(BAGID_2FM), merged.peer.device.identity)
        assertEquals("BagID 2", merged.peer.device.advertisedLocalName)
        assertEquals(-40, merged.peer.device.signalStrength)
        // Feeding the same sighting again reports Unchanged, so a repeat merge changes nothing.
        assertEquals(EbtBlePeerRegistryUpdate.Unchanged, registry.putOrMerge(EbtBleDiscoveredPeer(second, ad)))
        // A lowercase lookup finds the peer stored under "AA:01", so the address case does not
        // matter for get.
        assertEquals(merged.peer, registry.get("aa:01"))
    }

    @Test
    fun ficrIdFromManufacturerDataAndMatching() {
        val hex = "0123456789ABCDEF"
        // A bare eight-byte payload is read directly as uppercase hex.
        assertEquals(hex, ficrHexFromManufacturerPayload(ficr))
        // A two-byte payload is too short to hold an id and yields null.
        assertNull(ficrHexFromManufacturerPayload(bytes(0x1D, 0xBA)))
        // Company id (little-endian, either order), two bytes, then the id.
        assertEquals(hex, ficrHexFromManufacturerPayload(bytes(0x09, 0x1D, 0xBA, 0x00, 0x00) + ficr + bytes(0x00)))
        // The id is also found after zero prefixes of 35, 4 and 2 bytes.
        assertEquals(hex, ficrHexFromManufacturerPayload(ByteArray(35) + ficr))
        assertEquals(hex, ficrHexFromManufacturerPayload(ByteArray(4) + ficr))
        assertEquals(hex, ficrHexFromManufacturerPayload(ByteArray(2) + ficr))

        // Colons and lowercase do not stop a match.
        assertTrue(bagIdFicrHexEquals("01:23:45:67:89:ab:cd:ef", hex))
        // The byte-reversed form of the id matches.
        assertTrue(bagIdFicrHexEquals("EFCDAB8967452301", hex))
        // The form with its two four-byte halves swapped also matches.
        assertTrue(bagIdFicrHexEquals("89ABCDEF01234567", hex))
        // A difference in the last digit alone is enough to fail.
        assertFalse(bagIdFicrHexEquals("0123456789ABCDEE", hex))
        // Ids shorter than eight bytes never match, even when the two strings are identical.
        assertFalse(bagIdFicrHexEquals("0123", "0123"))
        val device = DiscoveredEbtBleDevice(EbtTagIdentity.BagId(BAGID_2FM), "AA:01", -50, advertisedUniqueId = hex)
        // The device's stored id matches its lowercase byte-reversed form.
        assertTrue(device.matchesAdvertisedFicr("efcdab8967452301"))
        // A null advertised id never matches.
        assertFalse(device.matchesAdvertisedFicr(null))
    }

    @Test
    fun ticketFieldsAreCappedNormalizedAndPaddedTo149() {
        // The inputs mix non-ASCII letters, blank and padded fields, a hyphenated plate and a tab,
        // so every normalizing rule is exercised at once.
        val ticket = EbtTicket(
            destinationAirport = "TOS",
            destinationCity = " ",
            departureAirport = "OSL",
            firstTransferFlightNumber = "SK4410",
            firstTransferDate = "01/12/2026",
            passenger = Passenger(surname = "Aasheim-Kristiansenæ", givenName = "Kåre", title = " mrs "),
            baggage = Baggage(baggageId = 1, greenstrip = true, licenseplate = "ab-cd", bagtagHumanReadable = "Ø  1\t2"),
        )
        val wire = formatTicketForTransfer(ticket)
        // The output is always padded or cut to exactly 149 characters.
        assertEquals(149, wire.length)
        // A 20-character surname leaves no room for the given name and title.
        assertEquals("Aasheim-Kristiansena", wire.substring(0, 20))
        // Columns 65..88 hold the three-letter destination airport and then a 20-wide city; the
        // blank city is replaced by the airport code.
        assertEquals("TOS" + "TOS".padEnd(20), wire.substring(65, 88))
        // Columns 104..120 hold the flight number padded to 8, then the date as day plus
        // three-letter month, also padded to 8.
        assertEquals("SK4410  01DEC   ", wire.substring(104, 120))
        // Columns 120..149 hold departure airport (3), "1" for greenstrip, the plate with its
        // hyphen dropped (10), and the bag tag with Ø written as Oe and each whitespace run
        // collapsed to one space (15): 3 + 1 + 10 + 15 = 29.
        assertEquals("OSL1" + "abcd".padEnd(10) + "Oe 1 2".padEnd(15), wire.substring(120, 149))
        val titled = formatTicketForTransfer(ticket.copy(passenger = Passenger("Moe", "Kåre", " mrs ")))
        // A short surname leaves room for the given name after a slash, with å written as aa, and
        // then the title in the form the formatter derives from " mrs ".
        assertEquals("Moe/Kaare Mr".padEnd(20), titled.substring(0, 20))

        // 23:30 at -04:00 is 03:30 UTC on the next day, which is 22:30 on the 15th at Chicago's
        // summer offset of -5.
        assertEquals("15JUN", convertDateForTransfer("2026-06-15T23:30:00-04:00", "America/Chicago"))
        // The same instant at Oslo's summer offset of +2 is 05:30 on the 16th.
        assertEquals("16JUN", convertDateForTransfer("2026-06-15T23:30:00-04:00", "Europe/Oslo"))
        // An unknown zone with no offset in the text leaves the written day unchanged.
        assertEquals("15JUN", convertDateForTransfer("2026-06-15T23:30", "Nowhere/Invalid"))
        // Text that is not a date gives an empty string, and a null zone is accepted.
        assertEquals("", convertDateForTransfer("tomorrow", null))
        // A ticket without a passenger is refused with IllegalArgumentException instead of being
        // formatted.
        assertThrows(IllegalArgumentException::class.java) { formatTicketForTransfer(ticket.copy(passenger = null)) }
    }
}
