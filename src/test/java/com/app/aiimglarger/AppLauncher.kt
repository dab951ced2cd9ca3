/*
 * Launches the real MainActivity once under Robolectric, with native graphics on a fixed xxhdpi
 * phone-sized screen. It then prints the texts on screen and saves a screenshot.
 */
package com.app.aiimglarger

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.aiimglarger.presentation.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the real MainActivity under Robolectric, prints the texts on screen and
 * writes target/start-screen.png. -Dstart.route=<route> passes MainActivity.EXTRA_START_ROUTE.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    /**
     * The rule starts empty because ActivityScenario launches the activity below, which lets the
     * intent carry the start route.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Reading server starts it and points the app's base-URL properties at it. This has to
        // happen before the activity launches.
        println("Stand-in photo server: ${AppHarness.server.baseUrl()}")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // A missing or blank property leaves the intent without a route.
        System.getProperty("start.route")?.takeIf { it.isNotBlank() }?.let { intent.putExtra(MainActivity.EXTRA_START_ROUTE, it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            rule.waitForIdle()
            println("Texts on screen:")
            AppHarness.texts(rule).forEach { println("  $it") }
            val png = File("target/start-screen.png")
            scenario.onActivity { AppHarness.screenshot(it, png) }
            println("Screen written to ${png.absolutePath}")
        }
    }
}
