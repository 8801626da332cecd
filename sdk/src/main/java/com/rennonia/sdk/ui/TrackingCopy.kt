/*
 * Holds the fixed English text for the tracking opt-in screens as compile-time constants. The
 * section comments group it into a call-to-action prompt, a consent screen with four titled items
 * and two checkbox labels, and a setup progress screen. Because each value is a const val, the
 * string is inlined wherever it is used, and internal keeps the object visible only inside this
 * module.
 */
package com.rennonia.sdk.ui

/**
 * Hardcoded user-facing strings for the tracking opt-in flow.
 */
internal object TrackingCopy {
    // CTA screen
    const val CTA_TITLE = "Your bag is ready to be tracked"
    const val CTA_BODY =
        "Turn on tracking to follow your bag in real-time, from check-in to arrival, together with your airline."
    const val START = "Start tracking"
    const val NOT_NOW = "Not Now"

    // Consent
    const val CONSENT_TITLE = "Enable Journey Tracking?"
    const val CONSENT_BODY = "You can share your baggage's location with the airline during this journey."

    const val ITEM1_TITLE = "Airlines can help you locate your bag"
    /**
     * Multi-line bodies join string literals with +, which still counts as a constant expression.
     * Every piece except the last ends with a space so the words don't run together.
     */
    const val ITEM1_BODY =
        "The location is shared with your airline and will only be used for its " +
        "purpose to ensure that your bag arrives together with you."

    const val ITEM2_TITLE = "Tracking Duration"
    const val ITEM2_BODY =
        "If activated, your bag becomes traceable 2 hours before departure " +
        "and 7 days after arrival, or until you remove the tag from the BagID."

    const val ITEM3_TITLE = "You're in Control"
    const val ITEM3_BODY =
        "You can stop location sharing with immediate effect anytime during your journey."

    const val ITEM4_TITLE = "Tracking Network"
    const val ITEM4_BODY =
        "For your airline to see your bag's location, we need to switch to the airline's network. " +
        "Your private network pauses, but resumes automatically after the journey ends."

    const val CHECK1 = "I've read and understood how tracking works"
    const val CHECK2 = "I consent to this bag being tracked for this trip"

    const val ENABLE = "Enable Tracking"

    // Setup progress
    const val SETUP_TITLE = "Setting up tracking"
    const val SETUP_BODY = "This may take up to 30 seconds. Keep the app open and your BagID nearby."
    const val SETUP_FINALIZING = "Finalizing …"
}
