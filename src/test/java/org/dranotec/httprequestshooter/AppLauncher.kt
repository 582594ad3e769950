/*
 * Launches the app's start activity under Robolectric with native graphics and saves a PNG of its
 * first drawn screen. main runs the single test through JUnitCore, prints each failure trace and
 * exits with 0 or 1.
 */
package org.dranotec.httprequestshooter

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app as Android does, from the manifest's launch intent, with Robolectric as the
 * host, and draws the first screen into target/app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        // This is the manifest's launcher intent, so it fails here if the app declares none.
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup drives the activity through create, start, resume and visible, so the decor view
        // is laid out before it is drawn.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val decorView = activity.window.decorView
        // The size comes from the laid-out decor view. createBitmap throws if either side is zero.
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        val file = File("target/app.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file.absolutePath)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code lets a script tell whether the launch and drawing succeeded.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
