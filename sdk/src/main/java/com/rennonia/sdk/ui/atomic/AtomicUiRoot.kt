/*
 * Turns one launch into one screen chosen by the exact operation string, and ends it by passing
 * one result JSON string to onFinished, either from a button or from an effect run right after
 * composition. Each screen reads and updates shared state through AtomicUi. An unknown operation
 * finishes at once with failure JSON, and so does a prepare launch without a readable tag type.
 */
package com.rennonia.sdk.ui.atomic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Hosts one atomic UI operation and hands its result JSON to [onFinished].
 * The operation is matched as given, so only the exact [AtomicUiOperations] values are known.
 */
@Composable
internal fun AtomicUiRoot(
    operationWire: String,
    apiBaseUrl: String,
    sourceAppKey: String,
    federatedToken: String,
    payloadJson: String?,
    tagTypeWire: String?,
    sessionAlreadyReady: Boolean,
    onFinished: (String) -> Unit,
) {
    // Operations that finish at once still show this blank themed background.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Matching is plain string equality, so a value that differs in case or whitespace lands
        // in the UNKNOWN_OPERATION branch.
        when (operationWire) {
            AtomicUiOperations.SELECT_TAG_TYPE ->
                SelectTagTypeScreen(tagTypeWire, payloadJson, onFinished)
            AtomicUiOperations.PREPARE_TAG -> {
                // The tag type extra wins over the payload's tagType.
                val tagType = AtomicTagType.fromWire(tagTypeWire) ?: parseTagTypeFromPayload(payloadJson)
                // Null means neither source gave a known type, so the operation fails without
                // drawing a screen.
                if (tagType == null) {
                    FinishAtOnce(atomicUiFailureJson(operationWire, "INVALID_INTENT", "tagType is required."), onFinished)
                } else {
                    PrepareTagScreen(PrepareTagLaunchRequest(tagType), onFinished)
                }
            }
            AtomicUiOperations.SERVICE_INFO ->
                ServiceInfoScreen(
                    ServiceInfoLaunchRequest(apiBaseUrl, sourceAppKey, federatedToken, payloadJson),
                    sessionAlreadyReady,
                    onFinished,
                )
            else ->
                FinishAtOnce(
                    atomicUiFailureJson(operationWire, "UNKNOWN_OPERATION", "Unsupported operation: $operationWire"),
                    onFinished,
                )
        }
    }
}

/**
 * Runs onFinished in an effect keyed on the JSON, so it fires once after composition rather than
 * during it, and recomposing with the same string does not report again.
 */
@Composable
private fun FinishAtOnce(resultJson: String, onFinished: (String) -> Unit) {
    LaunchedEffect(resultJson) { onFinished(resultJson) }
}

@Composable
private fun SelectTagTypeScreen(
    tagTypeWire: String?,
    payloadJson: String?,
    onFinished: (String) -> Unit,
) {
    // A remembered choice pre-selects the type and the checkbox; otherwise the launch's tag type.
    val snapshot = remember { AtomicUi.snapshot() }
    // The payload's tagType is the last fallback; if every source is null nothing is selected and
    // Confirm stays disabled. Keyless remember computes this once per screen.
    var selected by remember {
        mutableStateOf(
            snapshot.rememberedTagType
                ?: AtomicTagType.fromWire(tagTypeWire)
                ?: parseTagTypeFromPayload(payloadJson),
        )
    }
    var rememberChoice by remember { mutableStateOf(snapshot.rememberTagChoice) }
    AtomicUiColumn(title = "Which tag are you using?") {
        // Radio rows follow the declaration order of AtomicTagType's entries.
        for (type in AtomicTagType.entries) {
            // The row carries the click and the RadioButton's onClick is null, so a tap anywhere
            // selects and is handled once; the Checkbox row below works the same way.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = selected == type, onClick = { selected = type }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = selected == type, onClick = null)
                Text(tagTypeLabel(type), color = MaterialTheme.colorScheme.onBackground)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = rememberChoice, onValueChange = { rememberChoice = it }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = rememberChoice, onCheckedChange = null)
            Text("Remember my choice", color = MaterialTheme.colorScheme.onBackground)
        }
        // The null check mirrors the enabled flag. With rememberChoice true, confirmSelectTagType
        // stores the type in the snapshot that the next launch pre-selects.
        Button(
            onClick = { selected?.let { onFinished(AtomicUi.confirmSelectTagType(it, rememberChoice)) } },
            enabled = selected != null,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Confirm") }
        TextButton(onClick = { onFinished(AtomicUi.cancelSelectTagType()) }, modifier = Modifier.fillMaxWidth()) {
            Text("Cancel")
        }
    }
}

@Composable
private fun PrepareTagScreen(request: PrepareTagLaunchRequest, onFinished: (String) -> Unit) {
    val tagType = request.tagType
    // A type skipped before finishes at once with the SKIP result.
    val skip = remember(tagType) { AtomicUi.shouldSkipPrepare(tagType) }
    // The skip result goes out from an effect keyed on tagType, and the early return leaves the
    // screen blank.
    if (skip) {
        LaunchedEffect(tagType) { onFinished(AtomicUi.skipPrepareTag(tagType)) }
        return
    }
    AtomicUiColumn(title = "Prepare your tag") {
        Text(
            "${tagTypeLabel(tagType)}: have your tag at hand and switched on before you continue.",
            color = MaterialTheme.colorScheme.onBackground,
        )
        Button(onClick = { onFinished(AtomicUi.continuePrepareTag(tagType)) }, modifier = Modifier.fillMaxWidth()) {
            Text("Continue")
        }
        OutlinedButton(onClick = { onFinished(AtomicUi.skipPrepareTag(tagType)) }, modifier = Modifier.fillMaxWidth()) {
            Text("Skip")
        }
        TextButton(onClick = { onFinished(AtomicUi.cancelPrepareTag()) }, modifier = Modifier.fillMaxWidth()) {
            Text("Cancel")
        }
    }
}

@Composable
private fun ServiceInfoScreen(
    request: ServiceInfoLaunchRequest,
    sessionAlreadyReady: Boolean,
    onFinished: (String) -> Unit,
) {
    var showUi by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The key is the request, so setup and decision run again only when an unequal request
    // arrives.
    LaunchedEffect(request) {
        // When the host reports the session ready, setup is skipped; otherwise a non-null result
        // is failure JSON that ends the flow before any decision.
        if (!sessionAlreadyReady) {
            AtomicUi.prepareServiceInfoSession(request)?.let { failure ->
                onFinished(failure)
                return@LaunchedEffect
            }
        }
        // SkipUi finishes with its JSON; ShowUi and a null decision both show the screen.
        when (val decision = AtomicUi.resolveServiceInfo()) {
            is ServiceInfoLaunchDecision.SkipUi -> onFinished(decision.resultJson)
            is ServiceInfoLaunchDecision.ShowUi, null -> showUi = true
        }
    }
    if (!showUi) {
        AtomicUiColumn(title = "Loading…") {}
        return
    }
    AtomicUiColumn(title = "Service information") {
        Text(
            "Please review and accept the service information to continue.",
            color = MaterialTheme.colorScheme.onBackground,
        )
        // acceptServiceInfo suspends, so it runs in the remembered scope, which is cancelled when
        // the screen leaves composition; a null result keeps the screen open.
        Button(
            onClick = { scope.launch { AtomicUi.acceptServiceInfo()?.let(onFinished) } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Accept") }
        TextButton(onClick = { onFinished(AtomicUi.cancelServiceInfo()) }, modifier = Modifier.fillMaxWidth()) {
            Text("Cancel")
        }
    }
}

@Composable
private fun AtomicUiColumn(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
        content()
    }
}

/**
 * The when is exhaustive, so a new AtomicTagType entry does not compile until it gets a label
 * here.
 */
private fun tagTypeLabel(type: AtomicTagType): String =
    when (type) {
        AtomicTagType.BAGID -> "BagID"
        AtomicTagType.OTHER -> "Other bag tag"
    }
