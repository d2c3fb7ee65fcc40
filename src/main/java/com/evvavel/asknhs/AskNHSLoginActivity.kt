package com.evvavel.asknhs

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import com.evvavel.asknhs.viewmodel.AskNHSLoginViewModel
import com.evvavel.databinding.ActivityAsknhsLoginBinding
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.extensions.startHeartBeatAnimation
import com.evvavel.sdk.extensions.stopAllAnimations
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelTextUtils
import com.evvavel.sdk.utils.Themes
import java.net.URLDecoder

class AskNHSLoginActivity : EvvavelBaseActivity() {

    enum class OpenIdConnectLoginStatus(val status: Int) {
        FAILURE(0),
        SUCCESS(1),
        NOT_IN_NHS_CONTRACTED_AREA(2);

        companion object {
            /**
             * Matches by ordinal position rather than by the status property, so 2 gives
             * NOT_IN_NHS_CONTRACTED_AREA and any value outside 0 to 2, such as 5 or -1, gives
             * null.
             */
            fun getByValue(value: Int) = values().firstOrNull { it.ordinal == value }
        }
    }

    private lateinit var binding: ActivityAsknhsLoginBinding

    private lateinit var viewModel: AskNHSLoginViewModel

    // Passes the current email and password to the view model on every email or password change
    private val textNotEmptyWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            viewModel.loginDataChanged(binding.emailField.text.toString(), binding.passwordField.text.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAsknhsLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.evvavelToolbar.title = Localization.getString("SIGN_IN")
        binding.continueButton.text = Localization.getString("SIGN_IN")

        binding.emailField.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    binding.passwordField.requestFocus()
                    true
                }
                else -> false
            }
        }

        binding.emailLayout.hint = Localization.getString("EMAIL_ONLY")
        binding.emailField.addTextChangedListener(textNotEmptyWatcher)
        binding.passwordField.addTextChangedListener(textNotEmptyWatcher)
        // The Done or unspecified keyboard action submits the form; any other action returns false
        // so the keyboard's default handling still applies.
        binding.passwordField.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_UNSPECIFIED,
                EditorInfo.IME_ACTION_DONE -> {
                    tryToLogin()
                    true
                }
                else -> false
            }
        }

        binding.passwordLayout.hint = Localization.getString("PASSWORD")
        binding.tvWelcomePlease.text = Localization.getString("PLEASE_ENTER_SIGN_IN")
        binding.tvCreateAccount.text = Localization.getString("CREATE_ACCOUNT")
        binding.tvForgotPassword.text = Localization.getString("FORGOT_PASSWORD")
        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")
        binding.signUpAgreementText.setText(Localization.getString("SIGN_UP_AGREEMENT_TEXT_SHORT"))

        val textPrivacyStart = Localization.getString("PRIVACY_POLICY")
        val textTermsStart = Localization.getString("TERMS")
        // Each string is paired by index with a span, so the terms text gets nhsTermsClickSpan and
        // the privacy text gets nhsPrivacyClickSpan.
        EvvavelTextUtils.makeLinks(binding.signUpAgreementText, arrayOf(textTermsStart, textPrivacyStart), arrayOf(nhsTermsClickSpan, nhsPrivacyClickSpan))

        viewModel = ViewModelProvider(this).get(AskNHSLoginViewModel::class.java)

        viewModel.progressBarVisible.observe(this) {
            if (it) {
                showProgressCircleIndicator()
            } else {
                hideProgressCircleIndicator()
            }
        }
        viewModel.canSignIn.observe(this) {
            binding.continueButton.isEnabled = it
        }
        // An empty message is the signal to hide the error row, not to show a blank one.
        viewModel.errorMessage.observe(this) {
            if (it.isNotEmpty()) {
                showErrorMessage(it)
            } else {
                hideErrorMessage()
            }
        }
        viewModel.onNetworkError.observe(this) {
            showConnectionDialog()
        }
        viewModel.onNavigateToAssessments.observe(this) {
            startAssessmentAfterLogin()
        }

        // A missing extra becomes an empty string, and the view model receives both values whether
        // or not they are filled in.
        val userName = intent.getStringExtra(LibUtils.USER_LOGIN) ?: ""
        val password = intent.getStringExtra(LibUtils.USER_PASSWORD) ?: ""
        if (userName.isNotEmpty() && password.isNotEmpty()) {
            // setText fires textNotEmptyWatcher, which reads viewModel, so these calls must stay
            // after the view model is assigned above.
            binding.emailField.setText(userName)
            binding.passwordField.setText(password)
        }
        viewModel.tryAutoLogin(userName, password)

        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeLoginTextInput(binding.emailLayout, binding.emailField)
        Themes.stylizeLoginTextInput(binding.passwordLayout, binding.passwordField)
        Themes.stylizeLoginButtonFilled(binding.continueButton)
        Themes.stylizeTextColor(binding.tvCreateAccount)
        Themes.stylizeTextColor(binding.tvForgotPassword)
        Themes.stylizeImageViewTint(binding.imageCircle)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the create-account or forgot-password
        // screens, not only on first launch.
        removeRegistrationDataFromLocalStorage()
    }

    private fun showProgressCircleIndicator() {
        // INVISIBLE keeps the form's layout space, so the screen does not jump when the animation
        // is swapped in and out.
        binding.mainContainer.visibility = View.INVISIBLE
        binding.imageCircle.visibility = View.VISIBLE
        binding.imageCircle.startHeartBeatAnimation()
    }

    private fun hideProgressCircleIndicator() {
        binding.mainContainer.visibility = View.VISIBLE
        binding.imageCircle.visibility = View.INVISIBLE
        binding.imageCircle.stopAllAnimations()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            backButtonHandler()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        backButtonHandler()
    }
    /**
     * Back first closes an open NHS login page, and only leaves the screen when no page is
     * showing.
     */
    private fun backButtonHandler() {
        if (binding.webView.visibility == View.VISIBLE) {
            binding.webView.visibility = View.INVISIBLE
            // Loading a blank page stops the login page and clears it, so it is not left running
            // behind the form.
            binding.webView.loadUrl("about:blank")
            return
        }
        navigateUp()
    }

    private fun tryToLogin() {
        // A null value, before the view model has published anything, counts as not allowed, so
        // nothing is sent.
        if (viewModel.canSignIn.value == true) {
            KeyboardUtils.hideKeyboard(this)
            val email = binding.emailField.text.toString()
            viewModel.login(email,binding.passwordField.text.toString())
        }
    }

    fun onSignInClick(view: View) {
        tryToLogin()
    }

    fun onCreateAccountClick(view: View) {
        val intent = Intent(this, AskNHSPostCodeActivity::class.java)
        startActivityAnimated(intent)
    }

    fun onForgetPasswordClick(view: View) {
        val intent = Intent(this, AskNHSForgotPasswordActivity::class.java)
        startActivityAnimated(intent)
    }

    private fun startAssessmentAfterLogin() {
        val email = binding.emailField.text.toString()
        if(!TextUtils.isEmpty(email))
        {
            LibUtils.saveUserName(email)
        }
        val intent = Intent(this, AskNHSAssessmentsActivity::class.java)
        // Together with finish below, this clears the login screen from the back stack, so Back
        // from assessments does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityNoAnimation(intent)
        finish()
    }

    private fun showConnectionDialog() {
        val title = Localization.getString("CONNECTION_ERROR")
        val message = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val confirmText = Localization.getString("RETRY")
        val cancelText = Localization.getString("CANCEL")
        val mBuilder = this.createAlertDialogBuilder(title, message)

        // Retry resends whatever the fields hold now; if sign-in is not allowed at that moment,
        // the tap does nothing.
        mBuilder.setPositiveButton(confirmText) { _, _ ->
            tryToLogin()
        }
        mBuilder.setNegativeButton(cancelText) { _, _ -> }
        mBuilder.setCancelable(true)
        mBuilder.setOnCancelListener {
        }
        val alertDialog = mBuilder.show()
        Themes.stylizeDialogButtons(alertDialog)
    }

    private fun showErrorMessage(message: CharSequence) {
        binding.errorMessageContainer.errorMessageText.text = message
        binding.errorMessageContainer.root.visibility = View.VISIBLE
        // Opens the keyboard on the email field so the user can correct the entry right away.
        KeyboardUtils.showKeyboard(this, binding.emailField)
    }

    private fun hideErrorMessage() {
        binding.errorMessageContainer.root.visibility = View.INVISIBLE
    }

    private fun loginWithJWT(jwt: String, username: String, provider: String, audience: String) {
        KeyboardUtils.hideKeyboard(this)
        viewModel.loginWithJWT(jwt, username, provider, audience)
    }

    private var nhsTermsClickSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val title = Localization.getString("TERMS")
            WebViewActivity.start(this@AskNHSLoginActivity, "file:///android_asset/terms_nhs.html", title)
        }

        // Drops the default link underline and draws the link in the theme's primary color;
        // nhsPrivacyClickSpan does the same.
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
            ds.color = Themes.primaryColor
        }
    }

    private var nhsPrivacyClickSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val privacyUrl = "https://www.vendor.example/privacy-centre/transparency-notice/"
            val title = Localization.getString("PRIVACY_POLICY")
            WebViewActivity.start(this@AskNHSLoginActivity, privacyUrl, title)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
            ds.color = Themes.primaryColor
        }
    }

    fun onNHSLoginSignInClick(view: View) {
        // Clearing the fields fires the watcher with empty strings, so the form's state in the
        // view model is reset as well.
        hideErrorMessage()
        binding.emailField.setText("")
        binding.passwordField.setText("")

        binding.webView.webViewClient = NHSLoginWebViewClient()
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.javaScriptEnabled = true
        // From Lollipop on, cookies must be allowed per web view, including third-party ones the
        // login page may set; older versions have only the global switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }
        binding.webView.loadUrl("${EvvavelApi.baseUrl}nhslogin")
        binding.webView.requestFocus()
        binding.webView.visibility = View.VISIBLE
    }

    private inner class NHSLoginWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // The check ignores case and looks anywhere in the address. A match is parsed on the
            // UI thread, and any other address loads in this same web view. The method always
            // returns true, so the web view never handles a navigation by itself.
            if (url.contains("AskNHS://", true)) {
                runOnUiThread { parseAskNHSLoginResult(url) }
            } else {
                view.loadUrl(url)
            }
            return true
        }

        /**
         * A load error of the page itself closes the page and shows the generic sign-in failure;
         * one of its images or scripts leaves the page as it is.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            if (request.isForMainFrame) runOnUiThread {
                showAskNHSLoginError(OpenIdConnectLoginStatus.FAILURE)
            }
        }

    }

    fun parseAskNHSLoginResult(url: String) {
        // Takes everything after the first '?'. With no '?', indexOf gives -1, the start becomes 0
        // and the whole address is treated as the query.
        val query = url.slice((url.indexOf("?") + 1) .. url.lastIndex)
        val params = query.split(if (!query.contains("&amp;")) "&" else "&amp;").run {
            val outputList = mutableMapOf<String, String>()
            for (x in this) {
                // A pair with no '=' is dropped, only the text between the first and second '=' is
                // kept as the value, and a repeated key keeps its last value.
                val keyValue = x.split("=")
                if (keyValue.size > 1) outputList[keyValue[0]] = keyValue[1]
            }
            return@run outputList
        }
        binding.webView.visibility = View.INVISIBLE

        // A missing status falls back to 0, FAILURE, and an unknown number gives null; both are
        // handled as a generic failure below.
        val openIdStatus = OpenIdConnectLoginStatus.getByValue(LibUtils.parseIntOrDefault(params["status"], 0))

        if (openIdStatus != OpenIdConnectLoginStatus.SUCCESS) {
            showAskNHSLoginError(openIdStatus)
            return
        }

        val jwt = params["jwt"]
        val username = params["username"]
        val provider = params["provider"]
        val audience = params["audience"]

        // All four values are required; any one missing is shown as a generic failure.
        if (jwt != null && username != null && provider != null && audience != null) {
            val editor = getSharedPreferences(packageName, MODE_PRIVATE).edit()
            // Only the username is URL-decoded before it is stored. The JWT and provider are
            // stored as received, the audience is not stored, and loginWithJWT receives the
            // username still encoded.
            editor.putString(LibUtils.USER_LOGIN, URLDecoder.decode(username, "UTF-8"))
            editor.putString(LibUtils.OPEN_ID_JWT, jwt)
            editor.putString(LibUtils.OPEN_ID_PROVIDER, provider)
            // commit writes synchronously, so the stored credentials are in place before the JWT
            // login begins.
            editor.commit()

            loginWithJWT(jwt, username, provider, audience)

        } else {
            showAskNHSLoginError(OpenIdConnectLoginStatus.FAILURE)
        }
    }

    fun showAskNHSLoginError(status: OpenIdConnectLoginStatus?) {
        var titleKey: String
        var messageKey: String
        // Only the not-in-area case sets an action for the OK button; the generic failure just
        // closes the dialog.
        var onClickListener: () -> Unit = { }

        // FAILURE, SUCCESS and null all lead to the generic sign-in error text.
        if (status == OpenIdConnectLoginStatus.NOT_IN_NHS_CONTRACTED_AREA) {
            messageKey = "OPEN_ID_NHS_NOT_IN_CONTRACTED_AREA_MESSAGE"
            titleKey = "OPEN_ID_NHS_NOT_IN_CONTRACTED_AREA_TITLE"
            // Closes this screen and opens postcode entry, where the user can create an account.
            onClickListener = {
                var intent = Intent(this, AskNHSPostCodeActivity::class.java)
                finish()
                startActivityAnimated(intent)
            }
        } else {
            messageKey = "OPEN_ID_LOGIN_ERROR_MESSAGE"
            titleKey = "OPEN_ID_LOGIN_ERROR_TITLE"
        }
        // Hides the web view for calls that come straight from a page load error, which do not
        // pass through parseAskNHSLoginResult.
        binding.webView.visibility = View.INVISIBLE

        showSingleButtonDialog(Localization.getString(titleKey), Localization.getString(messageKey), Localization.getString("OK"), onClickListener)
    }
}
