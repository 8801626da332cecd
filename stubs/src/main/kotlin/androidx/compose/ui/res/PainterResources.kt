// Stands in for painterResource(id) of Android's Compose UI (androidx.compose.ui.res), which the
// desktop Compose artifacts lack (they load by resource path): decodes the drawable with that id
// from the Android resources of LocalContext into a bitmap painter.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(resources, id) {
        val encoded = resources.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(encoded).toComposeImageBitmap())
    }
}
