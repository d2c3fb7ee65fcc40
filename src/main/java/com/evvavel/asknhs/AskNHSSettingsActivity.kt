/*
 * Fills the settings screen from Localization, the stored user name and shared preferences, and
 * wires each row to a web view, a mail app or sign-out. The NHS-login rows appear only while a
 * provider value is stored under LibUtils.OPEN_ID_PROVIDER in the package-named preferences.
 * signOut clears that value, the JWT, the name and the token before restarting at the welcome
 * screen.
 */
package com.evvavel.asknhs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.evvavel.BuildConfig
import com.evvavel.databinding.ActivityAsknhsSettingsBinding
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes

/**
 * Settings: the signed-in account (with the NHS-login block for a user who signed in through NHS
 * login), sign-out, and the app's terms, privacy, feedback, version and copyright rows.
 */
class AskNHSSettingsActivity : EvvavelBaseActivity() {
    private lateinit var binding: ActivityAsknhsSettingsBinding

    companion object {
        private const val PRIVACY_URL = "https://www.vendor.example/privacy-centre/transparency-notice/"
        private const val FEEDBACK_EMAIL = "feedback@vendor.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAsknhsSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.evvavelToolbar.title = Localization.getString("SETTINGS")

        binding.appAccount.text = Localization.getString("ACCOUNT")
        binding.userNameTitle.text = Localization.getString("EMAIL_ONLY")
        // Shows whatever name is stored, which is "" after a sign-out.
        binding.userAccountName.text = LibUtils.readUserName()

        binding.nhsLoginSettingsTitle.text = Localization.getString("NHS_LOGIN")
        binding.nhsLoginSettingsBtnLabel.text = Localization.getString("NHS_LOGIN_SETTINGS")
        binding.nhsLoginSettings.setOnClickListener {
            // The path is appended directly to EvvavelApi.baseUrl, so that base must end with "/".
            WebViewActivity.start(this, "${EvvavelApi.baseUrl}nhslogin/settings", Localization.getString("NHS_LOGIN_SETTINGS"))
        }
        // AskNHSLoginActivity stores the provider only after a sign-in through NHS login.
        val openIdProvider = getSharedPreferences(packageName, MODE_PRIVATE).getString(LibUtils.OPEN_ID_PROVIDER, "")
        // The default "" for a missing key and a stored empty value both hide all four NHS-login
        // views together.
        val nhsLoginVisibility = if (openIdProvider.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.nhsLoginSettingsTitle.visibility = nhsLoginVisibility
        binding.nhsLoginSettingsTitleView.visibility = nhsLoginVisibility
        binding.nhsLoginSettings.visibility = nhsLoginVisibility
        binding.nhsLoginSettingsView.visibility = nhsLoginVisibility

        binding.signOutLabel.text = Localization.getString("SIGN_OUT")
        binding.signOutButton.setOnClickListener { signOut() }

        binding.appInfo.text = Localization.getString("APP_INFO")
        binding.termsBtnLabel.text = Localization.getString("TERMS")
        binding.appTerms.setOnClickListener {
            // Terms are loaded from a packaged asset, so they open without a network connection.
            WebViewActivity.start(this, "file:///android_asset/terms_nhs.html", Localization.getString("TERMS"))
        }
        binding.privacyBtnLabel.text = Localization.getString("PRIVACY_POLICY")
        binding.appPrivacy.setOnClickListener {
            WebViewActivity.start(this, PRIVACY_URL, Localization.getString("PRIVACY_POLICY"))
        }
        binding.appFeedbackLabel.text = Localization.getString("FEEDBACK")
        binding.appFeedback.setOnClickListener {
            // ACTION_SENDTO with a mailto: URI offers only apps that handle email.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$FEEDBACK_EMAIL")))
        }
        binding.tvVersionLabel.text = Localization.getString("VERSION")
        // The version comes from the build, not from Localization.
        binding.appVersionTextView.text = BuildConfig.VERSION_NAME
        binding.tvCopyrightLabel.text = Localization.getString("COPYRIGHT")
        binding.copyrightLabelEvvavel.text = Localization.getString("COPYRIGHT_TEXT")

        applyThemeColors()
    }

    private fun applyThemeColors() {
        // Only the three section headers are themed; the row labels keep their layout colors.
        Themes.stylizeTextColor(binding.appAccount)
        Themes.stylizeTextColor(binding.nhsLoginSettingsTitle)
        Themes.stylizeTextColor(binding.appInfo)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's back returns to the screen that opened the settings.
        if (item.itemId == android.R.id.home) {
            finishActivityAnimated()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Forgets the user name, the token and the NHS-login values, then leaves the welcome screen as
     * the only screen of the task.
     */
    private fun signOut() {
        // The name and token are overwritten with empty values, not deleted.
        LibUtils.saveUserName("")
        LibUtils.saveToken(AccessToken())
        // commit() writes synchronously, so the NHS-login keys are gone before the welcome screen
        // starts.
        getSharedPreferences(packageName, MODE_PRIVATE).edit()
            .remove(LibUtils.OPEN_ID_JWT)
            .remove(LibUtils.OPEN_ID_PROVIDER)
            .commit()

        val intent = Intent(this, AskNHSWelcomeActivity::class.java)
        // CLEAR_TASK only takes effect together with NEW_TASK; with both set, Back cannot return
        // to screens that were signed in.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        // finish() is also called explicitly, after the new task has been started.
        finish()
    }
}
