package com.rennonia.sdk.ui.map

private object MapFlowMapCamera {
  const val OVERVIEW_ZOOM = 5f
  const val REGIONAL_ZOOM = 10f
  const val DETAIL_ZOOM = 16f
  const val STEP_ANIMATION_MS = 1000
  /**
   * 100 ms longer than STEP_ANIMATION_MS.
   */
  const val TRANSITION_DELAY_MS = 1_100L
}
