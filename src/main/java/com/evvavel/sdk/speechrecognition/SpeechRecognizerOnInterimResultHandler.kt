/*
 * Supplies the do-nothing default interim handler that SpeechRecognizer uses until onInterimResult
 * replaces it.
 */
package com.evvavel.sdk.speechrecognition

/**
 * Default implementation of [SpeechRecognizer.onInterimResult]
 */
internal object SpeechRecognizerOnInterimResultHandler : (String, Boolean) -> Unit {
    /**
     * Interim transcripts and confidence flags are discarded.
     */
    override fun invoke(text: String, confidenceUpdated: Boolean) = Unit
}
