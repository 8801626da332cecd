/*
 * Binds an id and tag implementation to a predicate over tag identities.
 */
package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.domain.EbtTagIdentity

data class EbtBleTransportBinding(
    val id: String,
    val supports: (EbtTagIdentity) -> Boolean,
    val tag: IBagIdBleTag,
)
