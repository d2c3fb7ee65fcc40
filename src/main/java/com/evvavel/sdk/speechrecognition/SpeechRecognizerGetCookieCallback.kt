package com.evvavel.sdk.speechrecognition

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Passes the outcome of the cookie request on: a failed call to [onError], any response to
 * [onResponse]. Both run on an OkHttp thread, and the response is closed afterwards.
 */
internal class SpeechRecognizerGetCookieCallback(
    private val onError: () -> Unit,
    private val onResponse: (Response) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        onError()
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { onResponse.invoke(it) }
    }
}
