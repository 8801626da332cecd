/*
 * Pairs two boolean flags, success and unlocked, in one immutable value.
 */
package com.rennonia.sdk.models

data class ClearResult(val success: Boolean, val unlocked: Boolean)
