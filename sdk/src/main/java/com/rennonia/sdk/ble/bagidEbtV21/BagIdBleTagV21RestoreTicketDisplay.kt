package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Creates an action that allows you to restore the Ticket Display after hiding it.
 *
 * The returned `suspend (DeviceSession) -> Unit` can be passed to
 * [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *
 * **Example:**
 *
 * ```
 * cacheRepository.connectAndExecuteAction(connection, restoreTicketDisplayAction())
 * ```
 *
 * @return [suspend (DeviceSession) -> Unit] Action that can be passed to [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *         Throw [BleFailure][com.rennonia.sdk.ble.bagidEbt.domain.BleFailure] if it failed to perform the action.
 */
val restoreTicketDisplayAction: suspend (DeviceSession) -> Unit =
    { p -> p.restoreTicketDisplay() }
