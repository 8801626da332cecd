package com.rennonia.sdk

import android.content.Context
import com.rennonia.sdk.models.BagIdConfig

/**
 * Android companion of [BagIdSdk.configure] — registers the application [Context] with the BLE
 * host before configuring the SDK.
 */
fun BagIdSdk.configure(context: Context, config: BagIdConfig) {
    // The application context is registered before configure so BLE work started by configuration
    // finds it.
    BagIdBleHost.initialize(context.applicationContext)
    configure(config)
}

fun BagIdSdk.configure(
    context: Context,
    apiBaseUrl: String,
    sourceAppKey: String,
) {
    // This overload supplies no token; the provider returns an empty string on every call.
    configure(
        context,
        BagIdConfig(
            apiBaseUrl = apiBaseUrl,
            sourceAppKey = sourceAppKey,
            tokenProvider = { "" },
        ),
    )
}
