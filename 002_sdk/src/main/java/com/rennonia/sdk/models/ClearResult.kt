package com.rennonia.sdk.models

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Two independent flags; no link between success and unlocked is enforced here.
 */
@StabilityInferred(parameters = 1)
data class ClearResult(val success: Boolean, val unlocked: Boolean)
