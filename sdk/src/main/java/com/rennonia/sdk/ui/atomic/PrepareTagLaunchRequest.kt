package com.rennonia.sdk.ui.atomic

/** Launch request for PREPARE_TAG carrying the tag type. */
data class PrepareTagLaunchRequest(
    val tagType: AtomicTagType,
)
