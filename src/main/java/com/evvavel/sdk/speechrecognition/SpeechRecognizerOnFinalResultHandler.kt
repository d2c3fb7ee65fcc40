package com.evvavel.sdk.speechrecognition

/**
 * Default implementation of [SpeechRecognizer.onFinalResult]
 */
internal object SpeechRecognizerOnFinalResultHandler : () -> Unit {
    /**
     * Does nothing until onFinalResult replaces it.
     */
    override fun invoke() = Unit
}
