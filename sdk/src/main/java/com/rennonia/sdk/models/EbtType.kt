package com.rennonia.sdk.models

/** The kind of eBT. */
public sealed class EbtType {
    /**
     * Data object, so toString gives BagId and any two references compare equal.
     */
    public data object BagId : EbtType()
}
