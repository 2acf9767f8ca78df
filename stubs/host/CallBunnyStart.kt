/*
 * The app's start on this machine, where Robolectric is its host: starts the service stand-in,
 * installs the CA-store stand-in, launches the launcher activity that the manifest names, and
 * saves what the screen shows to target/callbunny-screen.png. Run it with
 * `mvn -B test -Dtest=CallBunnyStart` (README.md); it is not part of the test run.
 */
package com.zalrovo.callbunny.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallBunnyStart {
    @Test
    fun start() {
        CallBunnyService().use {
            AndroidCAStore.install()
            AndroidHttps.install()
            val app = RuntimeEnvironment.getApplication()
            val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launch.component!!.className) as Class<Activity>
            val screen = Robolectric.buildActivity(type, launch).setup().get()
            // Lets the first results, such as the update check, come back.
            repeat(20) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            val view = screen.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/callbunny-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("The screen is saved to ${file.absolutePath}")
        }
    }
}
