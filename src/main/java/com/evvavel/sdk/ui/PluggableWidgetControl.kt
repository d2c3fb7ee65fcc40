/*
 * Shows a widget page inside a WVJBWebView bridge and routes the widget's results into a
 * StateMachine. The bridge page is loaded once at construction. open and preload then send it an
 * "init" call whose payload, from buildInitPayload, joins session configuration with the widget
 * data. The page answers through the "sendResults" handler, which forwards results to whichever
 * state machine open stored. close drops that machine and reloads the bridge page.
 */
package com.evvavel.sdk.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.extension.send
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.PluggableWidgetControlBinding
import com.evvavel.sdk.extensions.getActivity
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.logic.StateMachine
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import org.json.JSONObject
import org.json.JSONTokener
import wendu.webviewjavascriptbridge.WVJBWebView

class PluggableWidgetControl @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0, defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyle, defStyleRes) {

    private val binding: PluggableWidgetControlBinding =
        PluggableWidgetControlBinding.inflate(LayoutInflater.from(context), this)
    private val webView: WVJBWebView by lazy { binding.wvJBWebView }
    /**
     * A getter, so the URL is rebuilt from EvvavelApi.baseUrl on each use and follows changes to
     * the base URL.
     */
    private val bridgeUrl get() = "${EvvavelApi.baseUrl}widgets/bridge.html"
    /**
     * Set by open and cleared by close; results that arrive while it is null are dropped.
     */
    private var stateMachine: StateMachine? = null

    companion object {
        /**
         * Valid JSON, so buildInitPayload embeds it as an object rather than as a string.
         */
        private val PRELOAD_DATA get() = """
            {
                "UI": "${EvvavelApi.baseUrl}widgets/index.html",
                "Data": {
                    "WIDGET_TYPE": "form",
                    "WIDGET_RESULT_LABEL":"",
                    "WIDGET_CONFIG":""
                }
            }
        """
    }

    init {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        initialize()
    }

    /**
     * The camera-aware client is installed only when the context resolves to a FragmentActivity,
     * which the permission request needs.
     */
    private fun initialize() {
        (context.getActivity() as? FragmentActivity)?.also { activity ->
            webView.webChromeClient = object : WebChromeClient() {
                // Camera requests from the widget page need the runtime camera permission
                override fun onPermissionRequest(request: PermissionRequest?) {
                    // A missing request or resource list gives null here, which takes the else
                    // branch just as false does.
                    when (request?.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        true -> cameraPermissionRequest(activity, request)
                        else -> super.onPermissionRequest(request)
                    }
                }
            }
        }

        // Data that is not a String is forwarded as an empty string, always under the key
        // __pluggable_widget_result.
        webView.registerHandler("sendResults", { data, _ ->
            val dataValue = data as? String ?: ""
            stateMachine?.let {
                it.receivedResult(
                    "__pluggable_widget_result",
                    dataValue
                )
            }
        })
        webView.loadUrl(bridgeUrl)
    }

    fun open(data: String, stateMachine: StateMachine?) {
        this.stateMachine = stateMachine

        // A missing key, data that is not a JSON object, or a parse failure all give false.
        // getBoolean also accepts the strings "true" and "false".
        val showAvatar = try {
            JSONObject(data).getBoolean("SHOW_AVATAR")
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }

        val constraintSet = ConstraintSet()
        constraintSet.clone(this)

        // With the avatar shown, the web view's top is pinned to the guideline, leaving the area
        // above it clear; otherwise the view starts at the parent's top.
        if (showAvatar) {
            constraintSet.connect(R.id.wvJBWebView, ConstraintSet.TOP, R.id.pluggable_widget_guideline, ConstraintSet.TOP)
        } else {
            constraintSet.connect(R.id.wvJBWebView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        }

        // Only the web view's top constraint changes, because the set was cloned from the current
        // layout.
        constraintSet.applyTo(this)

        val payload = buildInitPayload(data)

        webView.callHandler("init", payload)
        visibility = VISIBLE
    }

    /**
     * Grants every resource the page asked for, not only video, once the camera permission is
     * held; otherwise asks the user and grants or denies according to the answer.
     */
    private fun cameraPermissionRequest(activity: FragmentActivity, request: PermissionRequest?) {
        when (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)) {
            PackageManager.PERMISSION_GRANTED -> request?.grant(request.resources)
            else -> {
                val cameraRequest = activity.permissionsBuilder(Manifest.permission.CAMERA)
                    .build()
                cameraRequest.send { result ->
                    if (result.allGranted()) {
                        request?.grant(request.resources)
                    } else {
                        request?.deny()
                    }
                }
            }
        }
    }

    /**
     * Clears the state machine first so late results are dropped. INVISIBLE keeps the layout
     * space, and the reload starts the next open from a fresh page.
     */
    fun close(){
        this.stateMachine = null
        visibility = INVISIBLE
        webView.loadUrl(bridgeUrl)
    }

    /**
     * No state machine is set here, so results from the preloaded widget are dropped until open
     * supplies one.
     */
    fun preload(){
        webView.callHandler("init", buildInitPayload(PRELOAD_DATA))
    }

    /**
     * Returns {"config":{...},"data":...} as text, with each config value converted to a string by
     * toString.
     */
    private fun buildInitPayload(data: String): String {
        val config = JSONObject()
            .put("lang", Localization.currentLanguageCode.toString())
            .put("oauthToken", LibUtils.readToken().accessToken.toString())
            .put("region", EvvavelApi.baseUrl.toString())
            .put("sessionID", LibUtils.conversationSessionID.toString())
            .put("theme", Themes.getCurrentThemeName().toString())
        // Valid JSON is embedded as a value, so "{\"a\":1}" becomes an object. Unparsable text, or
        // text with more after its first value, is embedded as a plain JSON string instead.
        val dataValue: Any = try {
            val tokener = JSONTokener(data)
            val value = tokener.nextValue() ?: JSONObject.NULL
            if (tokener.nextClean() == '\u0000') value else data
        } catch (ex: Exception) {
            ex.printStackTrace()
            data
        }
        return JSONObject()
            .put("config", config)
            .put("data", dataValue)
            .toString()
    }
}
