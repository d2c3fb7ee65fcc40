/*
 * Hosts a transparent WebView that loads a bundled avatar page and drives it by running page
 * functions through javascript: URLs. Every command goes through callJavaScript, which turns a
 * function name and its arguments into a guarded call. Events flow back the other way: the page
 * calls WebInterface, which is registered as Android, and each event is posted to the UI thread
 * and passed to the one listener set for it.
 */
package com.evvavel.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import kotlin.math.roundToInt

class EvvavelAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : WebView(context, attrs, defStyle, defStyleRes) {

    companion object {
        private const val AVATAR_BRIDGE_URL = "file:///android_asset/AvatarView.html"
        /**
         * Sent as the second argument of loadAvatarByUrl as the text "0.625", so the page receives
         * a quoted string rather than a number.
         */
        private const val AVATAR_SCALE = 0.625f
        private const val AVATAR_LOAD_BY_URL = "loadAvatarByUrl"
        private const val AVATAR_SECRET_PHRASE = "setSecretPhrase"
        private const val AVATAR_VID_EID_LID = "setVID_EID_LID"
        private const val AVATAR_SAY_PLAY_FNC = "say"
        private const val AVATAR_SAY_BY_URL_FNC = "say_by_url"
        private const val AVATAR_PAUSE_PLAY_FNC = "pauseAudio"
        private const val AVATAR_RESUME_PLAY_FNC = "resumeAudio"
        private const val AVATAR_STOP_PLAY_FNC = "stopPlay"
        private const val AVATAR_SET_SCALE = "setScale"
        private const val AVATAR_SET_HOST_VOLUME = "setHostVolume"
        private const val MAKE_AVATAR_STATIC = "makeAvatarStatic"
        private const val CLEAR_AVATAR_TO_DEFAULT = "clearAvatarToDefault"
        private const val TRIGGER_AVATAR_PAUSE_REQUIRED = "triggerAvatarPauseRequired"

        /**
         * Estimates milliseconds from the character count alone. For example, 150 characters are
         * 30 words, which is 30/180 of a minute, or 10 s; 10000 ms plus 1000 ms of padding gives
         * 11000.
         */
        fun getTextReadWaitTime(text: String): Int {
            //5 characters per word at 180 words per minute, plus 1000ms of padding
            return ((text.length / 5.0f / 180.0f * 60) * 1000 + 500.0f + 500.0f).roundToInt()
        }
    }

    init {
        with(settings) {
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            domStorageEnabled = true
            allowFileAccess = true
            // The page reads the bundled avatar files beside it; other origins answer by their own
            // CORS rules.
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = false
            mediaPlaybackRequiresUserGesture = false
        }
        // Zero is a fully transparent color, so whatever lies behind the view shows around the
        // avatar.
        setBackgroundColor(0)
    }

    /**
     * Commands sent before the page defines its functions end in callJavaScript's catch branch and
     * only log an error.
     */
    fun start() {
        //set js callback listener
        loadUrl(AVATAR_BRIDGE_URL)
        addJavascriptInterface(WebInterface(), "Android")
    }

    fun loadAvatarByUrl(url: String) {
        callJavaScript(AVATAR_LOAD_BY_URL, url, "$AVATAR_SCALE")
    }

    fun makeAvatarStatic() {
        callJavaScript(MAKE_AVATAR_STATIC)
    }

    fun clearAvatarToDefault() {
        callJavaScript(CLEAR_AVATAR_TO_DEFAULT)
    }

    fun sayByUrl(filePath: String) {
        callJavaScript(AVATAR_SAY_BY_URL_FNC, filePath)
    }

    fun pauseAudio() {
        callJavaScript(AVATAR_PAUSE_PLAY_FNC)
    }

    fun resumeAudio() {
        callJavaScript(AVATAR_RESUME_PLAY_FNC)
    }

    fun stopAudio() {
        callJavaScript(AVATAR_STOP_PLAY_FNC)
    }

    /**
     * Not a String, so it is passed unquoted and the page receives a JavaScript number, as in
     * setHostVolume(50).
     */
    fun setHostVolume(volume: Int) {
        callJavaScript(AVATAR_SET_HOST_VOLUME, volume)
    }

    fun triggerAvatarPauseRequired() {
        callJavaScript(TRIGGER_AVATAR_PAUSE_REQUIRED)
    }

    /**
     * For example, loadAvatarByUrl("a.glb") becomes
     * javascript:try{loadAvatarByUrl("a.glb","0.625")}catch(...). Non-String arguments are
     * appended by their toString form without quoting. Exceptions thrown in the page are caught
     * and logged to the console, so callers never get an error back.
     */
    private fun callJavaScript(methodName: String, vararg params: Any) {
        val builder = StringBuilder()
        builder.append("javascript:try{")
        builder.append(methodName)
        builder.append("(")
        // Empty before the first argument and a comma after it, so there is no trailing comma and
        // a call with no arguments yields name().
        var separator = ""
        params.forEach {
            builder.append(separator)
            // String arguments are emitted as escaped JS string literals
            if (it is String) builder.append(JSONObject.quote(it)) else builder.append(it)
            separator = ","
        }
        builder.append(")")
        builder.append("}catch(error){console.error(error.message);}")
        loadUrl(builder.toString())
    }

    /**
     * Bridge methods run on a WebView background thread, so each one posts its listener call to
     * the view's UI thread.
     */
    private inner class WebInterface {

        @JavascriptInterface
        fun onPageLoaded() {
            post { onPageLoadedListener?.invoke() }
        }

        @JavascriptInterface
        fun onAvatarError() {
            post { onAvatarErrorListener?.invoke() }
        }

        @JavascriptInterface
        fun onAvatarLoadedError() {
            post { onAvatarLoadedErrorListener?.invoke() }
        }

        @JavascriptInterface
        fun onAvatarLoaded() {
            post { onAvatarLoadedListener?.invoke() }
        }

        @JavascriptInterface
        fun onSpeechStarted() {
            post { onSpeechStartedListener?.invoke() }
        }

        @JavascriptInterface
        fun onSpeechFinished() {
            post { onSpeechFinishedListener?.invoke() }
        }

        @JavascriptInterface
        fun onAvatarPauseRequired() {
            post { onAvatarPauseRequiredListener?.invoke() }
        }
    }

    /**
     * Each event has a single slot: calling the matching registration method again replaces the
     * earlier listener, and while the slot is null the event is dropped.
     */
    private var onPageLoadedListener: (() -> Unit)? = null
    fun onPageLoaded(onPageLoadedListener: () -> Unit) {
        this.onPageLoadedListener = onPageLoadedListener
    }

    private var onAvatarErrorListener: (() -> Unit)? = null
    fun onAvatarError(onAvatarErrorListener: () -> Unit) {
        this.onAvatarErrorListener = onAvatarErrorListener
    }

    private var onAvatarLoadedErrorListener: (() -> Unit)? = null
    fun onAvatarLoadedError(onAvatarLoadedErrorListener: () -> Unit) {
        this.onAvatarLoadedErrorListener = onAvatarLoadedErrorListener
    }

    private var onAvatarLoadedListener: (() -> Unit)? = null
    fun onAvatarLoaded(onAvatarLoadedListener: () -> Unit) {
        this.onAvatarLoadedListener = onAvatarLoadedListener
    }

    private var onSpeechStartedListener: (() -> Unit)? = null
    fun onSpeechStarted(onSpeechStartedListener: () -> Unit) {
        this.onSpeechStartedListener = onSpeechStartedListener
    }

    private var onSpeechFinishedListener: (() -> Unit)? = null
    fun onSpeechFinished(onSpeechFinishedListener: () -> Unit) {
        this.onSpeechFinishedListener = onSpeechFinishedListener
    }

    private var onAvatarPauseRequiredListener: (() -> Unit)? = null
    fun onAvatarPauseRequired(onAvatarPauseRequiredListener: () -> Unit) {
        this.onAvatarPauseRequiredListener = onAvatarPauseRequiredListener
    }
}
