/*
 * Three tracking phases; ordinals follow declaration order: Cta, Consent, Setup.
 */
package com.rennonia.sdk.ui

enum class ManagedBleTrackingPhase {
    Cta,
    Consent,
    Setup,
}
