/*
 * Contract for a suspending load of the devices the map shows.
 */
package com.rennonia.sdk.ui.map

interface DeviceMapDataSource {
    suspend fun loadDevices(): List<MapDevice>
}
