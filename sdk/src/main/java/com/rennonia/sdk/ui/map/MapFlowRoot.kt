/*
 * Shows the traveller's devices on a hand-drawn map with a card list under it, and reports the end
 * of the flow as JSON through onFinished. One effect prepares the session, applies map credentials
 * and loads the devices into state; until then only a loading line shows. The selected id is
 * shared by the cards and the surface: tapping a card recentres the map on that device. The
 * surface's own effect steps the zoom through the camera levels once.
 */
package com.rennonia.sdk.ui.map

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.rennonia.sdk.models.parseBagIdThemeJson
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan

private object MapFlowMapCamera {
  /**
   * Zoom follows the Web Mercator convention, where the world is 256 dp wide times 2^zoom: 8,192
   * dp at 5, 262,144 dp at 10 and 16,777,216 dp at 16.
   */
  const val OVERVIEW_ZOOM = 5f
  const val REGIONAL_ZOOM = 10f
  const val DETAIL_ZOOM = 16f
  const val STEP_ANIMATION_MS = 1000
  /**
   * 100 ms longer than STEP_ANIMATION_MS.
   */
  const val TRANSITION_DELAY_MS = 1_100L
}

/**
 * Map flow screen: prepares the session, installs the maps credentials chain, loads the devices and
 * shows them on a plain map surface with a card each. Close returns the cancelled JSON.
 */
@Composable
fun MapFlowRoot(
    apiBaseUrl: String,
    sourceAppKey: String,
    federatedToken: String,
    payloadJson: String?,
    themeJson: String?,
    useMockMap: Boolean,
    onFinished: (String) -> Unit,
) {
    val context = LocalContext.current
    val theme = remember(themeJson) { parseBagIdThemeJson(themeJson) }
    // Null means still loading; an empty list means loading finished with no devices.
    var devices by remember { mutableStateOf<List<MapDevice>?>(null) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the effect runs once while the screen stays composed. Its steps run in
    // order: credentials chain, then session, then maps key, then devices.
    LaunchedEffect(Unit) {
        registerMapFlowAndroidCredentialsChain(context)
        val session = MapFlowRunner.prepareSession(
            MapFlowLaunchRequest(apiBaseUrl, sourceAppKey, federatedToken, payloadJson),
        )
        // A failed session ends the flow with its JSON; no key is applied and no devices load.
        if (session is MapFlowSessionResult.Failure) {
            onFinished(session.resultJson)
            return@LaunchedEffect
        }
        // The key is applied only when credentials resolve and carry an Android maps key;
        // otherwise loading goes on without it.
        MapFlowRunner.resolveMapsCredentials()?.androidMapsKey?.let { applyAndroidMapsApiKey(context, it) }
        val loaded = MapFlowRunner.loadDevices(useMockMap)
        // The selection is set before the list, so the first composition that shows devices
        // already highlights the first one; an empty list leaves it null.
        selectedId = loaded.firstOrNull()?.id
        devices = loaded
    }
    // The activity sets no theme, so the launch theme is provided here for MapFlowTheme.
    CompositionLocalProvider(LocalBagIdTheme provides theme) {
        Column(modifier = Modifier.fillMaxSize().background(MapFlowTheme.background())) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("My bags", color = MapFlowTheme.primary(), fontWeight = FontWeight.Bold)
                Button(
                    onClick = { onFinished(mapFlowCancelledJson()) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MapFlowTheme.primary(),
                        contentColor = MapFlowTheme.onPrimary(),
                    ),
                ) { Text("Close") }
            }
            val shown = devices
            if (shown == null) {
                Text("Loading…", color = MapFlowTheme.primary(), modifier = Modifier.padding(16.dp))
            } else {
                // A source with no devices gives no map, only the bar.
                if (shown.isNotEmpty()) MapFlowSurface(shown, selectedId, Modifier.fillMaxWidth().weight(1f))
                Column(
                    modifier = Modifier.fillMaxWidth().background(MapFlowTheme.settingsBackground).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (device in shown) {
                        // A tap sets selectedId, which moves the map's centre to this device and
                        // redraws its marker as the primary one.
                        MapFlowDeviceCard(device, device.id == selectedId) { selectedId = device.id }
                    }
                }
            }
        }
    }
}

/**
 * Plain map surface: markers placed by a Web Mercator projection around the selected device, with
 * the camera stepping from overview to regional to detail zoom.
 */
@Composable
private fun MapFlowSurface(devices: List<MapDevice>, selectedId: String?, modifier: Modifier) {
    val context = LocalContext.current
    val accent = MapFlowTheme.primary()
    var zoomTarget by remember { mutableStateOf(MapFlowMapCamera.OVERVIEW_ZOOM) }
    val zoom by animateFloatAsState(zoomTarget, tween(MapFlowMapCamera.STEP_ANIMATION_MS))
    // The target becomes regional after 1,100 ms and detail after 2,200 ms, so each 1,000 ms step
    // settles before the next begins. Keyed on Unit, the effect runs once per surface, so a later
    // selection change keeps the current zoom.
    LaunchedEffect(Unit) {
        for (step in listOf(MapFlowMapCamera.REGIONAL_ZOOM, MapFlowMapCamera.DETAIL_ZOOM)) {
            delay(MapFlowMapCamera.TRANSITION_DELAY_MS)
            zoomTarget = step
        }
    }
    // Falls back to the first device when the selection is null or not in the list; the caller
    // passes only non-empty lists, which first() needs.
    val center = devices.firstOrNull { it.id == selectedId } ?: devices.first()
    val density = LocalDensity.current.density
    BoxWithConstraints(modifier = modifier.background(MapFlowTheme.mapUnavailableBackground).clipToBounds()) {
        // World width in pixels: at density 2 and zoom 10, 256 × 2 × 1,024 = 524,288 px.
        val worldPx = 256.0 * density * 2.0.pow(zoom.toDouble())
        val cx = mercatorX(center.longitude) * worldPx
        val cy = mercatorY(center.latitude) * worldPx
        // Subtracting the centre's world position and adding half the box puts the centre device
        // at the middle of the surface.
        val halfW = constraints.maxWidth / 2.0
        val halfH = constraints.maxHeight / 2.0
        // The selected marker is drawn last so it stays on top.
        for (device in devices.sortedBy { it.id == center.id }) {
            val isPrimary = device.id == center.id
            // remember sits inside the loop, so its slots are positional; the isPrimary and accent
            // keys rebuild a bitmap when a slot passes to a device with a different role.
            val marker = remember(isPrimary, accent) {
                mapFlowBagMarkerBitmap(context, isPrimary, accent).asImageBitmap()
            }
            // The pin's tip sits on the device's position.
            val x = mercatorX(device.longitude) * worldPx - cx + halfW - marker.width / 2.0
            val y = mercatorY(device.latitude) * worldPx - cy + halfH - marker.height
            Image(
                bitmap = marker,
                contentDescription = device.displayName,
                modifier = Modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) },
            )
        }
    }
}

@Composable
private fun MapFlowDeviceCard(device: MapDevice, isHighlighted: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MapFlowTheme.cardBackground, RoundedCornerShape(12.dp))
            .clickable(onClick = onSelect)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(mapFlowIconCircleFill(isHighlighted, MapFlowTheme.primary(), MapFlowTheme.background()), CircleShape),
            contentAlignment = Alignment.Center,
        ) { MapFlowBagIdGlyph() }
        Column {
            Text("${mapFlowNameEmoji(device)} ${device.displayName}", color = MapFlowTheme.onLight, fontWeight = FontWeight.Bold)
            Text(device.modelName, color = MapFlowTheme.onLight)
            Text("${device.proximityLabel} · ${device.lastSeenLabel}", color = MapFlowTheme.onLight)
            Text(device.airportLabel, color = MapFlowTheme.onLight.copy(alpha = 0.7f))
        }
    }
}

/**
 * Maps longitude linearly onto 0..1: −180 gives 0, 0 gives 0.5 and 180 gives 1.
 */
private fun mercatorX(longitude: Double): Double = (longitude + 180.0) / 360.0

/**
 * Maps latitude onto 0..1 with north at the top: 0° gives 0.5 and positive latitudes give smaller
 * values; beyond about ±85.05° the result leaves 0..1.
 */
private fun mercatorY(latitude: Double): Double {
    val rad = latitude * PI / 180.0
    return (1.0 - ln(tan(PI / 4.0 + rad / 2.0)) / PI) / 2.0
}
