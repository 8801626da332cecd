package com.rennonia.sdk.models

interface CustodyProofCollector {
    /**
     * Returns one record locator and surname pair per call.
     */
    suspend fun collect(
        hints: CustodyHints,
        attemptIndex: Int,
        maxAttempts: Int,
        lastSubmissionError: String?
    ): CustodyProofInput
}
