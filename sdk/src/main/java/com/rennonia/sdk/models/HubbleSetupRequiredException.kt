package com.rennonia.sdk.models

/**
 * Signals that the tag needs a one-time Hubble network setup before a transfer
 * can take place.
 */
public class HubbleSetupRequiredException(
    message: String = "This tag needs a one-time Hubble network setup before transfer.",
) : Exception(message)
