/*
 * Holds the extra keys that the atomic UI launcher and the receiving screen both read and write.
 * Each key is a string constant with the same package-style prefix. One key carries the result
 * JSON, and the rest carry launch inputs.
 */
package com.rennonia.sdk.ui.atomic

/** Intent extra keys for launching the atomic UI. */
object AtomicUiLaunchExtras {
  const val EXTRA_OPERATION = "com.rennonia.sdk.ATOMIC_UI_OPERATION"
  const val EXTRA_API_BASE_URL = "com.rennonia.sdk.ATOMIC_UI_API_BASE_URL"
  const val EXTRA_SOURCE_APP_KEY = "com.rennonia.sdk.ATOMIC_UI_SOURCE_APP_KEY"
  const val EXTRA_FEDERATED_TOKEN = "com.rennonia.sdk.ATOMIC_UI_FEDERATED_TOKEN"
  const val EXTRA_PAYLOAD_JSON = "com.rennonia.sdk.ATOMIC_UI_PAYLOAD_JSON"
  const val EXTRA_TAG_TYPE = "com.rennonia.sdk.ATOMIC_UI_TAG_TYPE"
  const val EXTRA_RESULT_JSON = "com.rennonia.sdk.ATOMIC_UI_RESULT_JSON"
  const val EXTRA_SESSION_ALREADY_READY = "com.rennonia.sdk.ATOMIC_UI_SESSION_ALREADY_READY"
  /** Theme as JSON. */
  const val EXTRA_THEME_JSON = "com.rennonia.sdk.ATOMIC_UI_THEME_JSON"
}
