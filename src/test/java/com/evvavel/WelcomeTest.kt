/*
 * Checks how the welcome screen behaves at launch, depending on the minimum version the test
 * server reports and on whether a sign-in is stored. Each test launches an activity, settles or
 * waits, then reads the visible text, clicks views and reads the intents the app started.
 * awaitStarted, defined after the class, waits for the next started activity, checks its class and
 * returns its intent. The stored-token test passes that intent on to launch the login screen.
 */
package com.evvavel

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.evvavel.asknhs.AskNHSAssessmentsActivity
import com.evvavel.asknhs.AskNHSLoginActivity
import com.evvavel.asknhs.AskNHSPostCodeActivity
import com.evvavel.asknhs.AskNHSWelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WelcomeTest : AppTest() {
    @Test
    fun launcherActivityFromTheManifestShowsTheWelcomeScreen() {
        // The !! fails the test when the package has no launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AskNHSWelcomeActivity::class.java.name, launch.component!!.className)
        val activity = launch(AskNHSWelcomeActivity::class.java, launch).get()
        settle()
        val text = textOf(activity)
        assertTrue(text, text.contains("Welcome to AskNHS"))
        assertTrue(text, text.contains("Create account"))
        assertTrue(text, text.contains("Sign in"))
        // No stored token: the buttons open their screens.
        activity.findViewById<View>(R.id.create_account_button).performClick()
        awaitStarted(AskNHSPostCodeActivity::class.java)
        activity.findViewById<View>(R.id.login_existing_button).performClick()
        awaitStarted(AskNHSLoginActivity::class.java)
    }

    @Test
    fun newerMinimumVersionShowsTheBlockingUpgradePopup() {
        // This is one above this build's version code, so the installed version counts as too old.
        server.setMinVersionCode(BuildConfig.VERSION_CODE + 1)
        val activity = launch(AskNHSWelcomeActivity::class.java).get()
        waitFor { shownDialog() != null }
        val dialog = shownDialog() as AlertDialog
        assertTrue(textOf(dialog).contains("Update required"))
        // The dialog blocks the screen: the text of the welcome buttons is absent while it shows.
        assertFalse(textOf(activity).contains("Create account"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val store = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store intent names this package as its id parameter.
        assertTrue(store.dataString!!.endsWith("id=${app.packageName}"))
        dialog.onBackPressed()
        settle(300)
        // Back does not dismiss the dialog; it is still showing after the pause.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun storedTokenOpensTheLoginScreenWhichGoesOnToTheAssessments() {
        signIn()
        launch(AskNHSWelcomeActivity::class.java)
        // The login intent that the welcome screen started is reused to launch the login activity,
        // so that activity runs with the intent the welcome screen built.
        launch(AskNHSLoginActivity::class.java, awaitStarted(AskNHSLoginActivity::class.java))
        awaitStarted(AskNHSAssessmentsActivity::class.java)
    }
}

/** Waits for the app to start its next activity, checks that it is [activityClass] and gives its intent. */
fun AppTest.awaitStarted(activityClass: Class<*>): Intent {
    var intent: Intent? = null
    // also stores the first non-null intent in the outer variable, and waitFor keeps polling until
    // there is one.
    waitFor { nextStartedActivity()?.also { intent = it } != null }
    // The first activity started is the one checked, so a different activity started first fails
    // here instead of being skipped.
    assertEquals(activityClass.name, intent!!.component?.className)
    return intent!!
}
