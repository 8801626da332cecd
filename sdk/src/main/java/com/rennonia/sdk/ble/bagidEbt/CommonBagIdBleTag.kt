/*
 * Presents several vendor transport stacks as one tag. Scanning turns classified advertisements
 * into scan events through the shared peers registry. `connect` looks up a peer found by an
 * earlier scan, picks the first binding that supports its identity, disconnects any other
 * connected stack and hands the call to the chosen one. Every later device operation goes to
 * whichever stack currently reports a connected device. `state` merges all stacks' states into one
 * eagerly started StateFlow.
 */
package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.ble.discovery.EbtBleClassifiedAdvertisement
import com.rennonia.sdk.ble.discovery.EbtBleDiscoveredPeer
import com.rennonia.sdk.ble.discovery.EbtBleDiscoveredPeersRegistry
import com.rennonia.sdk.ble.discovery.classifiedAdvertisementsToScanEvents
import com.rennonia.sdk.models.ticket.EbtTicket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * [IBagIdBleTag] that routes EBT advertisements to vendor [EbtBleTransportBinding] stacks.
 */
class CommonBagIdBleTag(
    private val transportBindings: List<EbtBleTransportBinding>,
    private val classifiedAdvertisements: Flow<EbtBleClassifiedAdvertisement>,
    private val peersRegistry: EbtBleDiscoveredPeersRegistry,
    scope: CoroutineScope,
) : IBagIdBleTag {

    /**
     * Bindings may share one tag instance, so `distinct()` keeps each stack once and the
     * disconnect loop never reaches the same stack twice.
     */
    private val stacks: List<IBagIdBleTag>

    init {
        // Initializers run in declaration order, so this check runs before `state` below is built
        // from the bindings; an empty list throws IllegalArgumentException at construction.
        require(transportBindings.isNotEmpty()) {
            "At least one EbtBleTransportBinding is required."
        }
        stacks = transportBindings.map { it.tag }.distinct()
    }

    /**
     * The initial value is merged from each stack's current `value`, so `state.value` is
     * meaningful before `combine` first emits; `Eagerly` keeps collecting for the life of `scope`.
     */
    override val state: StateFlow<EbtBleDeviceState> =
        combine(transportBindings.map { it.tag.state }) { states ->
            mergeEbtBleDeviceStates(states.asList())
        }.stateIn(scope, SharingStarted.Eagerly, mergeEbtBleDeviceStates(transportBindings.map { it.tag.state.value }))

    override fun scan(): Flow<BagIdScanEvent> =
        classifiedAdvertisementsToScanEvents(
            classifiedAdvertisements = classifiedAdvertisements,
            peersRegistry = peersRegistry,
            filter = { true },
            napierTag = "COMMON_EBT_BLE",
        )

    /**
     * Matching ignores case, so a filter of "aa:bb" accepts an advertisement whose id is "AA:BB";
     * unlike `connect`, the id is not trimmed here.
     */
    override fun scan(deviceId: String): Flow<BagIdScanEvent> =
        classifiedAdvertisementsToScanEvents(
            classifiedAdvertisements = classifiedAdvertisements,
            peersRegistry = peersRegistry,
            filter = { it.deviceId.equals(deviceId, ignoreCase = true) },
            napierTag = "COMMON_EBT_BLE",
        )

    override suspend fun connect(deviceId: String): Result<Unit> {
        // Only the registry lookup uses the trimmed id: " X1 " finds peer "X1", while the
        // untrimmed string still goes to the stack's `connect`.
        val peer = peersRegistry.get(deviceId.trim())
            ?: return Result.failure(
                IllegalStateException("Device \"$deviceId\" not in scan cache. Run scan first."),
            )
        val binding = resolveBinding(peer)
            ?: return Result.failure(
                IllegalStateException("Unsupported EBT identity: ${peer.device.identity}."),
            )
        // Later operations go to the first stack reporting a connected device, so another stack
        // left connected could take them instead of the new one; the results of these disconnects
        // are ignored.
        disconnectOtherStacks(binding.tag)
        return binding.tag.connect(deviceId)
    }

    /**
     * With no stack connected this returns success without calling anything, so repeated calls do
     * not fail.
     */
    override suspend fun disconnect(): Result<Unit> =
        activeStackOrNull()?.disconnect() ?: Result.success(Unit)

    /**
     * This and each delegation below fails with IllegalStateException, without reaching any stack,
     * when no stack reports a connected device.
     */
    override suspend fun writeTicket(ticket: EbtTicket, transferLogLabel: String?): Result<Unit> =
        activeStack { it.writeTicket(ticket, transferLogLabel) }

    override suspend fun blankDisplay(): Result<Unit> =
        activeStack { it.blankDisplay() }

    override suspend fun hideTicketDisplay(): Result<Unit> =
        activeStack { it.hideTicketDisplay() }

    override suspend fun restoreTicketDisplay(): Result<Unit> =
        activeStack { it.restoreTicketDisplay() }

    override suspend fun readBattery(): Result<Int> =
        activeStack { it.readBattery() }

    override suspend fun readFirmware(): Result<String> =
        activeStack { it.readFirmware() }

    override suspend fun readRfidTid(): Result<String> =
        activeStack { it.readRfidTid() }

    override suspend fun readHubbleId(): Result<String?> =
        activeStack { it.readHubbleId() }

    override suspend fun isHubbleProvisioned(): Result<Boolean> =
        activeStack { it.isHubbleProvisioned() }

    override suspend fun writeHubbleProvision(blob: ByteArray): Result<Unit> =
        activeStack { it.writeHubbleProvision(blob) }

    override suspend fun sendNametag(header: String, imageBytes: ByteArray): Result<Unit> =
        activeStack { it.sendNametag(header, imageBytes) }

    override suspend fun prepareEbtAuthorization(): Result<Unit> =
        activeStack { it.prepareEbtAuthorization() }

    override suspend fun submitTransactionToken(transactionToken: String): Result<Unit> =
        activeStack { it.submitTransactionToken(transactionToken) }

    // First binding whose stack supports the peer's advertised identity.
    private fun resolveBinding(peer: EbtBleDiscoveredPeer): EbtBleTransportBinding? =
        transportBindings.firstOrNull { it.supports(peer.device.identity) }

    /**
     * `!==` compares instances, so only the exact stack being connected is spared.
     */
    private suspend fun disconnectOtherStacks(keep: IBagIdBleTag) {
        stacks.forEach { stack ->
            if (stack !== keep && stack.state.value.connectedDevice != null) {
                stack.disconnect()
            }
        }
    }

    /**
     * `stacks` keeps binding order, so if several report a device, the earliest binding's stack
     * wins.
     */
    private fun activeStackOrNull(): IBagIdBleTag? =
        stacks.firstOrNull { it.state.value.connectedDevice != null }

    /**
     * Runs [operation] on the connected stack; with none connected the result is a failure.
     */
    private inline fun <T> activeStack(operation: (IBagIdBleTag) -> Result<T>): Result<T> =
        activeStackOrNull()?.let(operation)
            ?: Result.failure(IllegalStateException("No device connected. Call connect() first."))
}
