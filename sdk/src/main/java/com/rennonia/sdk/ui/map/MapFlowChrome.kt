/*
 * Builds the map's bag pin art, a Compose glyph and a bitmap marker, plus icon-circle colours and
 * name emoji. The bitmap builder works in dp scaled by display density and builds one teardrop
 * path. It fills that path white with a shadow, strokes it in the accent only for the primary bag,
 * then centres the BagID drawable inside the disk.
 */
package com.rennonia.sdk.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.rennonia.sdk.R
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

internal fun mapFlowIconCircleFill(isHighlighted: Boolean, accent: Color, background: Color): Color =
    if (isHighlighted) accent else background.copy(alpha = 0.12f)

/** BagID pin art, [maxSide] tall with a 21:31 width-to-height ratio. */
@Composable
internal fun MapFlowBagIdGlyph(maxSide: Dp = 26.dp) {
    // At the default 26 dp height the width is 26 × 21 / 31 ≈ 17.6 dp.
    Image(
        painter = painterResource(id = R.drawable.map_pin_bagid),
        contentDescription = null,
        modifier = Modifier.size(width = maxSide * 21f / 31f, height = maxSide),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Bitmap pin (classic teardrop): white fill, [accent] stroke for the primary bag, BagID icon.
 * Pointed tip sits at the bottom-center.
 */
internal fun mapFlowBagMarkerBitmap(
    context: Context,
    isPrimary: Boolean,
    accent: Color,
): Bitmap {
    val dm = context.resources.displayMetrics
    val d = dm.density
    val pillW = if (isPrimary) 56f else 48f
    val pillH = if (isPrimary) 56f else 48f
    val tipLen = if (isPrimary) 10f else 8f
    val pad = 5f
    // For a primary pin at density 2, outW = (56 + 10) × 2 = 132 px and outH = (56 + 10 + 10 + 2)
    // × 2 = 156 px.
    val outW = ((pillW + pad * 2) * d).toInt().coerceAtLeast(1)
    val outH = ((pillH + tipLen + pad * 2 + 2) * d).toInt().coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val pillCx = outW / 2f
    val pillRcx = pillW / 2f * d
    // pillRcx is the disk radius in pixels; with the same numbers the centre is at 10 + 56 = 66 px
    // and the tip at 156 − 10 = 146 px.
    val pillCy = pad * d + pillRcx
    val tipY = outH - pad * d

    // Circular “pill” + converging tip (teardrop)
    val halfWidthAtTip = 0.38f // rad, slightly narrow the pinch under the disk
    // These are the disk-edge angles 0.38 rad either side of straight down (about 111.8° and
    // 68.2°), where the tip's straight sides meet the circle.
    val t1 = (Math.PI / 2 + halfWidthAtTip).toFloat()
    val t2 = (Math.PI / 2 - halfWidthAtTip).toFloat()
    val path = Path()
    path.moveTo(pillCx, tipY)
    val p1x = pillCx + pillRcx * cos(t1)
    val p1y = pillCy + pillRcx * sin(t1)
    path.lineTo(p1x, p1y)
    val startAngle = Math.toDegrees(t1.toDouble()).toFloat()
    var sweep = Math.toDegrees((t2 - t1).toDouble()).toFloat()
    // t2 − t1 is about −43.5°, so adding 360° gives a 316.5° arc over the top from the left joint
    // to the right one; close() then returns to the tip.
    if (sweep <= 0f) sweep += 360f
    val oval = RectF(pillCx - pillRcx, pillCy - pillRcx, pillCx + pillRcx, pillCy + pillRcx)
    path.arcTo(oval, startAngle, sweep, false)
    path.close()

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        style = Paint.Style.FILL
        setShadowLayer(3f * d, 0f, 1.5f * d, android.graphics.Color.argb(56, 0, 0, 0))
    }
    canvas.drawPath(path, fillPaint)
    fillPaint.clearShadowLayer()

    if (isPrimary) {
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = accent.toArgb()
            strokeWidth = 2.5f * d
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawPath(path, ring)
    }

    val logo: Drawable? = ContextCompat.getDrawable(context, R.drawable.map_pin_bagid)
    if (logo != null) {
        // The logo keeps its aspect ratio inside a square 58% of the disk diameter, centred on the
        // disk.
        val inner = pillRcx * 2f * 0.58f
        // Clamping to 1 keeps the scale finite for drawables that report no intrinsic size (−1).
        val iw = logo.intrinsicWidth.coerceAtLeast(1).toFloat()
        val ih = logo.intrinsicHeight.coerceAtLeast(1).toFloat()
        val s = min(inner / iw, inner / ih)
        val w = (iw * s)
        val h = (ih * s)
        val left = (pillCx - w / 2f).toInt()
        val top = (pillCy - h / 2f).toInt()
        logo.setBounds(left, top, (pillCx + w / 2f).toInt(), (pillCy + h / 2f).toInt())
        logo.draw(canvas)
    }
    return bmp
}

/**
 * Emoji prefix for a device name on the map.
 */
internal fun mapFlowNameEmoji(device: MapDevice): String {
    val nameLower = device.displayName.lowercase()
    // Matching is case-insensitive and in order, so a name containing both "red" and "test" gets
    // the red circle, and isWithYou counts only when neither word appears.
    return when {
        nameLower.contains("red") -> "🔴"
        nameLower.contains("test") -> "🟤"
        device.isWithYou -> "🔴"
        else -> "🧳"
    }
}
