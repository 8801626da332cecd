package com.rennonia.sdk.ui.atomic

/** Atomic UI state: service-info acceptance and tag-type choices. */
data class AtomicUiSnapshot(
  val serviceInfoAccepted: Boolean,
  val serviceInfoBackendSynced: Boolean,
  val rememberTagChoice: Boolean,
  val rememberedTagType: AtomicTagType?,
  val skipPrepareTagTypes: List<AtomicTagType>,
)
