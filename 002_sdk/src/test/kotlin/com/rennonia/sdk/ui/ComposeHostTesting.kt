package com.rennonia.sdk.ui

import android.app.Activity
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, and so the hosted composition's frames and effects, until [done] or 15 s. */
internal fun ComponentActivity.pumpUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (done()) return true
        Thread.sleep(2)
    }
    return false
}

private fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }

private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** Every text and image description the screen shows now. */
internal fun ComponentActivity.texts(): List<String> {
    pumpUntil { true }
    return composeScene?.semanticsOwners.orEmpty()
        .flatMap { it.unmergedRootSemanticsNode.withDescendants() }
        .flatMap { it.texts() }
}

/** Clicks the enabled clickable element that shows [text], as a tap would. */
internal fun ComponentActivity.click(text: String) {
    pumpUntil { composeScene?.semanticsOwners.orEmpty().any { o -> o.rootSemanticsNode.withDescendants().any { text in it.texts() } } }
    val node = composeScene!!.semanticsOwners
        .flatMap { it.rootSemanticsNode.withDescendants() }
        .first {
            text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null &&
                it.config.getOrNull(SemanticsProperties.Disabled) == null
        }
    node.config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
    pumpUntil { true }
}

/** Waits for the activity to finish and returns the JSON result it set under [extra] with RESULT_OK. */
internal fun ComponentActivity.finishedResult(extra: String): JSONObject {
    pumpUntil { isFinishing }
    val shadow = shadowOf(this)
    assertEquals(Activity.RESULT_OK, shadow.resultCode)
    return JSONObject(shadow.resultIntent.getStringExtra(extra)!!)
}
