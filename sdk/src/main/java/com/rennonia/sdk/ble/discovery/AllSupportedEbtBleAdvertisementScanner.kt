package com.rennonia.sdk.ble.discovery

import com.juul.kable.Advertisement
import com.juul.kable.Scanner

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

private const val TAG = "EBT_BLE_SCAN"

/**
 * Scans with [Scanner] using the union of service UUIDs advertised by all contributors,
 * with one filter per UUID.
 */
class AllSupportedEbtBleAdvertisementScanner(
    private val contributors: List<EbtBleAdvertisementContributor>,
) {
    /**
     * distinct() keeps a UUID shared by several contributors from producing duplicate scan
     * filters.
     */
    private val filterServiceUuids: List<Uuid> = contributors
        .flatMap { it.advertisedServiceUuids }
        .distinct()

    init {
        // Runs after filterServiceUuids is initialised, so both checks see the computed list.
        require(contributors.isNotEmpty()) { "At least one EbtBleAdvertisementContributor required" }
        require(filterServiceUuids.isNotEmpty()) { "Contributors must advertise at least one service UUID" }
    }

    fun rawAdvertisements(): Flow<Advertisement> = Scanner {
        configureBagIdPlatformScan()
        filters {
            // One match block per UUID, so an advertisement carrying any one of the UUIDs passes
            // rather than needing all of them.
            filterServiceUuids.forEach { uuid ->
                match { services = listOf(uuid) }
            }
        }
    }.advertisements

    /**
     * Yields the first [EbtBleAdvertisementContributor.classifyOrNull] match per advertisement.
     */
    fun classifiedAdvertisements(): Flow<EbtBleClassifiedAdvertisement> = flow {
        ensureEbtBlePlatformInitializedBeforeScan()
        // Skip the scan quietly when its preconditions are not met.
        ebtBleScanPreconditionErrorOrNull()?.let { reason ->
            Napier.w(message = "EBT BLE scan skipped: $reason", tag = TAG)
            return@flow
        }
        // catch sees only the scan's own failures, so a collector's exception reaches the collector.
        rawAdvertisements().catch { e ->
            // Rethrown so that cancelling the collector is not swallowed.
            if (e is CancellationException) throw e
            // Scan errors are logged and the flow then completes normally, so collectors see
            // completion rather than an exception.
            Napier.e(message = "EBT BLE classified scan upstream error: ${e.message}", throwable = e, tag = TAG)
        }.collect { advertisement ->
            val classified = contributors.firstNotNullOfOrNull { it.classifyOrNull(advertisement) }
            if (classified != null) {
                Napier.i(message = "EBT classified: ${classified.identity} name=${advertisement.name} id=${advertisement.identifier}", tag = TAG)
                emit(EbtBleClassifiedAdvertisement(advertisement, classified))
            } else {
                Napier.w(
                    message = "EBT: advertisement passed scan filter but no contributor classified it " +
                        "(uuids=${advertisement.uuids} name=${advertisement.name} id=${advertisement.identifier})",
                    tag = TAG,
                )
            }
        }
    }
}
