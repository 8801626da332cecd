package com.rennonia.sdk.models

interface CustodyProofCollector {
    /**
     * Returns one record locator and surname pair per call, or null when the user cancels.
     */
    suspend fun collect(
        hints: CustodyHints,
        attemptIndex: Int,
        maxAttempts: Int,
        lastSubmissionError: String?
    ): CustodyProofInput?
}
