/*
 * Screen where a user asks for a password-reset email. The typed address is trimmed and checked
 * locally, then passed to AskNHSForgotPasswordViewModel.resetPassword. The view model's LiveData
 * streams then drive the progress overlay and the result dialogs. Observers are registered in
 * onCreate with the activity as lifecycle owner, so they stop with it. Success and the OpenID
 * error both end by opening the welcome screen on a cleared task, while the not-found and
 * network-error dialogs keep the user on this screen.
 */
package com.evvavel.asknhs

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.evvavel.asknhs.viewmodel.AskNHSForgotPasswordViewModel
import com.evvavel.databinding.AcitivtyAsknhsForgotPasswordBinding
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes

class AskNHSForgotPasswordActivity : EvvavelBaseActivity() {

    private lateinit var viewModel: AskNHSForgotPasswordViewModel
    private lateinit var binding: AcitivtyAsknhsForgotPasswordBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AcitivtyAsknhsForgotPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.evvavelToolbar.setTitle(Localization.getString("FORGOT_PASSWORD_TITLE"))
        binding.emailForgotLayout.hint = Localization.getString("EMAIL_ONLY")

        binding.requestPasswordButton.text = Localization.getString("CONTINUE")
        binding.emailForgotField.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The button is enabled only while the field holds at least one character.
                // Whitespace alone still enables it, and onRequestPasswordClick then rejects that
                // input after trimming.
                binding.requestPasswordButton.isEnabled = s.isNotEmpty()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        binding.emailForgotField.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                KeyboardUtils.hideKeyboard(this)
                onRequestPasswordClick(null)
                return@OnEditorActionListener true
            }

            return@OnEditorActionListener false
        })


        binding.tvInputHeader.text = Localization.getString("FORGOT_PASSWORD_TITLE")
        binding.backToLoginTextView.text = Localization.getString("GO_BACK_TO_LOGIN")
        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")

        // A provider scoped to this activity returns the same view model across configuration
        // changes, so a request in flight survives rotation and the observers below reattach to
        // it.
        viewModel = ViewModelProvider(this).get(AskNHSForgotPasswordViewModel::class.java)

        val progressBarVisible = viewModel.progressBarVisible
        // The overlay follows only this flag; the request path never calls showWait or removeWait
        // directly.
        progressBarVisible.observe(this) { progressBarVisible ->
            if (progressBarVisible) {
                showWait()
            } else {
                removeWait()
            }
        }

        viewModel.onResetPasswordSuccess.observe(this) {
            onResetPasswordSuccess()
        }

        viewModel.onResetPasswordFail.observe(this) {
            onResetPasswordFail()
        }

        viewModel.onNetworkError.observe(this) {
            onNetworkError()
        }

        // The observer receives the message text from the view model and shows it verbatim as the
        // dialog body.
        viewModel.showOpenIdErrorMessage.observe(this) { errorMessage ->
            showOpenIdErrorMessage(errorMessage)
        }

        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeTextColor(binding.backToLoginTextView)

        // stylize the login fields
        Themes.stylizeLoginTextInput(binding.emailForgotLayout, binding.emailForgotField)
        Themes.stylizeLoginButtonFilled(binding.requestPasswordButton)

        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    /**
     * Callers in this class pass null for view. Any earlier error is cleared first, then checking
     * stops at the first failure. An empty trimmed value, for example "   " becoming "", shows the
     * required-field message. An address that LibUtils.validateEmail rejects shows the format
     * message. Only an address that passes both checks reaches the view model.
     */
    fun onRequestPasswordClick(view: View?) {
        binding.emailForgotLayout.error = null

        // The predicate removes leading and trailing characters at or below a space, which
        // includes control characters such as tabs and newlines, not just spaces.
        val email: String = binding.emailForgotField.text.toString().trim { it <= ' ' }
        KeyboardUtils.hideKeyboard(this)
        if (email.isEmpty()) {
            binding.emailForgotLayout.error =
                Localization.getString("CREATE_ACCOUNT_ERROR_FIELD_REQUIRED")
            return
        }
        if (!LibUtils.validateEmail(email)) {
            binding.emailForgotLayout.error =
                Localization.getString("CREATE_ACCOUNT_EMAIL_ERROR")
            return
        }

        viewModel.resetPassword(email)
    }

    fun onBackToLogin(view: View) {
        navigateUp()
    }

    private fun showWait() {
        binding.progressBar.root.visibility = View.VISIBLE
    }

    private fun removeWait() {
        binding.progressBar.root.visibility = View.GONE
    }

    private fun onNetworkError() {
        val title: String = Localization.getString("CONNECTION_ERROR")
        val message: String = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val retry: String = Localization.getString("RETRY")
        val cancel: String = Localization.getString("CANCEL")

        val builder = createAlertDialogBuilder(title, message)
        // Retry re-reads and re-validates the current field text rather than resending a stored
        // address, so edits made since the failure are used.
        builder.setPositiveButton(retry) { dialog, which -> onRequestPasswordClick(null) }
        builder.setNegativeButton(cancel) { dialog, which -> }

        builder.setCancelable(true)
        // Cancelling by Back or by tapping outside only dismisses the dialog, the same as the
        // Cancel button.
        builder.setOnCancelListener(DialogInterface.OnCancelListener { })
        // show() comes before styling because the dialog's buttons exist only once it is shown,
        // and stylizeDialogButtons needs the returned dialog.
        Themes.stylizeDialogButtons(builder.show())
    }

    private fun onResetPasswordFail() {
        showSingleButtonDialog(
            Localization.getString("CREATE_ACCOUNT_EMAIL_ERROR"),
            Localization.getString("EMAILNOTFOUNDMODALMESSAGE"),
            Localization.getString("OK")
        )
    }

    private fun onResetPasswordSuccess() {
        showSingleButtonDialog(
            Localization.getString("EMAILSENTMODALTITLE"),
            Localization.getString("EMAILSENTMODALMESSAGE"),
            Localization.getString("OK")) { openWelcomeScreen() }

    }

    private fun showOpenIdErrorMessage(message: String) {
        showSingleButtonDialog(
            Localization.getString("UNABLE_TO_RESET_PASSWORD"),
            message,
            Localization.getString("OK")) { openWelcomeScreen() }
    }

    internal fun openWelcomeScreen() {
        val startNewActivity = Intent(this, AskNHSWelcomeActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the task before the welcome screen starts, so Back
        // cannot return here or to earlier screens. finish() also removes this activity.
        startNewActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivityAnimated(startNewActivity)

        finish()
    }
}
