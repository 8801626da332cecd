package com.rennonia.sdk.ui

/** Grouped callbacks for PNR / surname / dismiss / continue. */
internal data class CustodyProofFormCallbacks(
    val onPnrChange: (String) -> Unit,
    val onSurnameChange: (String) -> Unit,
    val onDismiss: () -> Unit,
    val onContinue: () -> Unit
)
