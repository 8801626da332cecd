@file:JvmName("BagIdSdkDebugLoggingKt")

package com.rennonia.sdk

import io.github.aakira.napier.Napier

/**
 * Turns on forwarding of [Napier] messages for this SDK to each platform pipeline.
 */
fun enableBagIdSdkDebugLogging(defaultTag: String = "BagIdSdk") {
    // Removes any installed antilogs first, so repeated calls do not install duplicate loggers.
    Napier.takeLogarithm()
    installPlatformDebugAntilog(defaultTag)
    Napier.i("BagId SDK debug logging enabled", tag = defaultTag)
}
