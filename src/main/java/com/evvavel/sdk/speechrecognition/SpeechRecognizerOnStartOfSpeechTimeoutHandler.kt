package com.evvavel.sdk.speechrecognition

/**
 * Default implementation of [SpeechRecognizer.onStartOfSpeechTimeout]
 */
internal object SpeechRecognizerOnStartOfSpeechTimeoutHandler : () -> Unit {
    /**
     * Does nothing until onStartOfSpeechTimeout replaces it.
     */
    override fun invoke() = Unit
}
