/*
 * Shows a web page inside a WebView, taking the URL, an optional title and a simple-UI flag from
 * intent extras. The companion object builds that intent and launches the activity either plainly
 * or for a result. onCreate inflates the binding, wires the toolbar back and forward buttons and
 * the done button, configures the WebView and cookies, then starts loading. The WebViewClient
 * callbacks hide the spinner and call checkBackForwardButtons, so button states follow the page
 * history as navigation proceeds. binding is lateinit, so every helper must run only after
 * onCreate has assigned it.
 */
package com.evvavel.sdk.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityWebViewBinding
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes

class WebViewActivity : EvvavelBaseActivity() {
    private lateinit var binding: ActivityWebViewBinding
    private var mUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing URL extra falls back to an empty string, so loadUrl always receives a non-null
        // value.
        mUrl = intent.getStringExtra(URL_EXTRA) ?: ""

        val title = intent.getStringExtra(TITLE_EXTRA)
        // title can be null because startForResult accepts a null title and createIntent stores it
        // unchanged; both null and an empty title clear the toolbar title.
        if (title.isNullOrEmpty()) {
            binding.evvavelToolbar.setEmpty()
        } else {
            binding.evvavelToolbar.setTitle(title)
        }

        binding.doneButton.text = Localization.getString("DONE")
        binding.doneButton.setOnClickListener { finishActivityAnimated() }
        // The default of false means intents built through start always show the full toolbar and
        // hide the done button.
        showSimpleUI(intent.getBooleanExtra(SIMPLE_UI_EXTRA, false))

        // The toolbar's action button is reused as a back button tinted with the theme's primary
        // color; the additional button below acts as forward.
        binding.evvavelToolbar.actionButton.setColorFilter(Themes.primaryColor, PorterDuff.Mode.SRC_ATOP)
        binding.evvavelToolbar.actionButton.setImageResource(R.drawable.ic_navigate_before)
        binding.evvavelToolbar.actionButton.setOnClickListener {
            binding.webView.goBack()
        }
        binding.evvavelToolbar.actionButton.visibility = View.VISIBLE

        binding.evvavelToolbar.additionalActionButton.setColorFilter(Themes.primaryColor, PorterDuff.Mode.SRC_ATOP)
        binding.evvavelToolbar.additionalActionButton.setImageResource(R.drawable.ic_navigate_next)
        binding.evvavelToolbar.additionalActionButton.setOnClickListener {
            binding.webView.goForward()
        }
        binding.evvavelToolbar.additionalActionButton.visibility = View.VISIBLE

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.allowFileAccess = true
        binding.webView.settings.allowFileAccessFromFileURLs = false
        binding.webView.settings.allowUniversalAccessFromFileURLs = false
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false

        binding.webView.webViewClient = object : WebViewClient() {
            // Hides the spinner that onCreate makes visible right after calling loadUrl.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                binding.progressBar.root.visibility = View.GONE
                checkBackForwardButtons()
            }
            
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                checkBackForwardButtons()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // PDF links are shown through the Google Docs viewer
                if (request != null && request.url.toString().endsWith(".pdf")) {
                    view!!.loadUrl(GOOGLE_DOCS + request.url)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        // setAcceptThirdPartyCookies exists only from API 21, so older devices get just the global
        // cookie setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        binding.webView.loadUrl(mUrl)
        binding.progressBar.root.visibility = View.VISIBLE
        // A freshly created WebView has no history, so this first call leaves both buttons dimmed
        // and disabled.
        checkBackForwardButtons()
        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeRoundedShadowButton(binding.doneButton)
        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    private fun showSimpleUI(simpleUI: Boolean) {
        binding.evvavelToolbar.setVisibility(if (simpleUI) View.GONE else View.VISIBLE)
        binding.doneButtonContainer.setVisibility(if (simpleUI) View.VISIBLE else View.GONE)
    }

    /**
     * Full opacity with the button enabled when that direction is available, otherwise half
     * opacity and disabled.
     */
    internal fun checkBackForwardButtons() {
        if (binding.webView.canGoBack()) {
            binding.evvavelToolbar.actionButton.alpha = 1.0f
            binding.evvavelToolbar.actionButton.isEnabled = true
        } else {
            binding.evvavelToolbar.actionButton.alpha = 0.5f
            binding.evvavelToolbar.actionButton.isEnabled = false
        }
        if (binding.webView.canGoForward()) {
            binding.evvavelToolbar.additionalActionButton.alpha = 1.0f
            binding.evvavelToolbar.additionalActionButton.isEnabled = true
        } else {
            binding.evvavelToolbar.additionalActionButton.alpha = 0.5f
            binding.evvavelToolbar.additionalActionButton.isEnabled = false
        }
    }

    companion object {
        const val GOOGLE_DOCS = "https://docs.google.com/viewer?url="

        /**
         * Request code passed by startForResult, letting the calling activity recognise this
         * activity's result.
         */
        const val WEB_VIEW_ACTIVITY_ASK = 1001
        const val URL_EXTRA = "com.evvavel.sdk.URL_EXTRA"
        const val TITLE_EXTRA = "com.evvavel.sdk.TITLE_EXTRA"
        const val SIMPLE_UI_EXTRA = "com.evvavel.sdk.SIMPLE_UI_EXTRA"

        /**
         * No simpleUI argument is passed here, so createIntent uses its default of false.
         */
        fun start(context: EvvavelBaseActivity, url: String, title: String = "") {
            context.startActivityAnimated(createIntent(context, url, title))
        }

        fun startForResult(context: EvvavelBaseActivity, url: String, title: String? = "", simpleUI: Boolean = false) {
            context.startActivityAnimatedForResult(createIntent(context, url, title, simpleUI), WEB_VIEW_ACTIVITY_ASK)
        }

        /**
         * A null title is stored as a null string extra, which getStringExtra returns as null in
         * onCreate.
         */
        private fun createIntent(context: Context, url: String, title: String? = "", simpleUI: Boolean = false): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(URL_EXTRA, url)
            intent.putExtra(TITLE_EXTRA, title)
            intent.putExtra(SIMPLE_UI_EXTRA, simpleUI)
            return intent
        }
    }
}
