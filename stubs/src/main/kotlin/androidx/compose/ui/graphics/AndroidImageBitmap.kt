// Stands in for Bitmap.asImageBitmap() of Android's Compose UI (androidx.compose.ui.graphics), which
// the desktop Compose artifacts lack: copies an android.graphics.Bitmap's pixels into an ImageBitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.awt.image.BufferedImage

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    // Android's ARGB ints are the same layout as an AWT TYPE_INT_ARGB image.
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    image.setRGB(0, 0, width, height, pixels, 0, width)
    return image.toComposeImageBitmap()
}
