/*
 * Welcome screen that localises its texts, then hides its content behind a pulsing circle while
 * WelcomeViewModel checks for updates. The view model's results drive what happens next.
 * onShouldUpgrade either opens a blocking upgrade dialog or asks for a login with a stored token,
 * onAutoLogin then opens the login screen, and progressBarVisible toggles the circle in between.
 * Without an automatic login, the user chooses sign-in or account creation from the revealed
 * buttons.
 */
package com.evvavel.asknhs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.evvavel.databinding.ActivityAsknhsWelcomeBinding
import com.evvavel.sdk.extensions.startHeartBeatAnimation
import com.evvavel.sdk.extensions.stopAllAnimations
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import com.evvavel.viewmodel.WelcomeViewModel

class AskNHSWelcomeActivity : EvvavelBaseActivity() {
    /**
     * Assigned in onCreate before any other member reads it; every view access goes through it.
     */
    private lateinit var binding: ActivityAsknhsWelcomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAsknhsWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //Set Default values
        binding.evvavelToolbar.setHomeEnabled(false)
        binding.evvavelToolbar.title = Localization.getString("AUTH_TITLE")
        binding.header.text = Localization.getString("ASKNHS_WELCOME")
        binding.headerDetails.text = Localization.getString("AUTH_NHS_DESCRIPTION")
        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")
        binding.createAccountButton.text = Localization.getString("CREATE_ACCOUNT")
        binding.loginExistingButton.text = Localization.getString("SIGN_IN")

        val viewModel = ViewModelProvider(this)[WelcomeViewModel::class.java]

        viewModel.onAutoLogin.observe(this) {
            val intent = Intent(this, AskNHSLoginActivity::class.java)
            startActivityNoAnimation(intent)
            // Content is revealed only after 1000 ms, so the circle keeps covering this screen
            // while the login screen opens over it.
            binding.mainContainer.postDelayed({
                hideProgressCircleIndicator()
            }, 1000)
        }

        viewModel.progressBarVisible.observe(this) {
            if (it) {
                showProgressCircleIndicator()
            } else {
                hideProgressCircleIndicator()
            }
        }

        // A stored-token login is tried only when no upgrade is required, so an outdated app never
        // reaches that login from here.
        viewModel.onShouldUpgrade.observe(this) {
            if (it) {
                showUpgradePopup()
            } else {
                viewModel.tryToLoginWithStoredToken()
            }
        }

        //Check updates
        viewModel.checkUpdates()

        applyThemeColors()
        // Shown at once so the buttons stay hidden until the view model reports a result.
        showProgressCircleIndicator()
    }

    private fun applyThemeColors() {
        Themes.stylizeLoginButtonFilled(binding.createAccountButton)
        Themes.stylizeLoginButtonOutline(binding.loginExistingButton)
        Themes.stylizeImageViewTint(binding.imageCircle)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including returns from later screens, so registration data in local
        // storage is cleared each time this screen comes back.
        removeRegistrationDataFromLocalStorage()
    }

    //Disable Back Button
    override fun onBackPressed() {
        //Won't call super
        val intent = Intent(Intent.ACTION_MAIN)
        // Opening the home screen sends this task to the background without finishing the
        // activity.
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun onSignInClick(view: View) {
        val intent = Intent(this, AskNHSLoginActivity::class.java)
        startActivityAnimated(intent)
    }

    fun onCreateAccountClick(view: View) {
        val intent = Intent(this, AskNHSPostCodeActivity::class.java)
        startActivityAnimated(intent)
    }

    private fun showUpgradePopup() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(Localization.getString("SHOULD_UPGRADE_TITLE"))
        builder.setMessage(Localization.getString("SHOULD_UPGRADE_MESSAGE"))
        builder.setPositiveButton(Localization.getString("SHOULD_UPGRADE_BUTTON"), null)
        // Neither back nor an outside touch closes the dialog, and the listener set below does not
        // dismiss it, so the user stays blocked here.
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()

        // Override the default onClick behaviour
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Buttons exist only after show(), which is why the listener is attached afterwards;
            // the store app is tried first.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (anfe: ActivityNotFoundException) {
                // Thrown when no app handles the market scheme; the store's web page is opened
                // instead.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        }
        Themes.stylizeDialogButtons(dialog)
    }

    private fun showProgressCircleIndicator() {
        // INVISIBLE rather than GONE keeps the container's layout space, so the screen does not
        // shift when it returns.
        binding.mainContainer.visibility = View.INVISIBLE
        binding.imageCircle.visibility = View.VISIBLE
        binding.imageCircle.startHeartBeatAnimation()
    }

    private fun hideProgressCircleIndicator() {
        binding.mainContainer.visibility = View.VISIBLE
        binding.imageCircle.visibility = View.INVISIBLE
        binding.imageCircle.stopAllAnimations()
    }
}
