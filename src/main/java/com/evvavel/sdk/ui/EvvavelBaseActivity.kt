/*
 * Serves as the base activity that SDK screens extend. On create it tints the status bar with the
 * theme color and hides the soft keyboard when touches reach the content area. On a configuration
 * change it calls LibUtils.triggerRebirth when Localization reports an update is needed.
 * Navigation helpers pair each start, finish, back or up move with a slide transition: forward
 * moves slide left and backward moves slide right. Each helper calls overridePendingTransition
 * straight after startActivity, finish or NavUtils so that the animation applies to that
 * transition.
 */
package com.evvavel.sdk.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import com.evvavel.sdk.R
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes

open class EvvavelBaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every create, so the status bar color follows the current value of
        // Themes.primaryColor.
        window.statusBarColor = Themes.primaryColor

        // if some EditText is in focus - remove focus and hide keyboard when user clicks outside
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The listener returns false, so the touch is not consumed and other handling of the event
        // goes on.
        window.decorView.findViewById<View>(android.R.id.content)?.setOnTouchListener { _, _ ->
            removeInputFocusAndHideKeyboard()
            return@setOnTouchListener false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change that arrives while no localization update is pending is handled
        // by super alone.
        if (Localization.updateRequired) {
            LibUtils.triggerRebirth()
        }
    }

    /**
     * Clears every registration key declared in the companion object, so a new FIELD_ constant
     * must also be added here to be cleared.
     */
    protected fun removeRegistrationDataFromLocalStorage() {
        LibUtils.removeStringFromLocalStorage(FIELD_FIRST_NAME)
        LibUtils.removeStringFromLocalStorage(FIELD_LAST_NAME)
        LibUtils.removeStringFromLocalStorage(FIELD_DOB)
        LibUtils.removeStringFromLocalStorage(FIELD_GENDER)
        LibUtils.removeStringFromLocalStorage(FIELD_EMAIL)
        LibUtils.removeStringFromLocalStorage(FIELD_PHONE)
        LibUtils.removeStringFromLocalStorage(FIELD_MRN)
        LibUtils.removeStringFromLocalStorage(FIELD_VERIFY_MRN)
        LibUtils.removeStringFromLocalStorage(FIELD_PASSWORD)
        LibUtils.removeStringFromLocalStorage(FIELD_VERIFY_PASSWORD)
    }

    /**
     * When no view has focus, currentFocus is null and only the keyboard hide runs.
     */
    protected fun removeInputFocusAndHideKeyboard() {
        KeyboardUtils.hideKeyboard(this)
        currentFocus?.clearFocus()
    }

    /**
     * The backward transition is set after super, which may finish the activity, so it applies to
     * that close.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        // use back animation when moving back explicitly (e.g. by hardware back button)
        applyActivityAnimationBackward()
    }

    /**
     * android.R.id.home is the toolbar up arrow; it is handled here and consumed by returning
     * true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            navigateUp()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Passes this activity's own launch intent to NavUtils as the up target.
     */
    fun navigateUp() {
        NavUtils.navigateUpTo(this, intent)
        applyActivityAnimationBackward()
    }

    fun navigateUpTo(destination: Class<*>) {
        NavUtils.navigateUpTo(this, Intent(this, destination))
        applyActivityAnimationBackward()
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT is added to the caller's intent, so an instance of the target
     * already in the task is brought forward instead of a new one being created.
     */
    fun startActivityAnimated(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        applyActivityAnimationForward()
    }

    fun startActivityAnimatedForResult(intent: Intent, requestCode: Int) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivityForResult(intent, requestCode)
        applyActivityAnimationForward()
    }

    /**
     * Passing 0 and 0 to overridePendingTransition turns off the enter and exit animations.
     */
    fun startActivityNoAnimation(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * This method is open so subclasses can run extra work around the animated finish.
     */
    open fun finishActivityAnimated() {
        finish()
        applyActivityAnimationBackward()
    }

    private fun applyActivityAnimationForward() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    private fun applyActivityAnimationBackward() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    /**
     * Local-storage keys for the registration form fields, which
     * removeRegistrationDataFromLocalStorage clears.
     */
    companion object {
        const val FIELD_FIRST_NAME = "com.intetics.evvavel.senselylibrary.FIELD_FIRST_NAME"
        const val FIELD_LAST_NAME = "com.intetics.evvavel.senselylibrary.FIELD_LAST_NAME"
        const val FIELD_DOB = "com.intetics.evvavel.senselylibrary.FIELD_DOB"
        const val FIELD_GENDER = "com.intetics.evvavel.senselylibrary.FIELD_GENDER"
        const val FIELD_EMAIL = "com.intetics.evvavel.senselylibrary.FIELD_EMAIL"
        const val FIELD_PHONE = "com.intetics.evvavel.senselylibrary.FIELD_PHONE"
        const val FIELD_MRN = "com.intetics.evvavel.senselylibrary.FIELD_MRN"
        const val FIELD_VERIFY_MRN =
            "com.intetics.evvavel.senselylibrary.FIELD_VERIFY_MRN"
        const val FIELD_PASSWORD = "com.intetics.evvavel.senselylibrary.FIELD_PASSWORD"
        const val FIELD_VERIFY_PASSWORD =
            "com.intetics.evvavel.senselylibrary.FIELD_VERIFY_PASSWORD"
    }
}
