package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Creates an action that performs the security establishment with the
 * configured peer using the given certificate chain.
 *
 * The returned `suspend (DeviceSession) -> Unit` can be passed to
 * [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *
 * **Example:**
 *
 * ```
 * cacheRepository.connectAndExecuteAction(connection, prepareEbtAuthorizationAction(chain))
 * ```
 *
 * @param chain Certificate chain sent to the peer.
 * @return [suspend (DeviceSession) -> Unit] Action that can be passed to [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *         Throw [BleFailure][com.rennonia.sdk.ble.bagidEbt.domain.BleFailure] if it failed to perform the action.
 */
fun prepareEbtAuthorizationAction(
    chain: ByteArray
): suspend (DeviceSession) -> Unit =
    { p -> p.performSecEstablishment(chain) }
