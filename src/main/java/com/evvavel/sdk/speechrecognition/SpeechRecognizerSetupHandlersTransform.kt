package com.evvavel.sdk.speechrecognition

/**
 * Turns each argument of a server "messages" event into text for the log.
 */
internal object SpeechRecognizerSetupHandlersTransform : (Any?) -> CharSequence {
    override fun invoke(argument: Any?): CharSequence = argument.toString()
}
