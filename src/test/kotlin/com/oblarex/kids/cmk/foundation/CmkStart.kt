package com.oblarex.kids.cmk.foundation

import android.graphics.Bitmap
import android.content.Context
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host, not part of the test run: `mvn -q test -Dtest=CmkStart
 * [-Dcmk.extras=cmk_debug_tab=Safe,cmk_debug_dark=true]`. It launches MainActivity through its
 * launcher intent inside Robolectric, with the gateway and keystore stand-ins, lets the app
 * settle, prints the texts on screen and saves a screenshot to target/cmk-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CmkStart {
    @get:Rule(order = 0) val host = CmkTestHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val extras = System.getProperty("cmk.extras").orEmpty().split(',').filter { '=' in it }.map {
            val (key, value) = it.split('=', limit = 2)
            key.trim() to (value.trim().toBooleanStrictOrNull() ?: value.trim())
        }
        // The platform's device id, which a real device has and Robolectric leaves unset.
        Settings.Secure.putString(ApplicationProvider.getApplicationContext<Context>().contentResolver, Settings.Secure.ANDROID_ID, "cmk-start-device")
        val scenario = host.launch(*extras.toTypedArray())
        repeat(20) { compose.waitForIdle(); Thread.sleep(100) }
        compose.screenTexts().forEach { println(it) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/cmk-start.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
    }
}
