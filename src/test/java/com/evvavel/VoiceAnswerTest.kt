/*
 * Drives conversation 1 through the app's activity with spoken, tapped and typed answers, then
 * checks what the engine recorded. Each test starts the conversation, waits until the first speech
 * request has been said, and moves on with say, tap or touch calls, waiting on state() after each
 * step. answer reads the recorded result JSON back, so the assertions see the latest value of a
 * state. openSpeechState is the shared opening for tests that answer a speech state, which they
 * reach by taps instead of voice.
 */
package com.evvavel

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.evvavel.sdk.utils.EvvavelStateMachine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceAnswerTest : SpokenConversationTest() {
    /** The recorded answer of [stateId]. */
    private fun answer(stateId: String): JSONObject {
        // composeAssessmentResultJson(false) gives a snapshot that is not the final save; its
        // "answers" list holds one entry per answer, in the order they were given.
        val answers = JSONObject(EvvavelStateMachine.instance.composeAssessmentResultJson(false)).getJSONArray("answers")
        // Searching from the end gives the newest entry when a state was answered more than once.
        // first throws NoSuchElementException when the state has no answer, which fails the test.
        return (answers.length() - 1 downTo 0).map { answers.getJSONObject(it) }.first { it.getString("state") == stateId }
    }

    /**
     * Reaches the state behind the menu choice labelled label by tapping. It calls speak() before
     * each tap and after the last one, as the voice test does before each say.
     */
    private fun openSpeechState(label: String) {
        startConversation(1)
        waitFor { said().contains("say_by_url") }
        speak()
        tap("Start")
        speak()
        tap(label)
        speak()
    }

    @Test
    fun saidWordsThatMatchAChoiceSelectIt() {
        startConversation(1)
        waitFor { said().contains("say_by_url") }
        speak()
        say("Start")
        waitFor { state() == "menu" }
        speak()
        say("Answer by voice")
        waitFor { state() == "try_voice_select" && activity.binding.inputVoicePanel.isShown }
        speak()
        say("Coffee please")
        waitFor { state() == "menu" }
        val drink = answer("try_voice_select")
        assertEquals("Coffee", drink.getString("value"))
        // Only voice answers carry an audio entry, and the engine names those files with a .raw
        // ending. The message shows the whole entry if this fails.
        assertTrue(drink.toString(), drink.optString("audio").endsWith(".raw"))
        assertEquals("Start", answer("welcome").getString("value"))
        assertEquals("Answer by voice", answer("menu").getString("value"))
        // The answer turns the microphone off.
        waitFor { microphones() == 0 }
    }

    @Test
    fun noTranscriptIsNotRecognised() {
        openSpeechState("Say something")
        // The longer wait leaves time for the speech input to end with no transcript before the
        // state returns to menu.
        waitFor(20000) { state() == "menu" }
        // A missing transcript is recorded as an empty value, and the voice panel is no longer
        // shown afterwards.
        assertEquals("", answer("try_speech").getString("value"))
        assertFalse(activity.binding.inputVoicePanel.isShown)
    }

    @Test
    fun keyboardAnswersASpeechState() {
        openSpeechState("Say something")
        // Counts calls of the switched-to-microphone listener, so the assertion below can check
        // that exactly one switch happened.
        var microphoneSwitches = 0
        activity.binding.inputVoicePanel.setOnSwitchedToMicrophoneListener { microphoneSwitches++ }
        // A tap is down, a small move, up.
        fun touch(id: Int) = listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to 2f, MotionEvent.ACTION_UP to 2f)
            .forEach { (action, x) -> activity.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1f, 0)) }
        touch(com.evvavel.R.id.button_switch_to_keyboard)
        settle(300)
        waitFor { microphones() == 0 }
        touch(com.evvavel.R.id.button_switch_to_microphone)
        settle(300)
        // Only the tap on the microphone button counts; the two keyboard taps leave the counter
        // unchanged.
        assertEquals(1, microphoneSwitches)
        touch(com.evvavel.R.id.button_switch_to_keyboard)
        settle(300)
        activity.findViewById<EditText>(com.evvavel.R.id.voice_text_input).setText("I slept well")
        activity.findViewById<View>(com.evvavel.R.id.button_send).performClick()
        waitFor { state() == "menu" }
        val sleep = answer("try_speech")
        assertEquals("I slept well", sleep.getString("value"))
        // optString gives "" when the key is missing, so this holds when a typed answer has no
        // audio entry.
        assertEquals("", sleep.optString("audio"))
    }
}
