package com.evvavel.sdk.speechrecognition

import timber.log.Timber

/**
 * Error handler of the cookie request that precedes the socket connection; the socket then
 * stays unconnected, so [SpeechRecognizer.isConnected] is false.
 */
internal object SpeechRecognizerConnectToServerError : () -> Unit {
    override fun invoke() {
        Timber.d("Recognition Cookie Request Failure")
    }
}
