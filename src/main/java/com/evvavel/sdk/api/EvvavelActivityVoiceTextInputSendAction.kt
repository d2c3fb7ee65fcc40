package com.evvavel.sdk.api

import android.os.Handler
import com.evvavel.sdk.ui.VoiceTextInputControl

/**
 * Shows the keyboard of the voice input panel after a short delay when in mute mode
 * or when the panel uses keyboard input
 *
 * @param activity - reference to [EvvavelActivity]
 */
internal class EvvavelActivityVoiceTextInputSendAction(
    private val activity: EvvavelActivity
) : () -> Unit {
    override fun invoke() = showKeyboardLater()

    private fun showKeyboardLater() {
        Handler(activity.mainLooper).postDelayed(
            {
                // The condition is checked when the delayed block runs, not when the action is
                // invoked, so a mute or input type change within the 500 ms is honored.
                val shouldShowKeyboard = activity.isMuteMode ||
                        activity.binding.inputVoicePanel.inputType == VoiceTextInputControl.InputType.Keyboard

                if (shouldShowKeyboard) {
                    activity.binding.inputVoicePanel.showKeyboard()
                }
            },
            500L
        )
    }
}
