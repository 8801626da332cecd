package com.rennonia.sdk.ui.map

import android.content.Context

/**
 * Sample-app source: reads the Android Maps SDK key from the BagID env values.
 */
class SampleEnvMapsCredentialsProvider(private val context: Context) : MapsCredentialsProvider {
    override suspend fun resolve(): MapsCredentials? {
        // A missing env value gives null, never credentials with only null keys. The iOS key is
        // never read here.
        val androidMapsKey = readBagIdEnvValue(context, "BAGID_ANDROID_MAPS_KEY") ?: return null
        return MapsCredentials(androidMapsKey = androidMapsKey, iosMapsKey = null)
    }
}
