/*
 * Initialization outcome: a status string plus optional code, reason and error.
 */
package com.rennonia.sdk

class BagIdRnInitResult @JvmOverloads constructor(
    val status: String,
    val code: String? = null,
    val reason: String? = null,
    val lastError: String? = null
)
