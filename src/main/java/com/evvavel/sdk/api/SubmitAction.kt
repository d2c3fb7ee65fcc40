package com.evvavel.sdk.api

/**
 * Sends the text of the voice input panel as the answer
 *
 * @param activity - reference to [EvvavelActivity]
 */
internal class SubmitAction(
    private val activity: EvvavelActivity
) : () -> Unit {
    override fun invoke() = activity.onVoiceTextInputSendClick()
}
