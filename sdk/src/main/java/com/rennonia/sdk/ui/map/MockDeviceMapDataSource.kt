/*
 * Supplies two fixed sample bags as a DeviceMapDataSource, so map screens can render without real
 * devices.
 */
package com.rennonia.sdk.ui.map

class MockDeviceMapDataSource : DeviceMapDataSource {
    /**
     * Each call delegates to the companion builder, so it returns a freshly built list rather than
     * a shared one.
     */
    override suspend fun loadDevices(): List<MapDevice> = defaultMockDevices()

    companion object {
        // One entry is marked with you and the other carries a distance and an older last-seen
        // label, so both device states appear on the map.
        fun defaultMockDevices(): List<MapDevice> = listOf(
            MapDevice(
                id = "mock-red-suitcase",
                displayName = "Red Suitcase",
                modelName = "BagID 2 for Apple",
                serialNumber = "BID-FIXTURE-RED-001",
                proximityLabel = "With you",
                lastSeenLabel = "Now",
                airportLabel = "Airport",
                latitude = 28.5562,
                longitude = 77.1000,
                isWithYou = true,
            ),
            MapDevice(
                id = "mock-test-bag",
                displayName = "Test bag",
                modelName = "BagID 2 for Apple",
                serialNumber = "BID-FIXTURE-TEST-002",
                proximityLabel = "350 m away",
                lastSeenLabel = "5 min ago",
                airportLabel = "Airport",
                latitude = 28.5584,
                longitude = 77.1025,
                isWithYou = false,
            ),
        )
    }
}
