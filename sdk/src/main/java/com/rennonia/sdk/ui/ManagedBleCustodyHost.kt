/*
 * Connects a suspending proof collector to a UI. The collector publishes a Prompt on a StateFlow,
 * then waits on a CompletableDeferred until submitProof or cancelProof completes it. A finally
 * block clears the prompt and releases the pending slot, including on coroutine cancellation.
 * reset resolves any wait with null and clears both the prompt and the slot.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.models.CustodyHints
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.models.CustodyProofInput

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Publishes custody proof requests as a [Prompt] state and suspends the collector
 * until the UI submits or cancels the proof.
 */
object ManagedBleCustodyHost {
    data class Prompt(
        val hints: CustodyHints,
        val attemptIndex: Int,
        val maxAttempts: Int,
        val lastSubmissionError: String?,
    )

    private val _prompt = MutableStateFlow<Prompt?>(null)
    val prompt: StateFlow<Prompt?> = _prompt.asStateFlow()

    /**
     * Holds the deferred of the latest collect call; submit and cancel complete only this one.
     */
    @Volatile
    private var pending: CompletableDeferred<CustodyProofInput?>? = null

    /**
     * Both fields are trimmed. The call does nothing when no collect is waiting.
     */
    fun submitProof(recordLocator: String, surname: String) {
        pending?.complete(CustodyProofInput(recordLocator.trim(), surname.trim()))
    }

    fun cancelProof() {
        pending?.complete(null)
    }

    /**
     * Completing with null resumes a waiting collect as a cancellation before the slot is dropped.
     */
    fun reset() {
        pending?.complete(null)
        _prompt.value = null
        pending = null
    }

    val custodyProofCollector: CustodyProofCollector = object : CustodyProofCollector {
        override suspend fun collect(
            hints: CustodyHints,
            attemptIndex: Int,
            maxAttempts: Int,
            lastSubmissionError: String?,
        ): CustodyProofInput? {
            val deferred = CompletableDeferred<CustodyProofInput?>()
            // The slot is set before the prompt is published, so a UI reacting to the prompt can
            // already submit.
            pending = deferred
            _prompt.value = Prompt(hints, attemptIndex, maxAttempts, lastSubmissionError)
            return try {
                deferred.await()
            } finally {
                _prompt.value = null
                // The identity check keeps a newer collect's deferred if it replaced this one
                // meanwhile.
                if (pending === deferred) pending = null
            }
        }
    }
}
