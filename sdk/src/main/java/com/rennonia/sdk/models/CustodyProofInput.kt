/*
 * Holds one record locator and surname pair submitted as custody proof.
 */
package com.rennonia.sdk.models

data class CustodyProofInput(
    val recordLocator: String,
    val surname: String
)
