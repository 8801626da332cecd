/*
 * Signals that custody proof was cancelled, with a default message that callers may override.
 */
package com.rennonia.sdk.models

class CustodyProofCancelledException(message: String? = "Custody proof was cancelled.") : Exception(
    message
)
