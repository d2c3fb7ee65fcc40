package com.evvavel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.LibUtils
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import server.StandInServer
import java.io.File
import java.time.Duration

/**
 * The README's start command (not part of the test suite): runs the app as Robolectric hosts it.
 * Starts the stand-in server, lets Robolectric create AskNHSApp from the manifest, launches the
 * manifest's launcher activity and each screen that it opens in turn, then writes a PNG of the
 * last screen to target/screen.png and prints the screen's visible text.
 * -Dstart.user=email:password signs that user in first, so the app starts with a stored token.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // Frames run only as the clock advances, so the endless heartbeat animations end each idle.
        ShadowChoreographer.setPaused(true)
        val server = StandInServer.start(0)
        System.setProperty("evvavel.baseUrl", server.baseUrl())
        println("Stand-in server at ${server.baseUrl()}")
        System.getProperty("start.user")?.split(":", limit = 2)?.let { (email, password) ->
            val token: AccessToken = runBlocking {
                EvvavelApi.service.login(mapOf("email" to email, "password" to password))
            }
            LibUtils.saveToken(token)
            LibUtils.saveUserName(email)
        }
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            println("Screen: ${activityClass.simpleName}")
            settle()
            intent = shadowOf(app).nextStartedActivity
        }
        val root = activity!!.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/screen.png (${bitmap.width}x${bitmap.height})")
        println("Text on the screen:")
        printText(root)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog on top:")
            printText(it.window!!.decorView)
        }
        server.stop()
    }

    /** Lets the main looper, its frames and the background calls to the server run for a while. */
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun printText(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}
