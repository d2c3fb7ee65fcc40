package com.evvavel.sdk.api

import android.os.Handler
import com.evvavel.sdk.utils.KeyboardUtils

/**
 * Shows the keyboard for the input text field after a short delay
 *
 * @param activity - reference to [EvvavelActivity]
 */
internal class EvvavelActivityInputTextClickAction(
    private val activity: EvvavelActivity
) : () -> Unit {
    override fun invoke() = showKeyboardLater()

    private fun showKeyboardLater() {
        // Posted to the main looper so the keyboard call runs on the UI thread, 500 ms after this
        // action is invoked.
        Handler(activity.mainLooper).postDelayed(
            {
                KeyboardUtils.showKeyboard(
                    activity,
                    activity.binding.inputTextField
                )
            },
            500L
        )
    }
}
