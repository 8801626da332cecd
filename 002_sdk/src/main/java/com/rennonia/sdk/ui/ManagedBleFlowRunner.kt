package com.rennonia.sdk.ui

private const val TAG = "ManagedBleFlowRunner"

/** Scan window used as a fallback when connecting. */
private const val CONNECT_SCAN_FALLBACK_MS = 2_500L

/**
 * 12 seconds, almost five times the 2.5-second connect fallback window.
 */
private const val DEFAULT_SCAN_TIMEOUT_MS = 12_000L
