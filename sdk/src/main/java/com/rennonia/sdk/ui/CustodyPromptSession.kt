package com.rennonia.sdk.ui

import com.rennonia.sdk.models.CustodyHints
import com.rennonia.sdk.models.CustodyProofInput
import kotlinx.coroutines.CompletableDeferred

/**
 * In-flight custody proof prompt data.
 *
 * @property result One-shot reply to the prompt.
 */
internal data class CustodyPromptSession(
    val hints: CustodyHints,
    val attemptIndex: Int,
    val maxAttempts: Int,
    val lastSubmissionError: String?,
    val result: CompletableDeferred<CustodyProofInput>
)
