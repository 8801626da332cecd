// Stands in for androidx.core.content.ContextCompat (androidx.core, not on Maven Central): only
// getDrawable, which the SDK calls; it loads the drawable from the context's resources.
package androidx.core.content

import android.content.Context
import android.graphics.drawable.Drawable

object ContextCompat {
    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
