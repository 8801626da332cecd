package com.rennonia.sdk.ui

import com.rennonia.sdk.models.CustodyProofInput

/** Callbacks for the custody proof form and for completing or cancelling the proof. */
internal class ManagedBleCustodyFormHostCallbacks(
    val onPnrChange: (String) -> Unit,
    val onSurnameChange: (String) -> Unit,
    val onDismiss: () -> Unit,
    val onContinue: () -> Unit,
    val onCompleteProof: (CustodyProofInput) -> Unit,
    val onCancelProof: () -> Unit
)
