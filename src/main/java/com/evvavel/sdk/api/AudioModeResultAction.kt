package com.evvavel.sdk.api

/**
 * Runs once the audio mode is chosen: applies the avatar size for that mode without animation and
 * starts downloading the conversation, whose result arrives through onGetConversationResult
 *
 * @param activity - reference to [EvvavelActivity]
 */
internal class AudioModeResultAction(
    private val activity: EvvavelActivity
) : () -> Unit {
    override fun invoke() {
        activity.setAvatarSize(false)
        activity.viewModel.getConversation(activity.procedureId)
    }
}
