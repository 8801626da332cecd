/*
 * Keeps the Android application Context in a top-level variable, set by BagIdBleHost.initialize,
 * and throws IllegalStateException if it is read before being set.
 */
@file:JvmName("AndroidContextKt")

package com.rennonia.sdk

import android.content.Context

/** Holds the application [Context] after [BagIdSdk.configure] on Android. */
lateinit var appContext: Context

fun requireInitializedAppContext(): Context {
    if (!::appContext.isInitialized) {
        throw IllegalStateException(
            "On Android call BagIdSdk.configure(Context, BagIdConfig) before initialize()."
        )
    }
    return appContext
}
