package com.rennonia.sdk.model

import kotlinx.serialization.Serializable

/**
 * A validation entry of a journey; none of its fields are read.
 */
@Serializable
class JourneyValidation
