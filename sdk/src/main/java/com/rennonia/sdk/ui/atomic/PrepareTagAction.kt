package com.rennonia.sdk.ui.atomic

/** Outcome token of PREPARE_TAG; [wire] is its string form. */
enum class PrepareTagAction(val wire: String) {
    /**
     * Wire values are spelled out, so renaming a constant leaves the emitted string unchanged.
     */
    CONTINUE("CONTINUE"),
    SKIP("SKIP"),
}
