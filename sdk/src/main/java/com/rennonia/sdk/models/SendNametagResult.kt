package com.rennonia.sdk.models

/** Result of sending a nametag image. */
data class SendNametagResult(val success: Boolean)
