/*
 * Runs the managed BLE flow as one Compose screen: it configures and initializes the SDK once,
 * runs scan passes that fill a device list, and runs the requested operation once a tag is chosen
 * by the user or by auto-select. The step, found devices, selection, chosen tag, custody session
 * and the three scan-related jobs live in remembered state inside ManagedBleFlowScaffold. That
 * state reaches the helpers only through callback bundles and model objects that read and write
 * it. What the Surface shows is picked by which state is set: the tracking opt-in first, then the
 * custody proof form, then the step content.
 */
package com.rennonia.sdk.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.configure
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.BagIdTheme
import com.rennonia.sdk.models.CustodyProofCancelledException
import com.rennonia.sdk.models.CustodyProofInput
import com.rennonia.sdk.models.InitResult
import com.rennonia.sdk.ui.atomic.AtomicTagType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Flow-specific callbacks used while initializing the managed BLE flow.
 */
private class ManagedBleFlowInitCallbacks(
    val onSdkReady: () -> Unit,
    val onStartScanning: () -> Unit,
    val onRequestPermissions: () -> Unit,
    val onInitUnavailable: (data: JSONObject) -> Unit,
)

/**
 * Bundles the inputs the managed BLE flow needs at start; theme may be null.
 */
private data class ManagedBleFlowInitRequest(
    val context: Context,
    val apiBaseUrl: String,
    val sourceAppKey: String,
    val federatedToken: String,
    val blePermissions: List<String>,
    val useMockBle: Boolean,
    val theme: BagIdTheme?,
)

/**
 * Request code passed with the runtime permission request made during init.
 */
private const val BLE_PERMISSION_REQUEST_CODE = 9411

/** The runtime permissions BLE scanning and connecting need on this Android version. */
private fun managedBleFlowPermissions(): List<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From Android 12 (API 31), BLE scanning and connecting need these dedicated Bluetooth
        // runtime permissions.
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        // Before Android 12, scan results require fine location permission.
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Configures the SDK with the launch credentials (registering the context) and initializes it.
 * When the session is unavailable the flow finishes with INIT_UNAVAILABLE; otherwise missing BLE
 * permissions are requested (not in mock mode) and scanning starts.
 */
private suspend fun runManagedBleFlowInit(request: ManagedBleFlowInitRequest, callbacks: ManagedBleFlowInitCallbacks) {
    // Captured once, so the tokenProvider lambda returns this launch token on every call.
    val token = request.federatedToken
    // Configuration is applied first, and initialize is then awaited below.
    BagIdSdk.configure(
        request.context,
        BagIdConfig(
            apiBaseUrl = request.apiBaseUrl,
            sourceAppKey = request.sourceAppKey,
            tokenProvider = { token },
            theme = request.theme,
        ),
    )
    // Initialize suspends, and no permission check happens until it returns.
    val result = BagIdSdk.initialize()
    if (result is InitResult.Unavailable) {
        // The reason and the SDK state's last error go out through onInitUnavailable. Returning
        // here means sdkReady never becomes true, so the scan effect never starts a pass.
        callbacks.onInitUnavailable(JSONObject(managedFlowInitUnavailableJson(result.reason, BagIdSdk.state.value.lastError)))
        return
    }
    // True when at least one listed permission is not granted; an empty list gives false.
    val missing = request.blePermissions.any {
        request.context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
    }
    // Mock mode never asks for permissions. In real mode the request is only fired, not awaited,
    // and the flow goes straight on to onSdkReady and scanning.
    if (!request.useMockBle && missing) callbacks.onRequestPermissions()
    // Setting sdkReady is what lets the scan effect, keyed on it, start the first pass.
    callbacks.onSdkReady()
    callbacks.onStartScanning()
}

/**
 * Starts one scan pass when the SDK is ready and the flow is scanning: the mock devices in mock
 * mode, else the SDK's scan. An auto-select window of `autoSelectTimeoutMs` opens when the payload
 * names a device.
 */
private fun startManagedBleScanPass(args: ManagedBleFlowScanEffectArgs) {
    // The effect reruns on every change of sdkReady, step or scanGeneration, and this guard lets a
    // pass start only when ready and in Scanning. For example, moving to Connecting restarts the
    // effect but starts nothing.
    if (!args.sdkReady || args.step != FlowStep.Scanning) return
    // The event collector gets its own copy of the scan inputs, and the callbacks are passed to it
    // separately.
    val request = ManagedBleScanPassRequest(
        sdkReady = args.sdkReady,
        step = args.step,
        targetGuid = args.targetGuid,
        envelope = args.envelope,
        operation = args.operation,
        custodyProofCollector = args.custodyProofCollector,
        scope = args.scope,
        bluetoothAdapter = args.bluetoothAdapter,
        useMockBle = args.useMockBle,
        tagTypeWire = args.tagTypeWire,
    )
    val callbacks = args.callbacks
    // Earlier scan, auto-select and GUID-match jobs are stopped before onScanPassStart clears the
    // device list, the selection and the status line.
    callbacks.stopScan()
    callbacks.onScanPassStart()
    // Auto-select applies when the payload carries a selection or a target GUID. With neither, no
    // auto-select job starts and no mock device is connected automatically.
    val autoSelect = args.envelope.selection != null || args.targetGuid != null
    if (args.useMockBle) {
        callbacks.setScanJob(
            args.scope.launch {
                // Mock devices are chosen by the tag type parsed from the pre-exchange wire value.
                val mocks = ManagedBleSimulatorMock.devices(AtomicTagType.fromWire(args.tagTypeWire))
                runMockScan(mocks, callbacks)
                // The first mock device is connected only after the mock scan finishes, inside the
                // same job, so stopping the scan job stops both steps.
                if (autoSelect) connectMockFirst(callbacks, mocks.first())
            },
        )
        // Returning skips the real scan and the auto-select timer.
        return
    }
    if (autoSelect) {
        // The timer job is kept in autoSelectJob so stopAllScans handles it together with the scan
        // job.
        callbacks.setAutoSelectJob(args.scope.launch { delay(args.envelope.autoSelectTimeoutMs()) })
    }
    callbacks.setScanJob(
        args.scope.launch {
            // Every scan event goes to one ManagedBleScanEventCollector, and collect suspends
            // until the scan flow ends or the job is cancelled.
            BagIdSdk.scanForEbtTags().collect(ManagedBleScanEventCollector(request, callbacks))
        },
    )
}

/**
 * The managed BLE flow screen: initializes the SDK, scans, lets the user pick a tag (or picks it
 * from the payload), runs [operation] on it with a custody proof form when the backend asks for
 * one, offers the tracking opt-in when [enablePromptTracking] is on, and reports the result JSON
 * through [onResult]. Back cancels through [onBackPressed].
 */
@Composable
internal fun ManagedBleFlowScaffold(
    apiBaseUrl: String,
    sourceAppKey: String,
    federatedToken: String,
    operation: String,
    payload: ManagedFlowEnvelope,
    enablePromptTracking: Boolean,
    preExchangeTagTypeWire: String?,
    useMockScanner: Boolean,
    theme: BagIdTheme?,
    onResult: (JSONObject) -> Unit,
    onBackPressed: (String?) -> Unit,
) {
    val context = LocalContext.current
    // Jobs launched in this scope outlive any single effect run and are cancelled only when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Set only by init after a result that is not Unavailable; it gates every scan pass.
    var sdkReady by remember { mutableStateOf(false) }
    var step by remember { mutableStateOf(FlowStep.Scanning) }
    var statusLine by remember { mutableStateOf("") }
    var devices by remember { mutableStateOf(emptyList<DiscoveredEbtBleDevice>()) }
    var selectedDeviceId by remember { mutableStateOf<String?>(null) }
    var lastTag by remember { mutableStateOf<DiscoveredEbtBleDevice?>(null) }
    // Incrementing this restarts the scan effect even when sdkReady and step are unchanged, as
    // Search again does while already in Scanning.
    var scanGeneration by remember { mutableStateOf(0) }
    // The job holders are state objects rather than delegated vars, so callback lambdas can read
    // and replace them by reference.
    val scanJob = remember { mutableStateOf<Job?>(null) }
    val autoSelectJob = remember { mutableStateOf<Job?>(null) }
    val guidMatchJob = remember { mutableStateOf<Job?>(null) }
    // Non-null while a custody proof prompt is open; the collector sets it and clears it.
    var custodySession by remember { mutableStateOf<CustodyPromptSession?>(null) }
    var bleReconnectBanner by remember { mutableStateOf<String?>(null) }
    var pnr by remember { mutableStateOf("") }
    var surname by remember { mutableStateOf("") }
    var showPostProofEbtBleReminder by remember { mutableStateOf(false) }
    // Non-null while the tracking opt-in is shown, which outranks every other screen.
    var trackingPhase by remember { mutableStateOf<ManagedBleTrackingPhase?>(null) }
    // Holds the successful operation result while the user decides on tracking.
    var pendingResult by remember { mutableStateOf<JSONObject?>(null) }
    val targetGuid = payload.targetGuid()
    val tagIsOther = AtomicTagType.fromWire(preExchangeTagTypeWire) == AtomicTagType.OTHER
    // Kept as a function, so the adapter is looked up again at each use.
    val bluetoothAdapter: () -> BluetoothAdapter? = {
        context.getSystemService(BluetoothManager::class.java)?.adapter
    }
    // Remembered, so one collector survives recomposition. The clear callback empties
    // custodySession only if it still holds the same deferred, so a late clear from an earlier
    // prompt leaves a newer form open.
    val custodyProofCollector = remember {
        ManagedCustodyProofCollector(
            scope = scope,
            onSessionStarted = { session -> custodySession = session },
            onSessionCleared = { deferred -> if (custodySession?.result === deferred) custodySession = null },
        )
    }
    val stopAllScans = { stopScan(scanJob, autoSelectJob, guidMatchJob) }
    // A successful result first offers the tracking opt-in when it is enabled.
    val finishWithResult: (JSONObject) -> Unit = { json ->
        if (enablePromptTracking && json.optString("status") == "SUCCESS") {
            // The result is parked here, and onResult is called later from the opt-in screen.
            pendingResult = json
            trackingPhase = ManagedBleTrackingPhase.Cta
        } else {
            onResult(json)
        }
    }
    // An open custody prompt is failed with CustodyProofCancelledException so its awaiting side is
    // released, and then back is reported with a null argument.
    val cancel = {
        stopAllScans()
        custodySession?.result?.completeExceptionally(CustodyProofCancelledException())
        onBackPressed(null)
    }
    // System back takes the same path as the Cancel action.
    BackHandler { cancel() }

    // Keyed on Unit, so init runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        runManagedBleFlowInit(
            ManagedBleFlowInitRequest(
                context = context,
                apiBaseUrl = apiBaseUrl,
                sourceAppKey = sourceAppKey,
                federatedToken = federatedToken,
                blePermissions = managedBleFlowPermissions(),
                useMockBle = useMockScanner,
                theme = theme,
            ),
            ManagedBleFlowInitCallbacks(
                onSdkReady = { sdkReady = true },
                onStartScanning = { step = FlowStep.Scanning },
                onRequestPermissions = {
                    (context as? Activity)?.requestPermissions(
                        managedBleFlowPermissions().toTypedArray(),
                        BLE_PERMISSION_REQUEST_CODE,
                    )
                },
                onInitUnavailable = onResult,
            ),
        )
    }

    // Rebuilt on each recomposition, with getters that read current state. A found device replaces
    // the entry whose id matches through deviceIdsMatch, or else is appended, so a second report
    // for a listed id updates that row instead of adding another.
    val scanCallbacks = ManagedBleScanPassCallbacks(
        getStep = { step },
        getDevices = { devices },
        onScanPassStart = {
            devices = emptyList()
            selectedDeviceId = null
            statusLine = ""
        },
        onDeviceFound = { device ->
            val index = devices.indexOfFirst { deviceIdsMatch(it.deviceId, device.deviceId) }
            devices = if (index < 0) devices + device else devices.toMutableList().also { it[index] = device }
        },
        onStatusLine = { statusLine = it },
        onStep = { step = it },
        onLastTag = { lastTag = it },
        getScanJob = { scanJob.value },
        setScanJob = { scanJob.value = it },
        getAutoSelectJob = { autoSelectJob.value },
        setAutoSelectJob = { autoSelectJob.value = it },
        getGuidMatchJob = { guidMatchJob.value },
        setGuidMatchJob = { guidMatchJob.value = it },
        stopScan = stopAllScans,
        stopScanTaskOnly = {
            scanJob.value?.cancel()
            scanJob.value = null
        },
        onFinishSuccess = finishWithResult,
    )
    // The effect's own coroutine ends quickly, because the pass launches its jobs in the
    // remembered scope. A restart therefore relies on the pass's own stopScan call to end the
    // previous jobs.
    LaunchedEffect(sdkReady, step, scanGeneration) {
        startManagedBleScanPass(
            ManagedBleFlowScanEffectArgs(
                sdkReady = sdkReady,
                step = step,
                scope = scope,
                targetGuid = targetGuid,
                envelope = payload,
                operation = operation,
                custodyProofCollector = custodyProofCollector,
                bluetoothAdapter = bluetoothAdapter,
                callbacks = scanCallbacks,
                scanGeneration = scanGeneration,
                useMockBle = useMockScanner,
                tagTypeWire = preExchangeTagTypeWire,
            ),
        )
    }
    // The returned disposable gets the scope and the three job holders, and it runs when the
    // screen leaves composition.
    DisposableEffect(Unit) {
        ManagedBleFlowScaffoldDisposable(scope, scanJob, autoSelectJob, guidMatchJob)
    }

    // One model serves both the step content and the operation runner. Search again stops scans,
    // sets Scanning and bumps scanGeneration, so a pass starts even if the step was already
    // Scanning.
    val model = ManagedBleFlowStepModel(
        step = step,
        statusLine = statusLine,
        targetGuid = targetGuid,
        custodySession = custodySession,
        showPostProofEbtBleReminder = showPostProofEbtBleReminder,
        devices = devices,
        envelope = payload,
        operation = operation,
        custodyProofCollector = custodyProofCollector,
        scope = scope,
        onStatusLine = { statusLine = it },
        onStep = { step = it },
        onLastTag = { lastTag = it },
        stopScan = stopAllScans,
        onFinishSuccess = finishWithResult,
        selectedDeviceId = selectedDeviceId,
        tagIsOther = tagIsOther,
        onSelectDevice = { selectedDeviceId = it },
        onSearchAgain = {
            stopAllScans()
            step = FlowStep.Scanning
            scanGeneration++
        },
        onCancel = cancel,
        useMockBle = useMockScanner,
    )
    // Once a tag is chosen (by the user or by auto-select) the operation runs on it.
    LaunchedEffect(step, lastTag) {
        // Copied to a local so the null check smart-casts; the effect reruns whenever the step or
        // the chosen tag changes.
        val tag = lastTag
        if (step == FlowStep.Connecting && tag != null) runManagedFlowStep(model, tag)
    }
    // While the custody form is open, a lost connection shows a banner and reconnects to the tag.
    val session = custodySession
    val tag = lastTag
    // The reconnect watch is set up only for real BLE, and only while both a prompt and a chosen
    // tag exist.
    if (session != null && tag != null && !useMockScanner) {
        // Keyed on session and tag, so a new prompt or tag restarts the watch. Leaving this branch
        // removes the effect and cancels the collection.
        LaunchedEffect(session, tag) {
            // distinctUntilChanged passes on only changes of the connected device id.
            // collectLatest drops an unfinished status handler when the id changes again.
            BagIdSdk.ebtBleDeviceState.map { it.connectedDevice?.deviceId }.distinctUntilChanged().collectLatest { id ->
                onCustodyReconnectStatus(id, tag, { bleReconnectBanner = it }, bluetoothAdapter)
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        val phase = trackingPhase
        when {
            // Not now hands back the parked result. Setup runs HUBBLE_SETUP on the last tag, and
            // if no result was parked, a successful setup returns the setup JSON itself.
            phase != null -> TrackingOptIn(
                phase = phase,
                statusLine = statusLine,
                onPhase = { trackingPhase = it },
                onNotNow = { pendingResult?.let(onResult) },
                runSetup = {
                    val device = lastTag ?: return@TrackingOptIn
                    val setup = JSONObject(
                        runManagedConnectOrMock(
                            useMockBle = useMockScanner,
                            device = device,
                            operation = "HUBBLE_SETUP",
                            envelope = payload,
                            custodyProofCollector = custodyProofCollector,
                            onStatusLine = { statusLine = it },
                        ),
                    )
                    statusLine = TrackingCopy.SETUP_FINALIZING
                    // A failed tag setup is reported; otherwise the operation's result stands.
                    onResult(if (setup.optString("status") == "SUCCESS") pendingResult ?: setup else setup)
                },
            )
            // Uses the session copied before the Surface, so the form and the reconnect watch act
            // on the same prompt.
            session != null -> ManagedBleCustodyFormHost(
                ManagedBleCustodyFormHostModel(
                    session = session,
                    bleReconnectBanner = bleReconnectBanner,
                    pnr = pnr,
                    surname = surname,
                    scope = scope,
                    callbacks = ManagedBleCustodyFormHostCallbacks(
                        onPnrChange = { pnr = it },
                        onSurnameChange = { surname = it },
                        onDismiss = { bleReconnectBanner = null },
                        onContinue = { showPostProofEbtBleReminder = true },
                        onCompleteProof = { input -> session.result.complete(input) },
                        onCancelProof = { session.result.completeExceptionally(CustodyProofCancelledException()) },
                    ),
                ),
            )
            else -> ManagedBleFlowStepContent(model)
        }
    }
}

/**
 * Scrolling column with 16 dp padding and 8 dp between children, used by the step content, the
 * custody form and the tracking opt-in.
 */
@Composable
private fun ScreenColumn(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/** Searching, the found devices, or working on the operation, by step. */
@Composable
private fun ManagedBleFlowStepContent(model: ManagedBleFlowStepModel) {
    ScreenColumn {
        when {
            // Connecting is checked first, so devices left over from the scan are hidden while the
            // operation runs.
            model.step == FlowStep.Connecting -> {
                Text(managedBleFlowDisplayTitle(model.operation), style = MaterialTheme.typography.headlineSmall)
                Text(ManagedBleCopy.WORKING_TITLE)
                Text(ManagedBleCopy.WORKING_HINT)
                if (model.showPostProofEbtBleReminder) Text(ManagedBleCopy.SEARCHING_HINT)
                if (model.statusLine.isNotEmpty()) Text(model.statusLine)
            }
            // An empty list outside Connecting shows the searching copy.
            model.devices.isEmpty() -> {
                Text(ManagedBleCopy.SEARCHING_TITLE, style = MaterialTheme.typography.headlineSmall)
                Text(ManagedBleCopy.SEARCHING_HINT)
                if (model.statusLine.isNotEmpty()) Text(model.statusLine)
            }
            else -> {
                Text(ManagedBleCopy.FOUND_TITLE, style = MaterialTheme.typography.headlineSmall)
                Text(ManagedBleCopy.FOUND_SUBTITLE)
                // Selection is matched with deviceIdsMatch rather than equality, the same rule
                // used when merging found devices.
                model.devices.forEach { device ->
                    val selected = model.selectedDeviceId?.let { deviceIdsMatch(it, device.deviceId) } == true
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .selectable(selected = selected, onClick = { model.onSelectDevice(device.deviceId) }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = selected, onClick = null)
                        Column {
                            Text(if (model.tagIsOther) ManagedBleCopy.OTHER_TITLE else ManagedBleCopy.BAG_ID_TITLE)
                            Text(if (model.tagIsOther) ManagedBleCopy.OTHER_MODEL else ManagedBleCopy.BAG_ID_MODEL)
                            Text(device.deviceId, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                if (model.statusLine.isNotEmpty()) Text(model.statusLine)
                // Null when nothing is selected or the selected id is no longer in the list after
                // a new pass, which keeps Connect disabled.
                val chosen = model.devices.firstOrNull { d ->
                    model.selectedDeviceId?.let { deviceIdsMatch(it, d.deviceId) } == true
                }
                // Scans stop before the step changes, and setting the step and lastTag together
                // triggers the effect that runs the operation.
                Button(
                    enabled = chosen != null,
                    onClick = {
                        val device = chosen ?: return@Button
                        model.stopScan()
                        model.onStep(FlowStep.Connecting)
                        model.onLastTag(device)
                    },
                ) { Text(ManagedBleCopy.CONNECT) }
                OutlinedButton(onClick = model.onSearchAgain) { Text(ManagedBleCopy.SEARCH_AGAIN) }
            }
        }
    }
}

/** The custody proof form for the open session; Continue submits, Dismiss disconnects and cancels. */
@Composable
private fun ManagedBleCustodyFormHost(host: ManagedBleCustodyFormHostModel) {
    // Renders nothing when no prompt is open.
    val session = host.session ?: return
    val callbacks = host.callbacks
    // Continue turns on the post-proof reminder and then completes the prompt with the record
    // locator and surname held in the host model.
    CustodyProofForm(
        CustodyProofFormModel(
            session = session,
            bleReconnectBanner = host.bleReconnectBanner,
            pnr = host.pnr,
            surname = host.surname,
            callbacks = CustodyProofFormCallbacks(
                onPnrChange = callbacks.onPnrChange,
                onSurnameChange = callbacks.onSurnameChange,
                onDismiss = {
                    callbacks.onDismiss()
                    host.scope.launch {
                        // Disconnecting completes before the proof is failed, and both run in the
                        // scope because the click handler cannot suspend.
                        disconnectOnCustodyDismiss()
                        callbacks.onCancelProof()
                    }
                },
                onContinue = {
                    callbacks.onContinue()
                    callbacks.onCompleteProof(CustodyProofInput(host.pnr, host.surname))
                },
            ),
        ),
    )
}

@Composable
private fun CustodyProofForm(model: CustodyProofFormModel) {
    val session = model.session
    val hints = session.hints
    ScreenColumn {
        Text("Confirm your booking", style = MaterialTheme.typography.headlineSmall)
        model.bleReconnectBanner?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Only hints that are present are listed. The flight line appears when either airport is
        // known, so a lone departure airport gives a line with no arrow.
        listOfNotNull(
            hints.maskedRecordLocator?.let { "Booking: $it" },
            hints.maskedSurname?.let { "Surname: $it" },
            listOfNotNull(hints.departureAirport, hints.destinationAirport).takeIf { it.isNotEmpty() }
                ?.joinToString(" → ")?.let { "Flight: $it" },
            hints.departureAtIso?.let { "Departure: $it" },
        ).forEach { Text(it) }
        // Attempt numbers are shown exactly as the session holds them.
        Text("Attempt ${session.attemptIndex} of ${session.maxAttempts}")
        session.lastSubmissionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(
            value = model.pnr,
            onValueChange = model.callbacks.onPnrChange,
            label = { Text("Record locator") },
            singleLine = true,
        )
        OutlinedTextField(
            value = model.surname,
            onValueChange = model.callbacks.onSurnameChange,
            label = { Text("Surname") },
            singleLine = true,
        )
        Button(onClick = model.callbacks.onContinue) { Text("Continue") }
        OutlinedButton(onClick = model.callbacks.onDismiss) { Text("Dismiss") }
    }
}

/** Tracking opt-in after a successful operation: call to action, consent, then tag setup. */
@Composable
private fun TrackingOptIn(
    phase: ManagedBleTrackingPhase,
    statusLine: String,
    onPhase: (ManagedBleTrackingPhase) -> Unit,
    onNotNow: () -> Unit,
    runSetup: suspend () -> Unit,
) {
    ScreenColumn {
        when (phase) {
            ManagedBleTrackingPhase.Cta -> {
                Text(TrackingCopy.CTA_TITLE, style = MaterialTheme.typography.headlineSmall)
                Text(TrackingCopy.CTA_BODY)
                Button(onClick = { onPhase(ManagedBleTrackingPhase.Consent) }) { Text(TrackingCopy.START) }
                OutlinedButton(onClick = onNotNow) { Text(TrackingCopy.NOT_NOW) }
            }
            ManagedBleTrackingPhase.Consent -> {
                // Remembered inside this branch, so both boxes start unchecked each time the
                // consent phase is entered.
                var check1 by remember { mutableStateOf(false) }
                var check2 by remember { mutableStateOf(false) }
                Text(TrackingCopy.CONSENT_TITLE, style = MaterialTheme.typography.headlineSmall)
                Text(TrackingCopy.CONSENT_BODY)
                listOf(
                    TrackingCopy.ITEM1_TITLE to TrackingCopy.ITEM1_BODY,
                    TrackingCopy.ITEM2_TITLE to TrackingCopy.ITEM2_BODY,
                    TrackingCopy.ITEM3_TITLE to TrackingCopy.ITEM3_BODY,
                    TrackingCopy.ITEM4_TITLE to TrackingCopy.ITEM4_BODY,
                ).forEach { (title, body) ->
                    Text(title, style = MaterialTheme.typography.titleSmall)
                    Text(body)
                }
                Row(
                    modifier = Modifier.toggleable(value = check1, onValueChange = { check1 = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = check1, onCheckedChange = null)
                    Text(TrackingCopy.CHECK1)
                }
                Row(
                    modifier = Modifier.toggleable(value = check2, onValueChange = { check2 = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = check2, onCheckedChange = null)
                    Text(TrackingCopy.CHECK2)
                }
                // Enable stays disabled until both consent boxes are ticked.
                Button(enabled = check1 && check2, onClick = { onPhase(ManagedBleTrackingPhase.Setup) }) {
                    Text(TrackingCopy.ENABLE)
                }
            }
            ManagedBleTrackingPhase.Setup -> {
                // Keyed on Unit and tied to this branch, so setup runs once on entering Setup and
                // is cancelled if the phase changes away.
                LaunchedEffect(Unit) { runSetup() }
                Text(TrackingCopy.SETUP_TITLE, style = MaterialTheme.typography.headlineSmall)
                Text(TrackingCopy.SETUP_BODY)
                if (statusLine.isNotEmpty()) Text(statusLine)
            }
        }
    }
}
