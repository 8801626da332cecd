/*
 * Device source that always yields an empty list of map devices.
 */
package com.rennonia.sdk.ui.map

class EmptyDeviceMapDataSource : DeviceMapDataSource {
    override suspend fun loadDevices(): List<MapDevice> = emptyList()
}
