package com.evvavel.sdk.api

/**
 * Stops speech recognition when the voice input panel switches to the keyboard
 *
 * @param activity - reference to [EvvavelActivity]
 */
internal class SwitchToKeyboardAction(
    private val activity: EvvavelActivity
) : () -> Unit {
    override fun invoke() = activity.stopRecognition()
}
