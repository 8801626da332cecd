package com.rennonia.sdk

import com.rennonia.sdk.models.BagIdSdkException
import com.rennonia.sdk.models.CustodyProofAttemptsExhaustedException
import com.rennonia.sdk.models.CustodyProofCancelledException

/** Unwraps a Result for Swift interop, wrapping unknown failures in [BagIdSdkException]. */
internal fun <T> Result<T>.unwrapForSwiftInterop(): T = getOrElse { error ->
    when (error) {
        is CustodyProofCancelledException,
        is CustodyProofAttemptsExhaustedException,
        is BagIdSdkException,
        -> throw error

        else -> throw BagIdSdkException(error.message, error)
    }
}
