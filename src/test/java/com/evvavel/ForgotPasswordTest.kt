/*
 * Tests the forgot-password screen: local checks on the email field, then the dialog shown for
 * each server answer and where its button leads. The request helper types an address, presses
 * Continue and waits for a dialog other than the one shown before, so an old dialog is not taken
 * for the reply; when no dialog is expected it just settles and returns whatever is shown.
 */
package com.evvavel

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.evvavel.asknhs.AskNHSForgotPasswordActivity
import com.evvavel.asknhs.AskNHSWelcomeActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ForgotPasswordTest : AppTest() {
    /** Types [email], presses Continue and gives the dialog that comes back (null if none). */
    private fun request(activity: AskNHSForgotPasswordActivity, email: String, dialogExpected: Boolean = true): AlertDialog? {
        // Remembered so that a dialog left from an earlier request does not count as the reply.
        val before = shownDialog()
        activity.findViewById<EditText>(R.id.email_forgot_field).setText(email)
        activity.findViewById<View>(R.id.request_password_button).performClick()
        // !== compares identity: only a different dialog object ends the wait.
        if (dialogExpected) waitFor { shownDialog().let { it != null && it !== before } } else settle(500)
        return shownDialog() as AlertDialog?
    }

    @Test
    fun emptyAndMalformedEmailsAreRefusedBeforeAnyCall() {
        val activity = launch(AskNHSForgotPasswordActivity::class.java).get()
        val layout = activity.findViewById<TextInputLayout>(R.id.email_forgot_layout)
        // Blank input counts as empty, so spaces get the required message.
        assertNull(request(activity, "   ", false))
        assertEquals("This field is required.", layout.error)
        // A malformed address is refused in the layout's error, with no dialog.
        assertNull(request(activity, "alex@", false))
        assertEquals("Please enter a valid email address.", layout.error)
    }

    @Test
    fun eachServerAnswerShowsItsDialog() {
        val activity = launch(AskNHSForgotPasswordActivity::class.java).get()
        val unknown = request(activity, "nobody@example.com")!!
        assertTrue(textOf(unknown).contains("We could not find an account with this email address."))
        unknown.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // For an unknown address the button only closes the dialog; nothing is started.
        assertNull(nextStartedActivity())

        val nhs = request(activity, "NHS.User@example.com")!!
        assertTrue(textOf(nhs).contains("Please use NHS login to log in."))
        nhs.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitStarted(AskNHSWelcomeActivity::class.java)

        // A new screen is used for the last request, since the one above led to the welcome
        // screen; the mixed-case address still gets "Email sent".
        val sent = request(launch(AskNHSForgotPasswordActivity::class.java).get(), "Alex@Example.com")!!
        assertTrue(textOf(sent).contains("Email sent"))
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitStarted(AskNHSWelcomeActivity::class.java)
    }
}
