package com.evvavel.sdk.speechrecognition

/**
 * Default implementation of [SpeechRecognizer.onEndOfSpeechTimeout]
 */
internal object SpeechRecognizerOnEndOfSpeechTimeoutHandler : () -> Unit {
    /**
     * Does nothing until onEndOfSpeechTimeout replaces it.
     */
    override fun invoke() = Unit
}
