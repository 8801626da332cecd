package com.rennonia.sdk

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SanityTest {
    @Test fun context() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("com.rennonia.sdk", ctx.packageName)
        val d = ctx.getDrawable(R.drawable.map_pin_bagid)
        assertEquals(48, d!!.intrinsicWidth)
    }
}
