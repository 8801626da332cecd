package com.rennonia.sdk.ui.map

class MockDeviceMapDataSource : DeviceMapDataSource {
    /**
     * Each call returns a fresh list from defaultMockDevices.
     */
    override suspend fun loadDevices(): List<MapDevice> = defaultMockDevices()

    companion object {
        // One connected and one disconnected device. They sit 0.0022° latitude and 0.0025°
        // longitude apart, about 350 m, which matches the second device's distance label.
        fun defaultMockDevices(): List<MapDevice> = listOf(
            MapDevice(
                id = "mock-red-suitcase",
                name = "Red Suitcase",
                model = "BagID 2 for Apple",
                luggageCode = "BID-FIXTURE-RED-001",
                distanceLabel = "With you",
                lastSeenLabel = "Now",
                locationName = "Airport",
                latitude = 28.5562,
                longitude = 77.1000,
                isConnected = true,
            ),
            MapDevice(
                id = "mock-test-bag",
                name = "Test bag",
                model = "BagID 2 for Apple",
                luggageCode = "BID-FIXTURE-TEST-002",
                distanceLabel = "350 m away",
                lastSeenLabel = "5 min ago",
                locationName = "Airport",
                latitude = 28.5584,
                longitude = 77.1025,
                isConnected = false,
            ),
        )
    }
}
