// Stand-in for Kable's com.juul.kable.Scanner and its builder: scans the stand-in tags of StandInBleRadio.
package com.juul.kable

import android.bluetooth.le.ScanSettings
import com.rennonia.standin.ble.StandInBleRadio
import kotlinx.coroutines.flow.Flow
import kotlin.uuid.Uuid

public interface Scanner<out T : Advertisement> {
    /** Advertisements seen while collected; a scan runs for as long as this flow is collected. */
    public val advertisements: Flow<T>
}

public class FilterPredicateBuilder internal constructor() {
    /** Advertisement must carry one of these service UUIDs (null: any). */
    public var services: List<Uuid>? = null
}

public class FiltersBuilder internal constructor() {
    internal val predicates = mutableListOf<FilterPredicateBuilder>()

    /** Adds one filter; an advertisement passes when it matches any of them. */
    public fun match(builderAction: FilterPredicateBuilder.() -> Unit) {
        predicates += FilterPredicateBuilder().apply(builderAction)
    }
}

public class ScannerBuilder internal constructor() {
    internal val filters = FiltersBuilder()

    /** Android scan settings; the scan mode sets how often a tag's advertisement is reported. */
    public var scanSettings: ScanSettings = ScanSettings.Builder().build()

    public fun filters(builderAction: FiltersBuilder.() -> Unit) {
        filters.apply(builderAction)
    }
}

public fun Scanner(builderAction: ScannerBuilder.() -> Unit = {}): Scanner<Advertisement> {
    val builder = ScannerBuilder().apply(builderAction)
    val serviceFilters = builder.filters.predicates.map { it.services }
    return object : Scanner<Advertisement> {
        override val advertisements: Flow<Advertisement> =
            StandInBleRadio.advertisements(serviceFilters, builder.scanSettings.scanMode)
    }
}
