/*
 * Builds one process-wide BLE stack. A single scanner feeds one shared advertisement flow, and the
 * v2.0 handler, the v2.1 handler and the common handler all read that flow, the same
 * discovered-peer registry and the same coroutine scope. Each handler is created lazily on first
 * use. Asking for the process-wide tag builds the common handler, which in turn builds both
 * version handlers.
 */
package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.BagIdBleTag
import com.rennonia.sdk.ble.bagidEbt.BagIdEbtV20AdvertisementContributor
import com.rennonia.sdk.ble.bagidEbt.CommonBagIdBleTag
import com.rennonia.sdk.ble.bagidEbt.EbtBleTransportBinding
import com.rennonia.sdk.ble.bagidEbt.IBagIdBleTag
import com.rennonia.sdk.ble.bagidEbt.communication.KableBleClient
import com.rennonia.sdk.ble.bagidEbtV21.BagIdBleTagV21
import com.rennonia.sdk.ble.bagidEbtV21.BagIdEbtV21AdvertisementContributor
import com.rennonia.sdk.ble.discovery.AllSupportedEbtBleAdvertisementScanner
import com.rennonia.sdk.ble.discovery.EbtBleClassifiedAdvertisement
import com.rennonia.sdk.ble.discovery.EbtBleDiscoveredPeer
import com.rennonia.sdk.ble.discovery.EbtBleDiscoveredPeersRegistry
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import android.content.Context
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn

/**
 * Process-wide host for the common BAG.id BLE handler plus legacy v2.0 / new v2.1
 * adapters.
 *
 * Connection management and scan are delegated to [CommonBagIdBleTag].
 */
internal object BagIdBleHost {
    /**
     * SupervisorJob stops one failing child from cancelling its siblings. The handler logs
     * uncaught failures but skips cancellations.
     */
    private val bleTagCoroutineScope: CoroutineScope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.Default +
                CoroutineExceptionHandler { _, throwable ->
                    if (throwable is CancellationException) return@CoroutineExceptionHandler
                    Napier.e(
                        "BLE host scope: unhandled exception (${throwable::class.simpleName}): ${throwable.message}",
                        throwable,
                        tag = "BagIdBleHost",
                    )
                },
        )

    /**
     * One registry is shared by all three handlers, so peers recorded there are what
     * lookupDiscoveredPeer finds.
     */
    private val ebtBleDiscoveredPeersRegistry = EbtBleDiscoveredPeersRegistry()

    private val allSupportedEbtBleAdvertisementScanner = AllSupportedEbtBleAdvertisementScanner(
        listOf(
            BagIdEbtV21AdvertisementContributor,
            BagIdEbtV20AdvertisementContributor,
        ),
    )
    /**
     * Scanning runs only while something collects: it starts with the first subscriber and stops 5
     * 000 ms after the last one leaves. With replay 0, a new subscriber sees only advertisements
     * emitted after it joins.
     */
    private val classifiedEbtBleAdvertisements: SharedFlow<EbtBleClassifiedAdvertisement> =
        allSupportedEbtBleAdvertisementScanner.classifiedAdvertisements()
            .shareIn(
                scope = bleTagCoroutineScope,
                started = SharingStarted.WhileSubscribed(5_000),
                replay = 0,
            )

    /**
     * SYNCHRONIZED builds this stack once, even when several threads reach it first at the same
     * time.
     */
    private val bagIdBleTag: BagIdBleTag by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Napier.d("BagIdBleHost: allocating v2.0 GATT stack", tag = "BagIdBleHost")
        BagIdBleTag(
            bleClient = KableBleClient(),
            classifiedAdvertisements = classifiedEbtBleAdvertisements,
            peersRegistry = ebtBleDiscoveredPeersRegistry,
            scope = bleTagCoroutineScope,
        )
    }

    /**
     * Same as the v2.0 stack, but it uses the KableBleClient from the v2.1 communication package.
     */
    private val bagIdBleTagV21: BagIdBleTagV21 by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Napier.d("BagIdBleHost: allocating v2.1 GATT stack", tag = "BagIdBleHost")
        BagIdBleTagV21(
            bleClient = com.rennonia.sdk.ble.bagidEbtV21.communication.KableBleClient(),
            classifiedAdvertisements = classifiedEbtBleAdvertisements,
            peersRegistry = ebtBleDiscoveredPeersRegistry,
            scope = bleTagCoroutineScope,
        )
    }

    private val commonBagIdBleTag: CommonBagIdBleTag by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Napier.d("BagIdBleHost: allocating common BLE handler", tag = "BagIdBleHost")
        // Bindings are listed v2.1 first. Each supports predicate tests the EbtTagIdentity
        // subtype. Constructing this reads both lazy tags, so both get allocated.
        CommonBagIdBleTag(
            transportBindings = listOf(
                EbtBleTransportBinding(
                    id = "bagid-gatt-v21",
                    supports = { identity ->
                        identity is EbtTagIdentity.BagIdBleV21
                    },
                    tag = bagIdBleTagV21,
                ),
                EbtBleTransportBinding(
                    id = "bagid-gatt-v20",
                    supports = { identity ->
                        identity is EbtTagIdentity.BagId
                    },
                    tag = bagIdBleTag,
                ),
            ),
            classifiedAdvertisements = classifiedEbtBleAdvertisements,
            peersRegistry = ebtBleDiscoveredPeersRegistry,
            scope = bleTagCoroutineScope,
        )
    }

    /** Holds the application context that [requireInitializedAppContext] hands to session and BLE work. */
    internal fun initialize(context: Context) {
        // Stores applicationContext rather than the context passed in, so a passed Activity is not
        // retained. A later call replaces the stored value.
        appContext = context.applicationContext
    }

    /**
     * The first call allocates the common handler and, through it, both version stacks.
     */
    internal fun getProcessWideBleTag(): IBagIdBleTag = commonBagIdBleTag

    /**
     * Trims the id first, so " AA:BB " and "AA:BB" look up the same entry.
     */
    internal suspend fun lookupDiscoveredPeer(deviceId: String): EbtBleDiscoveredPeer? =
        ebtBleDiscoveredPeersRegistry.get(deviceId.trim())
}
