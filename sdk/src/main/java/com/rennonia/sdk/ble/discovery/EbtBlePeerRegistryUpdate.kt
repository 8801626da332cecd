/*
 * putOrMerge reports one of three outcomes: added, replaced after improvement, or unchanged.
 */
package com.rennonia.sdk.ble.discovery

sealed class EbtBlePeerRegistryUpdate {
    data class Added(val peer: EbtBleDiscoveredPeer) : EbtBlePeerRegistryUpdate()
    data class Improved(val peer: EbtBleDiscoveredPeer) : EbtBlePeerRegistryUpdate()
    data object Unchanged : EbtBlePeerRegistryUpdate()
}
