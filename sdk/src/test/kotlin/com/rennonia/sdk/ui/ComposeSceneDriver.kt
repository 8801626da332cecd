package com.rennonia.sdk.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives a screen hosted by the Compose host stand-in: runs the main looper, finds text, clicks and types. */
class ComposeSceneDriver(private val activity: ComponentActivity) {

    private fun nodes(): List<SemanticsNode> {
        val scene = activity.composeScene ?: return emptyList()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return scene.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun hasText(text: String): Boolean = texts().any { text in it }

    /** Runs the main looper (and the real clock for background work) until [condition] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; screen shows ${texts()}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 20_000) = waitUntil("\"$text\"", timeoutMs) { hasText(text) }

    private fun node(text: String): SemanticsNode =
        nodes().lastOrNull { n -> n.texts().any { text in it } } ?: error("No node with \"$text\" in ${texts()}")

    /** Scrolls the node showing [text] into view (as a user would swipe) when it lies below or above the screen. */
    private fun scrollIntoView(text: String) {
        val scene = activity.composeScene!!
        val height = scene.semanticsOwners.first().rootSemanticsNode.boundsInRoot.height
        // boundsInRoot is clipped to the viewport, so the unclipped position tells where the node lies.
        val top = node(text).positionInRoot.y
        val bottom = top + node(text).size.height
        if (top >= 0f && bottom <= height) return
        var scrollable = node(text).parent
        while (scrollable != null && SemanticsActions.ScrollBy !in scrollable.config) scrollable = scrollable.parent
        scrollable?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, (top + bottom) / 2 - height / 2)
        // The scroll is animated: wait until the node stops moving.
        var last = Float.NaN
        while (node(text).positionInRoot.y != last) {
            last = node(text).positionInRoot.y
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Presses and releases the pointer at the centre of the node showing [text]. */
    fun click(text: String) {
        waitForText(text)
        scrollIntoView(text)
        val centre = node(text).boundsInRoot.center
        val scene = activity.composeScene!!
        scene.sendPointerEvent(PointerEventType.Press, centre)
        scene.sendPointerEvent(PointerEventType.Release, centre)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        waitForText(label)
        val action = node(label).config[SemanticsActions.SetText].action!!
        action(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
