package com.evvavel.sdk.api

/**
 * Closes the conversation screen once the no-network dialog is dismissed
 *
 * @param activity - reference to [EvvavelActivity]
 */
internal class NoNetworkAction(
    private val activity: EvvavelActivity
) : () -> Unit {
    override fun invoke() = activity.finishActivityAnimated()
}
