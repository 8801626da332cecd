package com.rennonia.sdk

/**
 * Reads and changes no SDK state, and returns the same value on every call.
 */
private suspend fun configureDefault(): String {
            return ""
        }
