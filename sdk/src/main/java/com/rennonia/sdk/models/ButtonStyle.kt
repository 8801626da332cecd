package com.rennonia.sdk.models

/**
 * Button visual style.
 */
enum class ButtonStyle { FILLED, OUTLINED, TEXT }
