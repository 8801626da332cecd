/*
 * Names the operations the atomic UI can run, as string constants.
 */
package com.rennonia.sdk.ui.atomic

object AtomicUiOperations {
  const val SELECT_TAG_TYPE = "SELECT_TAG_TYPE"
  const val SERVICE_INFO = "SERVICE_INFO"
  const val PREPARE_TAG = "PREPARE_TAG"
}
