/*
 * Drives HostAppExample, which starts a conversation through EvvavelWidget and an activity result
 * contract, to check embedding end to end. The first test grants the microphone, takes the
 * EvvavelActivity intent the host started, launches it, plays the avatar page through its Android
 * interface, then returns the screen's result to the host and reads fullResults and
 * simplifiedResults. The second test calls the host's start with bad credentials or an unknown
 * procedure and reads the error code each call reports.
 */
package com.evvavel

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.evvavel.sdk.api.EvvavelActivity
import com.evvavel.sdk.api.EvvavelWidget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EmbeddingTest : AppTest() {
    /**
     * Returns null for a hidden view before looking inside it, so only a shown Button labelled
     * exactly as asked is found.
     */
    private fun button(view: View, label: String): Button? = when {
        !view.isShown -> null
        view is Button && view.text == label -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), label) }
        else -> null
    }

    @Test
    fun hostAppRunsTheAskedConversationAndReadsItsResult() {
        // Granting RECORD_AUDIO up front means the test answers no permission request, unlike
        // ConversationAppTest.run.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val host = launch(HostAppExample::class.java).get()
        // The host starts the screen for result only after some delay, so the test waits for it.
        waitFor { shadowOf(host).peekNextStartedActivityForResult() != null }
        // nextStartedActivityForResult takes the entry that was only peeked above.
        val started = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(EvvavelActivity::class.java.name, started.component!!.className)
        assertEquals("demo_checkin", started.getStringExtra("com.evvavel.sdk.ASSESSMENT_PROCEDURE_ID"))

        // The conversation, with the avatar page answering as the page would: "Good", "Continue".
        val conversation = launch(EvvavelActivity::class.java, started).get()
        val avatar = shadowOf(conversation.findViewById<WebView>(R.id.avatar_view))
        waitFor { avatar.getJavascriptInterface("Android") != null }
        val page = avatar.getJavascriptInterface("Android")
        // getMethod finds public methods only, so the page events must be public on the interface
        // object.
        fun pageSays(vararg events: String) = events.forEach {
            page.javaClass.getMethod(it).apply { isAccessible = true }.invoke(page)
        }
        pageSays("onPageLoaded", "onAvatarLoaded")
        for (answer in listOf("Good", "Continue")) {
            // Each pass plays one spoken prompt from start to end, then looks for the answer
            // button.
            waitFor { pageSays("onSpeechStarted", "onSpeechFinished"); button(conversation.window.decorView, answer) != null }
            button(conversation.window.decorView, answer)!!.performClick()
        }
        // Speech events go on until the screen finishes after its last prompt.
        waitFor { pageSays("onSpeechStarted", "onSpeechFinished"); conversation.isFinishing }

        // The host receives exactly the screen's result code and intent.
        shadowOf(host).receiveResult(started, shadowOf(conversation).resultCode, shadowOf(conversation).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(conversation).resultCode)
        assertEquals("demo_checkin", JSONObject(host.result!!.fullResults).getString("procedure_id"))
        // simplifiedResults holds only the conversation output, here the single answer mood.
        assertEquals("""{"mood":"Good"}""", host.result!!.simplifiedResults)
    }

    @Test
    fun loadErrorsGiveTheirCodes() {
        val host = launch(HostAppExample::class.java).get()
        // Waits for the first, valid start to reach the screen before the error calls.
        waitFor { shadowOf(host).nextStartedActivityForResult != null }
        fun errorOf(userName: String, password: String, procedureId: String): Int {
            // Reset to 0 so a code left from the previous call cannot end the wait.
            host.errorCode = 0
            host.start(userName, password, procedureId)
            waitFor { host.errorCode != 0 }
            return host.errorCode
        }
        // Empty credentials give UNKNOWN_ERROR, not the login error.
        assertEquals(EvvavelWidget.UNKNOWN_ERROR, errorOf("", "", "demo_checkin"))
        assertEquals(EvvavelWidget.INVALID_LOGIN_PASSWORD_ERROR, errorOf("alex@example.com", "wrong", "demo_checkin"))
        assertEquals(EvvavelWidget.INVALID_PROCEDURE_ID_ERROR, errorOf("alex@example.com", "Password1", "no_such_conversation"))
    }
}
