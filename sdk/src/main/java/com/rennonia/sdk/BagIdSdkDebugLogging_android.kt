/*
 * Android debug logging installs a Napier DebugAntilog that uses the given default tag.
 */
@file:JvmName("BagIdSdkDebugLogging_androidKt")

package com.rennonia.sdk

import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier

internal fun installPlatformDebugAntilog(defaultTag: String) {
    Napier.base(DebugAntilog(defaultTag))
}
