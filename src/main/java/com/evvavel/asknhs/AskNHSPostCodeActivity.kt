/*
 * Collects a UK postcode, keeps the continue button visible only while the typed text validates,
 * and on continue asks the view model for an environment. Control runs from the text watcher to
 * isValid, which sets button visibility. The editor action or the button calls onContinue, which
 * calls viewModel.getEnvironment. The result comes back through observed LiveData: progress
 * toggles the wait overlay, success opens the registration screen with the postcode and
 * environment, and a network error opens a retry dialog.
 */
package com.evvavel.asknhs

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evvavel.asknhs.utils.LocationUtils
import com.evvavel.asknhs.viewmodel.AskNHSPostCodeViewModel
import com.evvavel.databinding.ActivityAsknhsPostCodeBinding
import com.evvavel.extensions.startShakeAnimation
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes

class AskNHSPostCodeActivity : EvvavelBaseActivity() {
    /**
     * Assigned first in onCreate; every listener and isValid read it, so touching it before
     * onCreate throws.
     */
    private lateinit var binding: ActivityAsknhsPostCodeBinding
    private lateinit var viewModel: AskNHSPostCodeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAsknhsPostCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.evvavelToolbar.title = Localization.getString("CREATE_ACCOUNT")

        binding.postcodeTitleText.text = Localization.getString("CREATE_ACCOUNT_POSTCODE")

        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")

        binding.continueButton.text = Localization.getString("NEXT")
        // Starts hidden because an empty field fails validation; the text watcher reveals it once
        // the input is valid.
        binding.continueButton.visibility = View.INVISIBLE

        binding.postcodeField.hint = Localization.getString("ENTER_POSTCODE")
        binding.postcodeField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Recomputed on every edit. A valid postcode also clears the error outline left by
                // a failed continue, but invalid typing never turns the error on; only onContinue
                // does that.
                binding.continueButton.visibility = if (isValid()) {
                    hideError()
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }

                // Text is centred while present; when empty it returns to start-aligned so the
                // hint reads from the left.
                if (charSequence.isNotEmpty()) {
                    binding.postcodeField.gravity = Gravity.CENTER
                } else {
                    binding.postcodeField.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // Unspecified and Next actions act like pressing continue and are consumed; any other
        // action, such as Done, returns false and gets default handling.
        binding.postcodeField.setOnEditorActionListener({ _: TextView, actionId: Int, _: KeyEvent? ->
            if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                onContinue(null)
                return@setOnEditorActionListener true
            }
            false
        })
        binding.postcodeFieldContainer.setOnClickListener() { KeyboardUtils.showKeyboard(this, binding.postcodeField) }

        // The view model is scoped to this activity. The observers use the activity as lifecycle
        // owner, so they only receive updates while it is active.
        viewModel = ViewModelProvider(this).get<AskNHSPostCodeViewModel>(AskNHSPostCodeViewModel::class.java)
        viewModel.getProgressBarVisible().observe(this, { visible: Boolean  ->
            when (visible) {
                true -> showWait()
                false -> removeWait()
            }
        })
        viewModel.getOnEnvironmentSuccess().observe(this, this::onEnvironmentSuccess)
        // The payload is Void, so only the arrival of the event matters.
        viewModel.getOnNetworkError().observe(this, object : Observer<Void?> {
            override fun onChanged(v: Void?) {
                onNetworkError()
            }
        })

        applyThemeColors()
    }

    private fun applyThemeColors() {
        // Postcode Field Outline
        Themes.stylizeLoginTextInputRoundOutline(binding.postcodeFieldContainer, binding.postcodeField)

        // "Continue" Button Outline
        Themes.stylizeLoginButtonOutline(binding.continueButton)

        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    internal fun isValid(): Boolean {
        // All whitespace is stripped first, so a postcode typed with or without inner or trailing
        // spaces is validated the same way.
        val s = binding.postcodeField.text.toString().replace("\\s+".toRegex(), "")
        return LocationUtils.validateUKPostcode(s)
    }

    private fun showError() {
        Themes.stylizeLoginTextInputRoundOutline(binding.postcodeFieldContainer, binding.postcodeField, true)
        binding.postcodeFieldContainer.startShakeAnimation(this)
    }

    internal fun hideError() {
        Themes.stylizeLoginTextInputRoundOutline(binding.postcodeFieldContainer, binding.postcodeField, false)
    }

    /**
     * The view argument is never read, so the editor action and the retry button call this with
     * null.
     */
    fun onContinue(view: View?) {
        if (isValid()) {
            hideError()

            KeyboardUtils.hideKeyboard(this)

            // Returns nothing here; the outcome arrives asynchronously through the observers set
            // up in onCreate.
            viewModel.getEnvironment()
        } else {
            showError()
        }
    }

    private fun showWait() {
        binding.progressBar.root.visibility = View.VISIBLE
    }

    private fun removeWait() {
        binding.progressBar.root.visibility = View.GONE
    }

    private fun onNetworkError() {
        val connectionErrorText: String = Localization.getString("CONNECTION_ERROR")
        val communicationErrorText: String =  Localization.getString("ERROR_COMMUNICATING_SERVER")
        val retryText: String = Localization.getString("RETRY")
        val cancelText: String = Localization.getString("CANCEL")

        val alert: AlertDialog.Builder = this.createAlertDialogBuilder(connectionErrorText, communicationErrorText)
        // Retry re-runs onContinue, which validates the current field text again before repeating
        // the request; Cancel and back-cancel only dismiss.
        alert.setPositiveButton(retryText) { _, _ -> onContinue(null) }
        alert.setNegativeButton(cancelText) { _, _ -> }
        alert.setCancelable(true)
        alert.setOnCancelListener { _ -> }
        val dialog: AlertDialog = alert.show()

        // Styled after show(), since AlertDialog creates its buttons only when it is shown.
        Themes.stylizeDialogButtons(dialog)
    }

    private fun onEnvironmentSuccess(environment: String) {
        // The field is read again at success time, with whitespace stripped as in isValid. If the
        // text was edited during the request, the newer value is sent.
        val postalCode = binding.postcodeField.text.replace("\\s+".toRegex(), "")

        val intent = Intent(this, AskNHSRegistrationActivity::class.java)
        intent.putExtra("com.intetics.evvavel.senselylibrary.POSTAL_CODE_EXTRA", postalCode)
        intent.putExtra("com.intetics.evvavel.senselylibrary.ENVIRONMENT_EXTRA", environment)
        startActivityAnimated(intent)
    }
}
