package com.evvavel

import android.content.Intent
import com.evvavel.asknhs.AskNHSWelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WelcomeTest : AppTest() {
    @Test
    fun launcherActivityFromTheManifestShowsTheWelcomeScreen() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AskNHSWelcomeActivity::class.java.name, launch.component!!.className)
        val activity = launch(AskNHSWelcomeActivity::class.java, launch).get()
        settle()
        val text = textOf(activity)
        assertTrue(text, text.contains("Welcome to AskNHS"))
        assertTrue(text, text.contains("Create account"))
        assertTrue(text, text.contains("Sign in"))
    }
}
