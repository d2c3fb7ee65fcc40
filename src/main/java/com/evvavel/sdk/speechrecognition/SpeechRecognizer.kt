package com.evvavel.sdk.speechrecognition

import android.os.StrictMode
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.Transport
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap

/**
 * Implementation of speech recognizer using Google Cloud Service
 */
class SpeechRecognizer {

    companion object {
        /**
         * Default delay to wait before or while user is providing speech and
         * there is no any changes in recognized text.
         *
         * If no input during period, the speech recognizer will finish the job.
         */
        private const val START_OF_SPEECH_TIMEOUT = 10 * 1000L // 10 sec
        /**
         * Measured from the last speechData event and restarted on each one in non-infinite mode.
         */
        private const val END_OF_SPEECH_TIMEOUT = 2500L // 2.5 sec

        /**
         * Default language code
         */
        private const val DEFAULT_LANGUAGE_CODE = "en-US" // US English

        private val STT_SERVER_URL get() = com.evvavel.sdk.net.EvvavelApi.baseUrl.removeSuffix("/")
    }

    private var socket: Socket? = null
    private var audioEmitter: AudioEmitter? = null
    private var cookie: String = ""
    private var recognizedText = ""
    /**
     * Written by stop() on timer threads and read in socket callbacks.
     */
    @Volatile
    private var recognitionIsRunning = false

    private var recognitionConfidence = 0.0f
    private var isInfiniteMode = true

    private var startOfSpeechTimer: Timer = Timer()
    private var endOfSpeechTimer: Timer = Timer()

    private var onErrorHandler: () -> Unit = SpeechRecognizerOnErrorHandler
    private var onInterimResultHandler: (String, Boolean) -> Unit = SpeechRecognizerOnInterimResultHandler
    private var onFinalResultHandler: () -> Unit = SpeechRecognizerOnFinalResultHandler
    private var onStartOfSpeechTimeoutHandler: () -> Unit = SpeechRecognizerOnStartOfSpeechTimeoutHandler
    private var onEndOfSpeechTimeoutHandler: () -> Unit = SpeechRecognizerOnEndOfSpeechTimeoutHandler

    /**
     * Sets the handler fired when a recognition response from the server
     * can't be processed. Recognition is stopped before the handler is called.
     */
    fun onError(onErrorHandler: () -> Unit) {
        this.onErrorHandler = onErrorHandler
    }

    /**
     * Sets the handler fired for every alternative recognized _while user is
     * providing input text_, with the transcript and whether it raised the
     * recognition confidence.
     *
     * Default implementation of handler does nothing.
     */
    fun onInterimResult(onInterimResultHandler: (String, Boolean) -> Unit) {
        this.onInterimResultHandler = onInterimResultHandler
    }

    /**
     * Sets the handler fired when the server marks the recognized phrase
     * as final.
     */
    fun onFinalResult(onFinalResultHandler: () -> Unit) {
        this.onFinalResultHandler = onFinalResultHandler
    }

    /**
     * Sets the handler fired when no speech data arrives within
     * [START_OF_SPEECH_TIMEOUT] after start in non-infinite mode.
     *
     * Recognition is stopped before the handler is called.
     */
    fun onStartOfSpeechTimeout(onStartOfSpeechTimeoutHandler: () -> Unit) {
        this.onStartOfSpeechTimeoutHandler = onStartOfSpeechTimeoutHandler
    }

    /**
     * Sets the handler fired when no further speech data arrives within
     * [END_OF_SPEECH_TIMEOUT] in non-infinite mode.
     *
     * Recognition is stopped before the handler is called.
     */
    fun onEndOfSpeechTimeout(onEndOfSpeechTimeoutHandler: () -> Unit) {
        this.onEndOfSpeechTimeoutHandler = onEndOfSpeechTimeoutHandler
    }

    /**
     * Null until start() has created an emitter.
     */
    val audioData: ByteArray?
        get() = audioEmitter?.soundTrack

    /**
     * True only when a socket exists and reports connected.
     */
    val isConnected
        get() = socket?.connected() == true

    /**
     * Launch speech recognizer
     *
     * @param languageCode - language code
     */
    fun start(
        languageCode: String,
        infiniteMode: Boolean,
        phrases: ArrayList<String>
    ) {
        recognitionIsRunning = true
        isInfiniteMode = infiniteMode

        resetTextAndConfidence()
        // Timers from an earlier run are cancelled first, otherwise they could fire stop() against
        // this run.
        removeStartOfSpeechTimeout()
        removeEndOfSpeechTimeout()

        // Infinite mode arms no timers, so recognition runs until stop() is called.
        if (!isInfiniteMode) {
            setStartOfSpeechTimeout()
        }

        val settings = JSONObject().apply {
            // An empty code falls back to en-US.
            put("lang", if (languageCode.isEmpty()) DEFAULT_LANGUAGE_CODE else languageCode)
            put("model", "command_and_search")
            put("phrases", JSONArray(phrases))
            put("interimSTT", true)
        }

        // The safe calls make both emits do nothing before connect() has created a socket.
        socket?.emit("startGoogleCloudStream", settings)
        audioEmitter?.stop()
        audioEmitter = AudioEmitter()
            .apply {
                // Each captured audio chunk is forwarded to the server as binaryData.
                start { data -> socket?.emit("binaryData", data) }
            }
    }

    fun stop() {
        recognitionIsRunning = false
        resetTextAndConfidence()
        removeStartOfSpeechTimeout()
        removeEndOfSpeechTimeout()

        audioEmitter?.stop()
        socket?.emit("endGoogleCloudStream")
    }

    fun connect() {
        socket = IO.socket(STT_SERVER_URL)
        setupHandlers()
        connectToServer()
    }

    /**
     * Asynchronously connect to server
     */
    private fun connectToServer() {
        Timber.d("Recognition startSocketConnection")
        // The cookie comes from a plain GET first, and socket.connect() runs only in its callback,
        // so the transport listener below is already registered for the handshake.
        getCookie(
            onResponse = { response ->
                response.headers("Set-Cookie").firstOrNull()?.let { cookie = it }
                Timber.d("Recognition Cookie Response")

                socket?.connect()
            },
            onError = SpeechRecognizerConnectToServerError
        )

        socket?.io()?.on("transport") { arguments ->
            val transport = arguments[0] as Transport
            // Every transport request carries the latest cookie, and each response that sets one
            // overwrites it.
            transport.on(Transport.EVENT_REQUEST_HEADERS) { args ->
                val headers = args[0] as TreeMap<String, List<String>>
                headers["Cookie"] = listOf(cookie)
                Timber.d("Recognition Request Headers")
            }

            transport.on(Transport.EVENT_RESPONSE_HEADERS) { args ->
                val headers = args[0] as TreeMap<String, List<String>>
                headers["set-cookie"]?.let { cookie = it[0] }
                Timber.d("Recognition Transport Response")
            }
        }
    }

    private fun getCookie(
        onResponse: (Response) -> Unit,
        onError: () -> Unit
    ) {

        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        val client = OkHttpClient()
        val request = Request.Builder()
            .url(STT_SERVER_URL)
            .get()
            .build()

        client.newCall(request).enqueue(
            SpeechRecognizerGetCookieCallback(
                onError = onError,
                onResponse = onResponse
            )
        )
    }

    /**
     * Setup handlers for server events
     */
    private fun setupHandlers() {
        socket?.on(Socket.EVENT_CONNECT_ERROR) {
            Timber.d("Recognition Connection Failure")
        }

        socket?.on(Socket.EVENT_CONNECT) {
            socket?.emit("join", "Server Connected to Client")
        }

        socket?.on("messages") { data ->
            Timber.d("%s: %s", "Recognition messages", data?.joinToString(transform = SpeechRecognizerSetupHandlersTransform) ?: "")
        }

        socket?.on("speechData") { data ->
            if (data != null && data.isNotEmpty()) {
                // Any speech data cancels the start timeout; in non-infinite mode a running
                // recognition re-arms the end timeout, so 2.5 s of silence after the last chunk
                // stops it.
                removeStartOfSpeechTimeout()
                removeEndOfSpeechTimeout()

                if (!isInfiniteMode && recognitionIsRunning) {
                    setEndOfSpeechTimeout()
                }

                try {
                    val response = Gson().fromJson(
                        data[0].toString(),
                        RecognitionResponse::class.java
                    )

                    // Only the first result is read; its alternatives go to the interim handler
                    // while recognition is running.
                    if (response.results.isNotEmpty()) {
                        response.results[0]
                            .alternatives
                            .forEach { alternative ->
                                if (recognitionIsRunning) {
                                    // The first alternative after a reset always counts as an
                                    // update. Example: confidences 0.6, 0.4, 0.9 give true, false,
                                    // true.
                                    val resultConfidenceIsUpdated = if (recognitionConfidence == 0.0f || recognitionConfidence < alternative.confidence) {
                                        recognitionConfidence = alternative.confidence
                                        true
                                    } else {
                                        false
                                    }

                                    onInterimResultHandler(
                                        alternative.transcript,
                                        resultConfidenceIsUpdated
                                    )
                                }
                            }

                        // Finish recognition when reached the end of phrase
                        if (response.results[0].isFinal) {
                            // Reset so the next phrase's first alternative is reported as a
                            // confidence update.
                            resetTextAndConfidence()

                            onFinalResultHandler()
                        }
                    }

                } catch (e: Exception) {
                    // A payload that can't be parsed ends recognition before onError is called.
                    e.printStackTrace()
                    stop()
                    onErrorHandler()
                }

            }
        }
    }

    fun disconnect() {
        // stop() runs first so endGoogleCloudStream is emitted before the socket disconnects.
        stop()
        socket?.disconnect()
        socket?.off(Socket.EVENT_CONNECT_ERROR)
        socket?.off(Socket.EVENT_CONNECT)
        socket?.off("messages")
        socket?.off("speechData")
    }

    private fun resetTextAndConfidence() {
        recognitionConfidence = 0.0f
        recognizedText = ""
    }

    private fun setStartOfSpeechTimeout() {
        // A cancelled java.util.Timer can't schedule again, so each arm uses a fresh one.
        startOfSpeechTimer = Timer()
        startOfSpeechTimer.schedule(
            object : TimerTask() {
                override fun run() {
                    // stop() runs before the handler, so the handler sees recognition already
                    // ended.
                    stop()
                    onStartOfSpeechTimeoutHandler()
                }
            },
            START_OF_SPEECH_TIMEOUT
        )
    }

    private fun removeStartOfSpeechTimeout() {
        startOfSpeechTimer.cancel()
        startOfSpeechTimer.purge()
    }

    private fun setEndOfSpeechTimeout() {
        endOfSpeechTimer = Timer()
        endOfSpeechTimer.schedule(
            object : TimerTask() {
                override fun run() {
                    stop()
                    onEndOfSpeechTimeoutHandler()
                }
            },
            END_OF_SPEECH_TIMEOUT
        )
    }

    private fun removeEndOfSpeechTimeout() {
        endOfSpeechTimer.cancel()
        endOfSpeechTimer.purge()
    }
}
