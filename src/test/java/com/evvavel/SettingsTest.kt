/*
 * Checks the settings screen for a signed-in user: the account details it shows, the pages its
 * rows open, and sign-out. openedUrl clicks a row and returns the URL extra of the WebViewActivity
 * that the click starts. The NHS login block depends on the stored OPEN_ID_PROVIDER value, so the
 * first test launches the screen a second time after storing it.
 */
package com.evvavel

import android.content.Intent
import android.view.View
import com.evvavel.asknhs.AskNHSSettingsActivity
import com.evvavel.asknhs.AskNHSWelcomeActivity
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.utils.LibUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    private fun openedUrl(activity: AskNHSSettingsActivity, row: Int): String? {
        activity.findViewById<View>(row).performClick()
        return awaitStarted(WebViewActivity::class.java).getStringExtra(WebViewActivity.URL_EXTRA)
    }

    @Test
    fun screenShowsTheAccountAndTheNhsLoginBlockOnlyForNhsLoginUsers() {
        signIn()
        val activity = launch(AskNHSSettingsActivity::class.java).get()
        // The screen's text must hold the account email and the version string, and must lack the
        // NHS login block.
        val text = textOf(activity)
        assertTrue(text, text.contains("alex@example.com"))
        assertTrue(text, text.contains("3.13.1"))
        assertFalse(text, text.contains("Manage your NHS login"))
        // Terms open a bundled asset page, while privacy needs only an https link.
        assertEquals("file:///android_asset/terms_nhs.html", openedUrl(activity, R.id.app_terms))
        assertTrue(openedUrl(activity, R.id.app_privacy)!!.startsWith("https://"))
        activity.findViewById<View>(R.id.app_feedback).performClick()
        // Feedback goes out through an ACTION_SENDTO intent.
        assertEquals(Intent.ACTION_SENDTO, nextStartedActivity()!!.action)

        // As the NHS-login sign-in stores it.
        LibUtils.saveStringToLocalStorage(LibUtils.OPEN_ID_PROVIDER, "NHS login")
        // The new launch reads the stored provider, so the block now shows and links to the
        // settings path on the test server.
        val nhs = launch(AskNHSSettingsActivity::class.java).get()
        assertTrue(textOf(nhs).contains("Manage your NHS login"))
        assertEquals("${server.baseUrl()}nhslogin/settings", openedUrl(nhs, R.id.nhs_login_settings))
    }

    @Test
    fun signOutForgetsTheUserAndLeavesOnlyTheWelcomeScreen() {
        signIn()
        LibUtils.saveStringToLocalStorage(LibUtils.OPEN_ID_PROVIDER, "NHS login")
        val activity = launch(AskNHSSettingsActivity::class.java).get()
        activity.findViewById<View>(R.id.sign_out_button).performClick()
        val welcome = awaitStarted(AskNHSWelcomeActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TASK drops the back stack under the welcome screen, and settings
        // finishes. Token, user name and provider are then all empty.
        assertTrue(welcome.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
        assertTrue(LibUtils.readToken().isEmpty())
        assertEquals("", LibUtils.readUserName())
        assertEquals("", LibUtils.readStringFromLocalStorage(LibUtils.OPEN_ID_PROVIDER))
    }
}
