/*
 * Wraps the SDK's launch, result, disconnect and listener calls as static methods that Java code
 * can call, passing each argument by name to BagIdRnFacade or BagIdSdk without changing it. Each
 * flow follows the same order: the host builds an Intent or starts the flow for a result, gets the
 * result Intent back in onActivityResult, then passes it to the matching result reader to get a
 * JSON string or null. The object holds no state of its own.
 */
package com.rennonia.sdk.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.rennonia.sdk.BagIdRnFacade
import com.rennonia.sdk.BagIdSdk
import kotlinx.coroutines.runBlocking
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Java-facing entry point. Every launcher and result reader forwards to BagIdRnFacade, and
 * listeners go to BagIdSdk.
 */
object BagIdAndroidHost {
    /**
     * payloadJson has no default, so every caller, Java included, must pass it, though null is
     * allowed. The Java overloads drop trailing defaults in turn, from useMockBle back to
     * promptTracking.
     */
    @JvmStatic
    @JvmOverloads
    fun managedBleFlowIntent(
        context: Context,
        apiBaseUrl: String,
        sourceAppKey: String,
        federatedToken: String,
        operation: String,
        payloadJson: String?,
        promptTracking: Boolean = false,
        tagType: String? = null,
        themeJson: String? = null,
        useMockBle: Boolean = false,
    ): Intent = BagIdRnFacade.managedBleFlowIntent(
        context = context,
        apiBaseUrl = apiBaseUrl,
        sourceAppKey = sourceAppKey,
        federatedToken = federatedToken,
        operation = operation,
        payloadJson = payloadJson,
        promptTracking = promptTracking,
        tagType = tagType,
        themeJson = themeJson,
        useMockBle = useMockBle,
    )

    @JvmStatic
    @JvmOverloads
    fun startManagedBleFlowForResult(
        activity: Activity,
        requestCode: Int = BagIdRnFacade.MANAGED_BLE_FLOW_REQUEST_CODE,
        apiBaseUrl: String,
        sourceAppKey: String,
        federatedToken: String,
        operation: String,
        payloadJson: String?,
        promptTracking: Boolean = false,
        tagType: String? = null,
        themeJson: String? = null,
        useMockBle: Boolean = false,
    ) = BagIdRnFacade.startManagedBleFlowForResult(
        activity = activity,
        requestCode = requestCode,
        apiBaseUrl = apiBaseUrl,
        sourceAppKey = sourceAppKey,
        federatedToken = federatedToken,
        operation = operation,
        payloadJson = payloadJson,
        promptTracking = promptTracking,
        tagType = tagType,
        themeJson = themeJson,
        useMockBle = useMockBle,
    )

    /**
     * Accepts the nullable result Intent from onActivityResult unchanged and forwards it to the
     * facade.
     */
    @JvmStatic
    fun managedFlowResultJson(data: Intent?): String? = BagIdRnFacade.managedFlowResultJson(data)

    /**
     * Unlike the BLE builder, payloadJson has a default here, so the shortest Java overload needs
     * only context, apiBaseUrl, sourceAppKey and federatedToken.
     */
    @JvmStatic
    @JvmOverloads
    fun mapFlowIntent(
        context: Context,
        apiBaseUrl: String,
        sourceAppKey: String,
        federatedToken: String,
        payloadJson: String? = null,
        themeJson: String? = null,
        useMockMap: Boolean = false,
    ): Intent = BagIdRnFacade.mapFlowIntent(
        context = context,
        apiBaseUrl = apiBaseUrl,
        sourceAppKey = sourceAppKey,
        federatedToken = federatedToken,
        payloadJson = payloadJson,
        themeJson = themeJson,
        useMockMap = useMockMap,
    )

    /**
     * As with the BLE starter, the 9412 default is reachable only from Kotlin with named
     * arguments.
     */
    @JvmStatic
    @JvmOverloads
    fun startMapFlowForResult(
        activity: Activity,
        requestCode: Int = BagIdRnFacade.MAP_FLOW_REQUEST_CODE,
        apiBaseUrl: String,
        sourceAppKey: String,
        federatedToken: String,
        payloadJson: String? = null,
        themeJson: String? = null,
        useMockMap: Boolean = false,
    ) = BagIdRnFacade.startMapFlowForResult(
        activity = activity,
        requestCode = requestCode,
        apiBaseUrl = apiBaseUrl,
        sourceAppKey = sourceAppKey,
        federatedToken = federatedToken,
        payloadJson = payloadJson,
        themeJson = themeJson,
        useMockMap = useMockMap,
    )

    /**
     * Reads the Intent returned by the map flow, whether it was built by mapFlowIntent or started
     * by startMapFlowForResult, and passes null through to the facade unchanged.
     */
    @JvmStatic
    fun mapFlowResultJson(data: Intent?): String? = BagIdRnFacade.mapFlowResultJson(data)

    /**
     * Credentials default to empty strings, so operation is the only required value besides
     * context.
     */
    @JvmStatic
    @JvmOverloads
    fun atomicUiIntent(
        context: Context,
        operation: String,
        apiBaseUrl: String = "",
        sourceAppKey: String = "",
        federatedToken: String = "",
        payloadJson: String? = null,
        tagType: String? = null,
        themeJson: String? = null,
    ): Intent = BagIdRnFacade.atomicUiIntent(
        context = context,
        operation = operation,
        apiBaseUrl = apiBaseUrl,
        sourceAppKey = sourceAppKey,
        federatedToken = federatedToken,
        payloadJson = payloadJson,
        tagType = tagType,
        themeJson = themeJson,
    )

    @JvmStatic
    fun startAtomicUiForResult(
        activity: Activity,
        requestCode: Int = BagIdRnFacade.ATOMIC_UI_REQUEST_CODE,
        operation: String,
        apiBaseUrl: String = "",
        sourceAppKey: String = "",
        federatedToken: String = "",
        payloadJson: String? = null,
        tagType: String? = null,
        themeJson: String? = null,
    ) = BagIdRnFacade.startAtomicUiForResult(
        activity = activity,
        requestCode = requestCode,
        operation = operation,
        apiBaseUrl = apiBaseUrl,
        sourceAppKey = sourceAppKey,
        federatedToken = federatedToken,
        payloadJson = payloadJson,
        tagType = tagType,
        themeJson = themeJson,
    )

    /**
     * Use this for Intents that come back from the atomic UI flow. The BLE and map flows have
     * their own readers.
     */
    @JvmStatic
    fun atomicUiResultJson(data: Intent?): String? = BagIdRnFacade.atomicUiResultJson(data)

    /**
     * Blocks the calling thread until the disconnect finishes. A failed Result becomes "ERROR:"
     * plus its message, or "ERROR:unknown" when the message is null. Success gives "OK".
     */
    @JvmStatic
    fun disconnectEbtBlocking(): String = runBlocking {
        // fold makes sure no exception from the Result reaches Java callers. For example, a
        // failure whose message is "timeout" returns "ERROR:timeout", so callers can check for the
        // "OK" or "ERROR:" prefix.
        BagIdSdk.disconnectEbt().fold(
            onSuccess = { "OK" },
            onFailure = { throwable -> "ERROR:${throwable.message ?: "unknown"}" },
        )
    }

    /**
     * Listeners stay registered with BagIdSdk until removeListener is called with the same
     * instance.
     */
    @JvmStatic
    fun addListener(listener: BagIdHostListener) {
        // Registration is passed straight to BagIdSdk, so how the SDK calls listeners, and what
        // happens when the same listener is added twice, is decided there.
        BagIdSdk.addHostListener(listener)
    }

    @JvmStatic
    fun removeListener(listener: BagIdHostListener) {
        // Removal is also handled by BagIdSdk, so pass the same instance that was given to
        // addListener.
        BagIdSdk.removeHostListener(listener)
    }
}
