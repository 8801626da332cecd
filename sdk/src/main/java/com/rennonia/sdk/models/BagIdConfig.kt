/*
 * Configuration record holding the base URL, the app key, a suspend token supplier and optional
 * extras.
 */
package com.rennonia.sdk.models

/**
 * An omitted maxCustodyProofAttempts takes DEFAULT_MAX_CUSTODY_PROOF_ATTEMPTS.
 */
data class BagIdConfig(
    val apiBaseUrl: String,
    val sourceAppKey: String,
    val tokenProvider: suspend () -> String,
    val custodyProofCollector: CustodyProofCollector? = null,
    val maxCustodyProofAttempts: Int = DEFAULT_MAX_CUSTODY_PROOF_ATTEMPTS,
    val theme: BagIdTheme? = null,
    val localization: BagIdLocalization? = null
)
