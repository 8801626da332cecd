/*
 * Runs a headless BLE flow against a BagID e-tag and reports every outcome as a JSON string built
 * by the managedFlow*Json helpers. A FICR hex is normalized from the payload, and a scan runs
 * until a tag advertising it appears. The tag is then connected, retrying once after a short scan
 * when the SDK reports a scan-cache miss. Finally one named operation is dispatched to a BagIdSdk
 * call. Whether a device is connected is read from BagIdSdk.ebtBleDeviceState, and
 * connectAndRunOperation disconnects the tag in a finally block once an operation has been
 * attempted.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.ble.discovery.matchesAdvertisedFicr
import com.rennonia.sdk.ble.discovery.normalizeBagIdFicrHex
import com.rennonia.sdk.models.CustodyProofCollector
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "ManagedBleFlowRunner"

/** Scan window used as a fallback when connecting. */
private const val CONNECT_SCAN_FALLBACK_MS = 2_500L

/**
 * Scan window used by tryResolveDeviceByGuid when the caller passes none.
 */
private const val DEFAULT_SCAN_TIMEOUT_MS = 12_000L

/**
 * Managed flow orchestration: scan for the target tag by FICR, connect, run operation.
 */
object ManagedBleFlowRunner {

    /** Headless entry: parses the payload JSON, resolves the target device and runs [operation] on it. */
    suspend fun scanConnectAndRunOperation(
        operation: String,
        payloadJson: String,
        custodyProofCollector: CustodyProofCollector? = null,
        onStatus: (String) -> Unit = {},
    ): String {
        // Operation names match case-insensitively and ignore surrounding spaces, so "
        // read_battery " is dispatched as "READ_BATTERY".
        val op = operation.trim().uppercase()
        if (op.isEmpty()) return managedFlowFailureJson("INVALID_OPERATION", "Operation must not be blank.")
        val envelope = parseManagedFlowPayload(payloadJson)
        // Fails before any Bluetooth work when the payload carries no target GUID.
        if (envelope.targetGuid() == null) {
            return managedFlowFailureJson("MISSING_DEVICE_ID", "Headless run requires data.uniqueDeviceId in payload JSON.")
        }
        // Null here means no FICR could be derived from the envelope, or the scan timed out
        // without a tag advertising it.
        val target = resolveTargetDevice(envelope, onStatus)
            ?: return managedFlowFailureJson("DEVICE_NOT_FOUND", "Device not found.")
        return connectAndRunOperation(
            device = target,
            operation = op,
            envelope = envelope,
            custodyProofCollector = custodyProofCollector,
            onStatus = onStatus,
        )
    }

    /**
     * Reuses the current connection when the SDK's connected device has the same id, compared
     * case-insensitively. Otherwise it connects with the scan fallback and waits for the
     * connection state to publish. The operation is normalized again because callers can reach
     * this method directly with raw names.
     */
    suspend fun connectAndRunOperation(
        device: DiscoveredEbtBleDevice,
        operation: String,
        envelope: ManagedFlowEnvelope,
        custodyProofCollector: CustodyProofCollector? = null,
        onStatus: (String) -> Unit = {},
    ): String {
        val op = operation.trim().uppercase()
        val targetDeviceId = device.deviceId.trim()

        var connected = connectedDeviceIfMatches(targetDeviceId)
        if (connected == null) {
            onStatus("Connecting…")
            // The non-local return in onFailure leaves the method before the try block, so no
            // disconnect is attempted when connecting fails.
            connectEbtWithScanFallback(device, timeoutMs = CONNECT_SCAN_FALLBACK_MS, onStatus = onStatus)
                .onFailure { e ->
                    return managedFlowFailureJson("CONNECT_FAILED", e.message ?: e.toString())
                }
            // A successful connectEbt can come before the state flow shows the device, so the
            // connection is polled briefly before the operation runs.
            connected = awaitConnectedDevice(targetDeviceId)
                ?: return managedFlowFailureJson("CONNECT_FAILED", "Connected device state not ready after connect.")
        }

        // The tag is disconnected after the operation, whatever its outcome.
        return try {
            runOperationOnConnected(op, envelope, connected, custodyProofCollector, onStatus)
        } catch (e: CancellationException) {
            // The JVM coroutine CancellationException is this type, so rethrowing it keeps
            // cancellation propagating instead of being turned into a failure JSON by the next
            // catch.
            throw e
        } catch (e: Exception) {
            Napier.e("ManagedBleFlowRunner operation $op threw: ${e.message}", e, tag = TAG)
            // A thrown READ_RFID_TID gets the same code as its Result failure, so callers see one
            // code for both paths.
            val code = when (op) {
                "READ_RFID_TID" -> "READ_RFID_TID_FAILED"
                else -> "OPERATION_FAILED"
            }
            managedFlowFailureJson(code, e.message ?: e.toString())
        } finally {
            // runCatching keeps a disconnect error from replacing the operation's JSON result; it
            // is only logged.
            runCatching { BagIdSdk.disconnectEbt() }.onFailure { de ->
                Napier.w("ManagedBleFlowRunner disconnect failed: ${de.message}", tag = TAG)
            }
        }
    }

    /**
     * Each recognized name maps to one BagIdSdk call. A Result failure becomes a failure JSON
     * whose code is mostly the operation name with _FAILED, using the exception message or a fixed
     * fallback text. Unrecognized names return UNKNOWN_OPERATION without touching the tag.
     */
    private suspend fun runOperationOnConnected(
        op: String,
        envelope: ManagedFlowEnvelope,
        dev: ConnectedEbtDevice,
        custodyProofCollector: CustodyProofCollector?,
        onStatus: (String) -> Unit,
    ): String {
        return when (op) {
            "HUBBLE_SETUP" -> {
                onStatus("Updating tag network…")
                val uniqueDeviceId = resolveUniqueDeviceId(envelope.data, dev.uuid)
                val req = buildSetupHubbleNetworkRequest(dev.deviceId, uniqueDeviceId)
                val r = BagIdSdk.setupHubbleNetwork(req)
                if (r.isSuccess) {
                    val res = r.getOrThrow()
                    managedFlowSuccessHubbleSetupJson(res, dev.deviceId)
                } else {
                    managedFlowFailureJson(
                        "HUBBLE_SETUP_FAILED",
                        r.exceptionOrNull()?.message ?: "setup failed",
                    )
                }
            }
            "SEND_NAMETAG" -> {
                runSendNametag(envelope, dev, custodyProofCollector, onStatus)
            }
            "READ_BATTERY" -> {
                onStatus("Reading battery…")
                val r = BagIdSdk.readEbtBattery()
                if (r.isSuccess) {
                    val pct = r.getOrThrow()
                    val backendGuid = resolveUniqueDeviceId(envelope.data, dev.uuid)
                    // The status sync is scheduled only after a successful read, with the freshest
                    // connected-state snapshot for this device.
                    BagIdSdk.scheduleDeviceStatusSync(connectedForStatusSync(dev), backendGuid)
                    managedFlowSuccessReadBatteryJson(pct, dev.deviceId)
                } else {
                    managedFlowFailureJson("READ_BATTERY_FAILED", r.exceptionOrNull()?.message ?: "read failed")
                }
            }
            "CLEAR" -> {
                onStatus("Clearing tag…")
                val uniqueDeviceId = resolveUniqueDeviceId(envelope.data, dev.uuid)
                val req = buildClearTagRequest(dev.deviceId, uniqueDeviceId)
                val r = BagIdSdk.clearTag(req)
                if (r.isSuccess) {
                    val res = r.getOrThrow()
                    // A successful Result still goes through the success builder when res.success
                    // is false; that flag is passed on as it is.
                    managedFlowSuccessClearJson(res.success, res.unlocked, dev.deviceId)
                } else {
                    managedFlowFailureJson("CLEAR_FAILED", r.exceptionOrNull()?.message ?: "clearTag failed")
                }
            }
            "RESTORE_TICKET" -> {
                onStatus("Restoring bag tag…")
                val r = BagIdSdk.restoreEbtTicketDisplay()
                if (r.isSuccess) {
                    managedFlowSuccessSimpleJson(op, dev.deviceId)
                } else {
                    managedFlowFailureJson(
                        "RESTORE_TICKET_FAILED",
                        r.exceptionOrNull()?.message ?: "restore ticket display failed",
                    )
                }
            }
            "READ_HUBBLE_ID" -> {
                onStatus("Reading Hubble ID…")
                val uniqueDeviceId = resolveUniqueDeviceId(envelope.data, dev.uuid)
                val req = buildReadHubbleIdRequest(dev.deviceId, uniqueDeviceId)
                val r = BagIdSdk.readHubbleId(req)
                if (r.isSuccess) {
                    managedFlowSuccessReadHubbleIdJson(r.getOrThrow(), dev.deviceId)
                } else {
                    managedFlowFailureJson("READ_HUBBLE_ID_FAILED", r.exceptionOrNull()?.message ?: "read failed")
                }
            }
            "HIDE_TICKET" -> {
                onStatus("Showing personal image…")
                val r = BagIdSdk.hideEbtTicketDisplay()
                if (r.isSuccess) {
                    managedFlowSuccessSimpleJson(op, dev.deviceId)
                } else {
                    managedFlowFailureJson(
                        "HIDE_TICKET_FAILED",
                        r.exceptionOrNull()?.message ?: "hide ticket display failed",
                    )
                }
            }
            "READ_FIRMWARE" -> {
                onStatus("Reading firmware…")
                val r = BagIdSdk.readEbtFirmware()
                if (r.isSuccess) {
                    val version = r.getOrThrow()
                    val backendGuid = resolveUniqueDeviceId(envelope.data, dev.uuid)
                    BagIdSdk.scheduleDeviceStatusSync(connectedForStatusSync(dev), backendGuid)
                    managedFlowSuccessReadFirmwareJson(version, dev.deviceId)
                } else {
                    managedFlowFailureJson("READ_FIRMWARE_FAILED", r.exceptionOrNull()?.message ?: "read failed")
                }
            }
            "READ_RFID_TID" -> {
                onStatus("Reading RFID TID…")
                val r = BagIdSdk.readEbtRfidTid()
                if (r.isSuccess) {
                    managedFlowSuccessReadRfidTidJson(r.getOrThrow(), dev.deviceId)
                } else {
                    val msg = r.exceptionOrNull()?.message ?: "read failed"
                    val code = when {
                        // The code is chosen from the message text, and the unsupported check runs
                        // first. For example, "requires BLE 2.1, invalid reply" gives
                        // RFID_TID_UNSUPPORTED, while "TID absent" gives RFID_TID_ABSENT through
                        // the case-insensitive match.
                        msg.contains("BLE 2.1") || msg.contains("BTS 0x432F") ->
                            "RFID_TID_UNSUPPORTED"
                        msg.contains("absent", ignoreCase = true) || msg.contains("invalid", ignoreCase = true) ->
                            "RFID_TID_ABSENT"
                        else -> "READ_RFID_TID_FAILED"
                    }
                    managedFlowFailureJson(code, msg)
                }
            }
            "TRANSFER" -> {
                val targetDeviceId = dev.deviceId
                // For TRANSFER the connected tag is the target, and the id resolved from the
                // payload is passed as the source BLE uuid.
                val sourceBleUuid = resolveUniqueDeviceId(envelope.data, dev.uuid)
                runTransfer(envelope, targetDeviceId, sourceBleUuid, custodyProofCollector, onStatus)
            }
            else -> managedFlowFailureJson("UNKNOWN_OPERATION", "Unsupported operation: $op")
        }
    }

    /**
     * Errors from building the request become INVALID_PAYLOAD without any call to the tag. When no
     * collector is passed, the shared ManagedBleCustodyHost collector is used.
     */
    private suspend fun runSendNametag(
        envelope: ManagedFlowEnvelope,
        dev: ConnectedEbtDevice,
        custodyProofCollector: CustodyProofCollector?,
        onStatus: (String) -> Unit,
    ): String {
        onStatus("Sending image…")
        val uniqueDeviceId = resolveUniqueDeviceId(envelope.data, dev.uuid)
        val req = try {
            buildSendNametagTagRequest(envelope.data, dev.deviceId, uniqueDeviceId)
        } catch (e: Exception) {
            return managedFlowFailureJson("INVALID_PAYLOAD", e.message ?: e.toString())
        }
        val collector = custodyProofCollector ?: ManagedBleCustodyHost.custodyProofCollector
        val r = BagIdSdk.sendNametagTag(req, collector)
        return if (r.isSuccess) {
            managedFlowSuccessNametagJson(r.getOrThrow().success, dev.deviceId)
        } else {
            managedFlowFailureJson("SEND_NAMETAG_FAILED", r.exceptionOrNull()?.message ?: "sendNametagTag failed")
        }
    }

    /**
     * Follows the same steps as runSendNametag, but the success JSON is built from the whole
     * transfer result and carries no device id.
     */
    private suspend fun runTransfer(
        envelope: ManagedFlowEnvelope,
        targetDeviceId: String,
        sourceBleUuid: String,
        custodyProofCollector: CustodyProofCollector?,
        onStatus: (String) -> Unit,
    ): String {
        onStatus("Transferring…")
        val req = try {
            buildTransferTagRequest(envelope.data, targetDeviceId, sourceBleUuid)
        } catch (e: Exception) {
            return managedFlowFailureJson("INVALID_PAYLOAD", e.message ?: e.toString())
        }
        val collector = custodyProofCollector ?: ManagedBleCustodyHost.custodyProofCollector
        val r = BagIdSdk.transferTag(req, collector)
        return if (r.isSuccess) {
            managedFlowSuccessTransferJson(r.getOrThrow())
        } else {
            managedFlowFailureJson("TRANSFER_FAILED", r.exceptionOrNull()?.message ?: "transferTag failed")
        }
    }

    /**
     * Returns null without scanning when the envelope yields no advertised unique id. Otherwise it
     * scans for the envelope's auto-select timeout.
     */
    suspend fun resolveTargetDevice(
        envelope: ManagedFlowEnvelope,
        onStatus: (String) -> Unit = {},
    ): DiscoveredEbtBleDevice? {
        val findFicr = envelope.advertisedUniqueId() ?: return null
        onStatus("Looking for your BagID…")
        return scanUntilDeviceFoundByGuid(
            targetGuid = envelope.targetGuid().orEmpty(),
            timeoutMs = envelope.autoSelectTimeoutMs(),
            advertisedUniqueId = findFicr,
        )
    }

    /**
     * Already discovered candidates are checked first, and a scan starts only when none of them
     * advertises the FICR. The advertised id takes precedence over the GUID when both normalize.
     */
    suspend fun tryResolveDeviceByGuid(
        targetGuid: String,
        candidates: List<DiscoveredEbtBleDevice>,
        scanTimeoutMs: Long = DEFAULT_SCAN_TIMEOUT_MS,
        advertisedUniqueId: String? = null,
        onStatus: (String) -> Unit = {},
    ): DiscoveredEbtBleDevice? {
        val findFicr = resolveFindFicr(advertisedUniqueId, targetGuid) ?: return null
        val candidateHit = findDeviceByAdvertisedUniqueId(candidates, findFicr)
        if (candidateHit != null) {
            Napier.d("FICR candidate match for ${candidateHit.deviceId}", tag = TAG)
            return candidateHit
        }
        return scanUntilDeviceFoundByGuid(targetGuid, scanTimeoutMs, findFicr)
    }

    /**
     * A lookup only, with no scan; the FICR comes from targetGuid alone.
     */
    suspend fun findDeviceByGuidAmong(
        candidates: Collection<DiscoveredEbtBleDevice>,
        targetGuid: String,
        onStatus: (String) -> Unit = {},
    ): DiscoveredEbtBleDevice? {
        val findFicr = normalizeBagIdFicrHex(targetGuid) ?: return null
        val candidateHit = findDeviceByAdvertisedUniqueId(candidates, findFicr)
        if (candidateHit != null) {
            Napier.d("FICR candidate match for ${candidateHit.deviceId}", tag = TAG)
        }
        return candidateHit
    }

    private suspend fun scanUntilDeviceFoundByGuid(
        targetGuid: String,
        timeoutMs: Long,
        advertisedUniqueId: String? = null,
    ): DiscoveredEbtBleDevice? {
        val findFicr = resolveFindFicr(advertisedUniqueId, targetGuid) ?: return null
        // Every device reported during the scan is kept here, keyed by lowercase id, so the
        // timeout path can still search them.
        val seen = linkedMapOf<String, DiscoveredEbtBleDevice>()
        var ficrHit: DiscoveredEbtBleDevice? = null
        // withTimeoutOrNull cancels the scan flow when time runs out; ficrHit is a captured var,
        // so a hit recorded before the cancellation is kept.
        withTimeoutOrNull(timeoutMs) {
            scanForFicrMatch(seen, findFicr) { device -> ficrHit = device }
        }
        // If the callback never fired, the devices collected before the timeout are searched once
        // more.
        val hit = ficrHit ?: findDeviceByAdvertisedUniqueId(seen.values, findFicr)
        if (hit != null) {
            Napier.d("FICR scan match for ${hit.deviceId}", tag = TAG)
            return hit
        }
        Napier.d("No FICR match; not connecting", tag = TAG)
        return null
    }

    /** Records every found device and keeps scanning until one advertises the given ficr. */
    private suspend fun scanForFicrMatch(
        discovered: LinkedHashMap<String, DiscoveredEbtBleDevice>,
        ficr: String,
        onHit: (DiscoveredEbtBleDevice) -> Unit,
    ) {
        BagIdSdk.scanForEbtTags()
            .takeWhile { event ->
                if (event is BagIdScanEvent.DeviceFound) {
                    val d = event.device
                    // The lowercase key means repeated reports of one device, even in differing
                    // case, overwrite a single entry with the latest advertisement.
                    discovered[d.deviceId.lowercase()] = d
                    if (d.matchesAdvertisedFicr(ficr)) {
                        onHit(d)
                        // Returning false ends collection and the scan; if nothing matches, onHit
                        // is never called.
                        return@takeWhile false
                    }
                }
                true
            }.collect { }
    }

    /**
     * The advertised id is tried first and the GUID second. When the advertised id is null or does
     * not normalize, the GUID is used; when neither normalizes, callers return null without
     * scanning.
     */
    private fun resolveFindFicr(advertisedUniqueId: String?, uniqueDeviceId: String): String? =
        normalizeBagIdFicrHex(advertisedUniqueId) ?: normalizeBagIdFicrHex(uniqueDeviceId)

    private fun findDeviceByAdvertisedUniqueId(
        candidates: Collection<DiscoveredEbtBleDevice>,
        ficr: String?,
    ): DiscoveredEbtBleDevice? {
        ficr ?: return null
        return candidates.firstOrNull { it.matchesAdvertisedFicr(ficr) }
    }

    /**
     * Runs a scan filtered to the device id so the SDK's scan cache can see it again. Returns
     * false for a blank id or when the window ends without a match.
     */
    private suspend fun ensureDeviceInScanCache(
        device: DiscoveredEbtBleDevice,
        timeoutMs: Long,
        onStatus: (String) -> Unit = {},
    ): Boolean {
        val deviceId = device.deviceId.trim()
        if (deviceId.isEmpty()) return false
        onStatus("Looking for your BagID…")
        // The window is clamped to 500–2500 ms: a 12_000 ms request scans for 2_500 ms, and a 100
        // ms request scans for 500 ms.
        val bounded = timeoutMs.coerceIn(500L, CONNECT_SCAN_FALLBACK_MS)
        return withTimeoutOrNull(bounded) {
            // A timeout yields null, which the comparison with true turns into false.
            scanCacheLookup(deviceId)
        } == true
    }

    /** Scans for the given device id and reports whether a matching device was found. */
    private suspend fun scanCacheLookup(deviceId: String): Boolean {
        // firstOrNull stops collecting at the first matching event, which ends the scan. A flow
        // that completes without a match gives false.
        return BagIdSdk.scanForEbtTags(deviceId).firstOrNull { event ->
            event is BagIdScanEvent.DeviceFound && event.device.deviceId.equals(deviceId, ignoreCase = true)
        } != null
    }

    /**
     * The SDK is told about the discovered model first, and the method succeeds at once if the
     * device is already connected. A failed connect is retried once, and only when its message
     * reports a scan-cache miss and the bounded scan then finds the device.
     */
    internal suspend fun connectEbtWithScanFallback(
        device: DiscoveredEbtBleDevice,
        timeoutMs: Long,
        onStatus: (String) -> Unit = {},
    ): Result<Unit> {
        val targetDeviceId = device.deviceId.trim()
        BagIdSdk.notifyDiscoveredModel(device)
        if (connectedDeviceIfMatches(targetDeviceId) != null) return Result.success(Unit)

        val connectResult = BagIdSdk.connectEbt(targetDeviceId)
        if (connectResult.isSuccess) return connectResult

        val err = connectResult.exceptionOrNull()
        // Any other connect error is returned unchanged, with no scan.
        if (!isScanCacheMiss(err)) return connectResult

        val found = ensureDeviceInScanCache(device, timeoutMs, onStatus)
        if (!found) {
            return Result.failure(
                IllegalStateException(
                    "Device \"$targetDeviceId\" not found during reconnect scan.",
                ),
            )
        }
        return BagIdSdk.connectEbt(targetDeviceId)
    }

    /**
     * Detection depends on the wording of the error message, so different wording skips the
     * fallback scan.
     */
    private fun isScanCacheMiss(error: Throwable?): Boolean =
        error?.message?.contains("not in scan cache", ignoreCase = true) == true

    private fun connectedDeviceIfMatches(targetDeviceId: String): ConnectedEbtDevice? {
        val target = targetDeviceId.trim()
        // A blank id never matches, even when a device is connected.
        if (target.isEmpty()) return null
        return BagIdSdk.ebtBleDeviceState.value.connectedDevice
            ?.takeIf { it.deviceId.equals(target, ignoreCase = true) }
    }

    /**
     * Prefers the current state snapshot for the same id and falls back to the object passed in.
     */
    private fun connectedForStatusSync(device: ConnectedEbtDevice): ConnectedEbtDevice =
        connectedDeviceIfMatches(device.deviceId) ?: device

    private suspend fun awaitConnectedDevice(targetDeviceId: String): ConnectedEbtDevice? {
        val target = targetDeviceId.trim()
        // Ten checks 50 ms apart, plus a final check, give the state roughly 500 ms to show the
        // device.
        repeat(10) {
            connectedDeviceIfMatches(target)?.let { return it }
            delay(50L)
        }
        // If the id still does not match, whatever device the state reports as connected is
        // returned, whatever its id.
        return connectedDeviceIfMatches(target)
            ?: BagIdSdk.ebtBleDeviceState.value.connectedDevice
    }
}
