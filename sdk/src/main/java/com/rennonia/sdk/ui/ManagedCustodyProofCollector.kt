/*
 * Turns a suspending custody-proof request into a UI prompt: collect hands the UI a session
 * holding a fresh CompletableDeferred, suspends until the UI completes it, then asks the UI to
 * clear that session. Both callbacks run in the given scope on Dispatchers.Main.immediate.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.models.CustodyHints
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.models.CustodyProofInput
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ManagedCustodyProofCollector(
    private val scope: CoroutineScope,
    private val onSessionStarted: (CustodyPromptSession) -> Unit,
    private val onSessionCleared: (CompletableDeferred<CustodyProofInput>) -> Unit,
) : CustodyProofCollector {
    override suspend fun collect(
        hints: CustodyHints,
        attemptIndex: Int,
        maxAttempts: Int,
        lastSubmissionError: String?,
    ): CustodyProofInput {
        val result = CompletableDeferred<CustodyProofInput>()
        scope.launch(Dispatchers.Main.immediate) {
            onSessionStarted(
                CustodyPromptSession(
                    hints,
                    attemptIndex,
                    maxAttempts,
                    lastSubmissionError,
                    result,
                ),
            )
        }
        // The prompt session is cleared whether the proof arrives or the wait fails.
        return try {
            result.await()
        } finally {
            // Launched in scope rather than in the caller's context, so the clear still runs after
            // the caller is cancelled, provided scope is active.
            scope.launch(Dispatchers.Main.immediate) {
                onSessionCleared(result)
            }
        }
    }
}
