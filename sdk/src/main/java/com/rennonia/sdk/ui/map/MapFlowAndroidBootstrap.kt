package com.rennonia.sdk.ui.map

import android.content.Context
import android.os.Bundle

/**
 * Installs the maps credentials chain on [MapFlowRunner]. Resolution order:
 * 1. [SessionMapsCredentialsProvider].
 * 2. [SampleEnvMapsCredentialsProvider].
 * 3. [EmptyMapsCredentialsProvider] as the final fallback.
 */
internal fun registerMapFlowAndroidCredentialsChain(context: Context) {
    // The application context is used so the env provider never holds on to the caller's Activity.
    val appContext = context.applicationContext
    MapFlowRunner.mapsCredentialsProvider = ChainedMapsCredentialsProvider(
        SessionMapsCredentialsProvider(),
        SampleEnvMapsCredentialsProvider(appContext),
        EmptyMapsCredentialsProvider(),
    )
}

/**
 * Reads `KEY=value` from bundled `assets/bagid.env` (one per line; blank lines and `#` comments are skipped).
 */
internal fun readBagIdEnvValue(context: Context, key: String): String? {
    // A missing or unreadable asset gives null instead of throwing.
    val raw = runCatching {
        context.assets.open("bagid.env").bufferedReader().use { it.readText() }
    }.getOrNull() ?: return null

    return raw.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .mapNotNull { line ->
            val idx = line.indexOf('=')
            // Skips lines with no '=' and lines whose name would be empty, such as "=x".
            if (idx <= 0) return@mapNotNull null
            val name = line.substring(0, idx).trim()
            if (name != key) return@mapNotNull null
            // Surrounding double quotes are removed. An empty value counts as absent, so for
            // "KEY=" followed by "KEY=x" the result is "x".
            line.substring(idx + 1).trim().trim('"').takeIf { it.isNotEmpty() }
        }
        .firstOrNull()
}

/**
 * Writes the API key supplied by the host app at launch into the application meta-data
 * as `com.google.android.geo.API_KEY`. Failures are ignored.
 */
internal fun applyAndroidMapsApiKey(context: Context, apiKey: String) {
    if (apiKey.isBlank()) return
    runCatching {
        // The application's own ApplicationInfo; the package manager would hand back a copy.
        val appInfo = context.applicationContext.applicationInfo
        val bundle = appInfo.metaData ?: Bundle()
        bundle.putString("com.google.android.geo.API_KEY", apiKey.trim())
        appInfo.metaData = bundle
    }
}
