package com.evvavel

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.LibUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import server.StandInServer
import java.time.Duration

/**
 * Base of the app's tests: a fresh stand-in server for each test, with the address setting
 * pointed at it, and helpers to let the app's main looper and server calls run.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandInServer

    val app: Application
        get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Frames run only as the clock advances, so the endless heartbeat animations end each idle.
        ShadowChoreographer.setPaused(true)
        server = StandInServer.start(0)
        System.setProperty("evvavel.baseUrl", server.baseUrl())
        // The sandbox keeps static state from one test to the next.
        LibUtils.videoCallSession = null
        LibUtils.serviceFinderManager = com.evvavel.asknhs.servicefinder.AskNHSServiceFinderManager()
        ConversationsAndSettings.conversationsJSON = ""
        ConversationsAndSettings.settingsJSON = ""
        EvvavelStateMachine.createNewInstance()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper (and its frames) for [millis] of app time while server calls answer. */
    fun settle(millis: Long = 1000) {
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(15)
        }
    }

    /** Settles until [condition] holds; fails after [timeoutMillis] of real time. */
    fun waitFor(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in time")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(15)
        }
    }

    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null): ActivityController<T> {
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        settle(300)
        return controller
    }

    /** The next activity that the app started, or null. */
    fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

    /** Signs [email] in with the stand-in server and stores the token, as a sign-in would. */
    fun signIn(email: String = "alex@example.com", password: String = "Password1") {
        val token = runBlocking {
            EvvavelApi.service.login(mapOf("email" to email, "password" to password))
        }
        LibUtils.saveToken(token)
        LibUtils.saveUserName(email)
    }

    /** The showing dialog on top, if any. */
    fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Every visible text under [view], one per line. */
    fun textOf(view: View): String {
        if (!view.isShown) return ""
        val own = if (view is TextView && view.text.isNotBlank()) view.text.toString() + "\n" else ""
        return own + if (view is ViewGroup) (0 until view.childCount).joinToString("") {
            textOf(view.getChildAt(it))
        } else ""
    }

    fun textOf(activity: Activity): String = textOf(activity.window.decorView)

    fun textOf(dialog: Dialog): String = textOf(dialog.window!!.decorView)
}
