package com.evvavel.sdk.speechrecognition

/**
 * Default implementation of [SpeechRecognizer.onError]
 */
internal object SpeechRecognizerOnErrorHandler : () -> Unit {
    /**
     * Does nothing until onError replaces it.
     */
    override fun invoke() = Unit
}
