/*
 * Groups a custody prompt session, the entered PNR and surname, banner text and callbacks.
 */
package com.rennonia.sdk.ui

internal data class CustodyProofFormModel(
    val session: CustodyPromptSession,
    val bleReconnectBanner: String?,
    val pnr: String,
    val surname: String,
    val callbacks: CustodyProofFormCallbacks
)
