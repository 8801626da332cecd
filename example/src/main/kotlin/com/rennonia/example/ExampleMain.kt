package com.rennonia.example

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

/** Runs [HostApp] inside Robolectric, the Android host, and exits with its outcome. */
fun main() {
    val result = JUnitCore.runClasses(HostApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class HostApp {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        println("host app: ${context.packageName}")
    }
}
