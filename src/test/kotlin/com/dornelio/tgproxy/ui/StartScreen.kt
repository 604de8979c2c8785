package com.dornelio.tgproxy.ui

import android.os.PowerManager
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts MAIN/LAUNCHER on a phone-sized screen, prints the texts on
 * screen and writes target/start/onboarding.png; then goes through the onboarding and writes
 * target/start/home.png. The texts also go to target/start/screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartScreen {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Screen.launch()
        val out = File("target/start").apply { mkdirs() }
        // This build is not an official release: the unofficial-build dialog comes first.
        val report = StringBuilder("== start\n" + Screen.texts().joinToString("\n") + "\n")
        Screen.png(File(out, "start.png"))
        Screen.click(app.getString(R.string.unofficial_dialog_btn_dismiss))
        report.append("== onboarding\n" + Screen.texts().joinToString("\n") + "\n")
        Screen.png(File(out, "onboarding.png"))
        repeat(5) { Screen.click("Next") }
        Screen.click("Start")
        report.append("== home\n" + Screen.texts().joinToString("\n") + "\n")
        Screen.png(File(out, "home.png"))
        File(out, "screen.txt").writeText(report.toString())
        println(report)
    }
}
