/*
 * Exposes BagIdSdk to Java and React Native bridge code as static methods. Three intent builders
 * each have a matching start-for-result launcher and a reader for the JSON string the activity
 * returns. Other methods configure the SDK with a fixed federated token and run initialize. The
 * rest wrap suspend SDK calls in runBlocking, which blocks the calling thread, and turn a failed
 * Result into a BagIdRnException with a fixed error code. The six-argument runBleOperationBlocking
 * chains these steps: it configures, then initializes, then runs the operation only when the
 * status is AUTHENTICATED.
 */
package com.rennonia.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.InitResult
import com.rennonia.sdk.models.parseBagIdThemeJson
import com.rennonia.sdk.ui.ManagedBleFlowActivity
import com.rennonia.sdk.ui.atomic.AtomicUiActivity
import com.rennonia.sdk.ui.map.MapFlowActivity
import kotlinx.coroutines.runBlocking

/**
 * Java-callable facade for wrapper frameworks (notably React Native Android bridge code).
 */
object BagIdRnFacade {
    /** Request code used with [managedBleFlowIntent] / [startManagedBleFlowForResult]. */
    const val MANAGED_BLE_FLOW_REQUEST_CODE: Int = 9411
    /** Request code used with [mapFlowIntent] / [startMapFlowForResult]. */
    const val MAP_FLOW_REQUEST_CODE: Int = 9412
    /** Request code used with [atomicUiIntent] / [startAtomicUiForResult]. */
    const val ATOMIC_UI_REQUEST_CODE: Int = 9413

    /**
     * [BagIdRnInitResult.code] value when [initializeBlocking] did not reach [InitResult.Authenticated].
     */
    const val INIT_UNAVAILABLE_CODE: String = "INIT_UNAVAILABLE"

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
    ): Intent =
        Intent(context, ManagedBleFlowActivity::class.java).apply {
            // The base URL, key, token and operation are trimmed, so "  scan " is stored as
            // "scan".
            putExtra("com.rennonia.sdk.MANAGED_FLOW_API_BASE_URL", apiBaseUrl.trim())
            putExtra("com.rennonia.sdk.MANAGED_FLOW_SOURCE_APP_KEY", sourceAppKey.trim())
            putExtra("com.rennonia.sdk.MANAGED_FLOW_FEDERATED_TOKEN", federatedToken.trim())
            putExtra("com.rennonia.sdk.MANAGED_FLOW_OPERATION", operation.trim())
            // The payload is neither trimmed nor checked as JSON, and null becomes "{}". The
            // activity therefore always receives a payload extra.
            putExtra("com.rennonia.sdk.MANAGED_FLOW_PAYLOAD_JSON", payloadJson ?: "{}")
            putExtra("com.rennonia.sdk.MANAGED_FLOW_PROMPT_TRACKING", promptTracking)
            // A tagType of "  " trims to empty and no extra is written. The activity then sees the
            // key as absent rather than blank. The theme on the next line follows the same rule.
            tagType?.trim()?.takeIf { it.isNotEmpty() }?.let { putExtra("com.rennonia.sdk.MANAGED_FLOW_TAG_TYPE", it) }
            themeJson?.trim()?.takeIf { it.isNotEmpty() }?.let { putExtra("com.rennonia.sdk.MANAGED_FLOW_THEME_JSON", it) }
            putExtra("com.rennonia.sdk.MANAGED_FLOW_USE_MOCK_BLE", useMockBle)
        }

    /**
     * Launches the managed flow with the requestCode the caller passes.
     * MANAGED_BLE_FLOW_REQUEST_CODE is offered but not enforced. The result arrives in the
     * caller's onActivityResult, where managedFlowResultJson reads it.
     */
    @JvmStatic
    @JvmOverloads
    fun startManagedBleFlowForResult(
        activity: Activity,
        requestCode: Int,
        apiBaseUrl: String,
        sourceAppKey: String,
        federatedToken: String,
        operation: String,
        payloadJson: String?,
        promptTracking: Boolean = false,
        tagType: String? = null,
        themeJson: String? = null,
        useMockBle: Boolean = false,
    ) {
        activity.startActivityForResult(
            managedBleFlowIntent(
                context = activity,
                apiBaseUrl = apiBaseUrl,
                sourceAppKey = sourceAppKey,
                federatedToken = federatedToken,
                operation = operation,
                payloadJson = payloadJson,
                promptTracking = promptTracking,
                tagType = tagType,
                themeJson = themeJson,
                useMockBle = useMockBle,
            ),
            requestCode,
        )
    }

    /**
     * Returns null when data is null or has no result extra, for example when the activity
     * finished without setting one.
     */
    @JvmStatic
    fun managedFlowResultJson(data: Intent?): String? =
        data?.getStringExtra("com.rennonia.sdk.MANAGED_FLOW_RESULT_JSON")

    /**
     * Builds the intent for MapFlowActivity under the same rules as managedBleFlowIntent:
     * credentials are trimmed, a null payload becomes "{}", and a blank theme is omitted. It takes
     * no operation or tag type.
     */
    @JvmStatic
    @JvmOverloads
    fun mapFlowIntent(
        context: Context,
        apiBaseUrl: String,
        sourceAppKey: String,
        federatedToken: String,
        payloadJson: String?,
        themeJson: String? = null,
        useMockMap: Boolean = false,
    ): Intent =
        Intent(context, MapFlowActivity::class.java).apply {
            putExtra("com.rennonia.sdk.MAP_FLOW_API_BASE_URL", apiBaseUrl.trim())
            putExtra("com.rennonia.sdk.MAP_FLOW_SOURCE_APP_KEY", sourceAppKey.trim())
            putExtra("com.rennonia.sdk.MAP_FLOW_FEDERATED_TOKEN", federatedToken.trim())
            putExtra("com.rennonia.sdk.MAP_FLOW_PAYLOAD_JSON", payloadJson ?: "{}")
            themeJson?.trim()?.takeIf { it.isNotEmpty() }?.let { putExtra("com.rennonia.sdk.MAP_FLOW_THEME_JSON", it) }
            putExtra("com.rennonia.sdk.MAP_FLOW_USE_MOCK_MAP", useMockMap)
        }

    @JvmStatic
    @JvmOverloads
    fun startMapFlowForResult(
        activity: Activity,
        requestCode: Int,
        apiBaseUrl: String,
        sourceAppKey: String,
        federatedToken: String,
        payloadJson: String?,
        themeJson: String? = null,
        useMockMap: Boolean = false,
    ) {
        // The intent built for the map flow is always launched with the caller's requestCode, not
        // MAP_FLOW_REQUEST_CODE.
        activity.startActivityForResult(
            mapFlowIntent(
                context = activity,
                apiBaseUrl = apiBaseUrl,
                sourceAppKey = sourceAppKey,
                federatedToken = federatedToken,
                payloadJson = payloadJson,
                themeJson = themeJson,
                useMockMap = useMockMap,
            ),
            requestCode,
        )
    }

    /**
     * Null when data is null or lacks the map result extra.
     */
    @JvmStatic
    fun mapFlowResultJson(data: Intent?): String? = data?.getStringExtra("com.rennonia.sdk.MAP_FLOW_RESULT_JSON")

    /**
     * Only operation is required here. The base URL, key and token default to empty strings, and
     * those extras are still written even when empty.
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
    ): Intent =
        Intent(context, AtomicUiActivity::class.java).apply {
            putExtra("com.rennonia.sdk.ATOMIC_UI_OPERATION", operation.trim())
            putExtra("com.rennonia.sdk.ATOMIC_UI_API_BASE_URL", apiBaseUrl.trim())
            putExtra("com.rennonia.sdk.ATOMIC_UI_SOURCE_APP_KEY", sourceAppKey.trim())
            putExtra("com.rennonia.sdk.ATOMIC_UI_FEDERATED_TOKEN", federatedToken.trim())
            putExtra("com.rennonia.sdk.ATOMIC_UI_PAYLOAD_JSON", payloadJson ?: "{}")
            tagType?.trim()?.takeIf { it.isNotEmpty() }?.let { putExtra("com.rennonia.sdk.ATOMIC_UI_TAG_TYPE", it) }
            themeJson?.trim()?.takeIf { it.isNotEmpty() }?.let { putExtra("com.rennonia.sdk.ATOMIC_UI_THEME_JSON", it) }
        }

    @JvmStatic
    fun startAtomicUiForResult(
        activity: Activity,
        requestCode: Int = ATOMIC_UI_REQUEST_CODE,
        operation: String,
        apiBaseUrl: String = "",
        sourceAppKey: String = "",
        federatedToken: String = "",
        payloadJson: String? = null,
        tagType: String? = null,
        themeJson: String? = null,
    ) {
        activity.startActivityForResult(
            atomicUiIntent(
                context = activity,
                operation = operation,
                apiBaseUrl = apiBaseUrl,
                sourceAppKey = sourceAppKey,
                federatedToken = federatedToken,
                payloadJson = payloadJson,
                tagType = tagType,
                themeJson = themeJson,
            ),
            requestCode,
        )
    }

    /**
     * Null when data is null or lacks the atomic UI result extra.
     */
    @JvmStatic
    fun atomicUiResultJson(data: Intent?): String? = data?.getStringExtra("com.rennonia.sdk.ATOMIC_UI_RESULT_JSON")

    @JvmStatic
    @Throws(BagIdRnException::class)
    fun configureWithFederatedToken(
        context: Context,
        apiBaseUrl: String,
        sourceAppKey: String,
        federatedToken: String,
        themeJson: String? = null,
    ) {
        val trimmedBase = apiBaseUrl.trim()
        val trimmedKey = sourceAppKey.trim()
        // The token is trimmed but may be empty. It is captured by the lambda below, so
        // tokenProvider returns this same value on every call until the SDK is configured again.
        val token = federatedToken.trim()
        // Only the base URL and key are validated. A blank value in either throws before
        // BagIdSdk.configure runs, which leaves the previous configuration in place.
        if (trimmedBase.isEmpty() || trimmedKey.isEmpty()) {
            throw BagIdRnException("BAGID_INVALID_CONFIG", "apiBaseUrl and sourceAppKey are required.")
        }
        // When parsing yields null, the theme already configured on BagIdSdk is reused.
        // Reconfiguring without a theme therefore keeps the old one instead of resetting it.
        val theme = parseBagIdThemeJson(themeJson) ?: BagIdSdk.configuredTheme
        BagIdSdk.configure(
            context = context,
            config =
                BagIdConfig(
                    apiBaseUrl = trimmedBase,
                    sourceAppKey = trimmedKey,
                    tokenProvider = { token },
                    theme = theme,
                ),
        )
    }

    /**
     * Calls [BagIdSdk.initialize] and maps [InitResult] to a stable Java-friendly record.
     * Initialize returns either Authenticated or Unavailable.
     */
    @JvmStatic
    fun initializeBlocking(): BagIdRnInitResult =
        when (val result = runBlocking { BagIdSdk.initialize() }) {
            is InitResult.Authenticated ->
                BagIdRnInitResult(
                    status = "AUTHENTICATED",
                    code = null,
                    reason = null,
                    lastError = null,
                )
            is InitResult.Unavailable ->
                BagIdRnInitResult(
                    status = "UNAVAILABLE",
                    code = INIT_UNAVAILABLE_CODE,
                    reason = result.reason.name,
                    lastError = BagIdSdk.state.value.lastError,
                )
        }

    /**
     * Despite its name, this calls clearSession directly and uses no runBlocking.
     */
    @JvmStatic
    fun clearSessionBlocking() {
        BagIdSdk.clearSession()
    }

    /**
     * Connects to an EBT device. On failure it throws BAGID_CONNECT_FAILED with the original
     * exception as its cause.
     */
    @JvmStatic
    @Throws(BagIdRnException::class)
    fun connectEbtBlocking(deviceId: String) {
        val trimmed = deviceId.trim()
        // A blank or whitespace-only id is rejected here, before any connection attempt.
        if (trimmed.isEmpty()) {
            throw BagIdRnException("BAGID_INVALID_DEVICE_ID", "deviceId is required.")
        }
        // onFailure runs only for a failed Result. The exception thrown inside it leaves the
        // method; on success the method returns normally. If the cause has no message, the fixed
        // text is used.
        runBlocking { BagIdSdk.connectEbt(trimmed) }
            .onFailure { cause ->
                throw BagIdRnException(
                    errorCode = "BAGID_CONNECT_FAILED",
                    message = cause.message ?: "connectEbt failed",
                    cause = cause,
                )
            }
    }

    /**
     * Uses the same pattern as connectEbtBlocking, with code BAGID_DISCONNECT_FAILED.
     */
    @JvmStatic
    @Throws(BagIdRnException::class)
    fun disconnectEbtBlocking() {
        runBlocking { BagIdSdk.disconnectEbt() }
            .onFailure { cause ->
                throw BagIdRnException(
                    errorCode = "BAGID_DISCONNECT_FAILED",
                    message = cause.message ?: "disconnectEbt failed",
                    cause = cause,
                )
            }
    }

    /**
     * getOrElse returns the battery value on success. On failure it throws
     * BAGID_READ_BATTERY_FAILED instead of returning a fallback number.
     */
    @JvmStatic
    @Throws(BagIdRnException::class)
    fun readEbtBatteryBlocking(): Int =
        runBlocking { BagIdSdk.readEbtBattery() }
            .getOrElse { cause ->
                throw BagIdRnException(
                    errorCode = "BAGID_READ_BATTERY_FAILED",
                    message = cause.message ?: "readEbtBattery failed",
                    cause = cause,
                )
            }

    /**
     * Returns the firmware string, or throws BAGID_READ_FIRMWARE_FAILED on failure.
     */
    @JvmStatic
    @Throws(BagIdRnException::class)
    fun readEbtFirmwareBlocking(): String =
        runBlocking { BagIdSdk.readEbtFirmware() }
            .getOrElse { cause ->
                throw BagIdRnException(
                    errorCode = "BAGID_READ_FIRMWARE_FAILED",
                    message = cause.message ?: "readEbtFirmware failed",
                    cause = cause,
                )
            }

    /**
     * Unlike the other readers, this one never throws for a failed Result. A failure, an empty TID
     * and a whitespace-only TID all become null, so callers cannot tell an error from no value.
     */
    @JvmStatic
    fun readEbtRfidTidBlocking(): String? =
        runBlocking { BagIdSdk.readEbtRfidTid() }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * Uses the same pattern as the other throwing wrappers, with code BAGID_CLEAR_DISPLAY_FAILED.
     */
    @JvmStatic
    @Throws(BagIdRnException::class)
    fun clearEbtDisplayBlocking() {
        runBlocking { BagIdSdk.clearEbtDisplay() }
            .onFailure { cause ->
                throw BagIdRnException(
                    errorCode = "BAGID_CLEAR_DISPLAY_FAILED",
                    message = cause.message ?: "clearEbtDisplay failed",
                    cause = cause,
                )
            }
    }

    /**
     * Reads the current StateFlow value synchronously and does not suspend. It returns null when
     * no device is connected.
     */
    @JvmStatic
    fun getConnectedEbtSnapshotBlocking(): BagIdRnEbtSnapshot? {
        val device = BagIdSdk.ebtBleDeviceState.value.connectedDevice ?: return null
        // The snapshot maps firmwareVersion to a string and takes deviceId, battery and the other
        // fields from the device object.
        return device.toRnSnapshot()
    }

    /**
     * Trims the operation but passes payloadJson unchanged. Exceptions from runBleOperation are
     * not wrapped in BagIdRnException, which is why the method declares Exception.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun runBleOperationBlocking(operation: String, payloadJson: String): String =
        runBlocking {
            BagIdSdk.runBleOperation(operation = operation.trim(), payloadJson = payloadJson)
        }

    /**
     * firmwareVersion is converted to its string form for the bridge, and advertisedUniqueId is
     * the advertised unique id, not a TID read.
     */
    private fun ConnectedEbtDevice.toRnSnapshot(): BagIdRnEbtSnapshot =
        BagIdRnEbtSnapshot(
            deviceId = deviceId,
            uuid = uuid,
            serialNumber = serialNumber,
            batteryLevel = batteryLevel,
            firmwareVersion = firmwareVersion?.toString(),
            displayName = displayLabel(),
            bagIdModel = rnBagIdModelString(),
            advertisedUniqueId = advertisedUniqueId,
        )

    /**
     * A one-call path that configures, initializes and then runs the operation. An invalid
     * configuration throws BagIdRnException from configureWithFederatedToken. Themes are never
     * applied here, because themeJson is passed as null.
     */
    @Throws(Exception::class)
    @JvmStatic
    fun runBleOperationBlocking(
        context: Context,
        apiBaseUrl: String,
        sourceAppKey: String,
        federatedToken: String,
        operation: String,
        payloadJson: String,
    ): String {
        configureWithFederatedToken(
            context = context,
            apiBaseUrl = apiBaseUrl,
            sourceAppKey = sourceAppKey,
            federatedToken = federatedToken,
            themeJson = null,
        )
        // Only the status string "AUTHENTICATED" leads to running the operation. Any other status
        // returns a fixed FAILURE JSON whose code equals INIT_UNAVAILABLE_CODE, so callers must
        // parse the returned string to detect an initialization failure.
        return when (initializeBlocking().status) {
            "AUTHENTICATED" -> runBleOperationBlocking(operation, payloadJson)
            else ->
                "{\"status\":\"FAILURE\",\"code\":\"INIT_UNAVAILABLE\",\"message\":\"SDK initialize() did not authenticate.\"}"
        }
    }
}
