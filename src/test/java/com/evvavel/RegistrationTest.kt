/*
 * Drives the registration screens hosted by Robolectric. It checks that a valid postcode leads to
 * registration, that a filled form leads to login and then to the assessments, and that form rules
 * and server refusals keep the user on the form. openRegistration builds the same intent the
 * postcode screen sends, so tests that need only the form skip that screen. fill enters every
 * field, picking the date and gender through the dialogs those fields open, and agree clicks the
 * submit button only after asserting it is enabled; tests call fill before agree. Outcomes are
 * read from the next started intent, the dialog on top and the input layouts' error text.
 */
package com.evvavel

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.evvavel.asknhs.AskNHSAssessmentsActivity
import com.evvavel.asknhs.AskNHSLoginActivity
import com.evvavel.asknhs.AskNHSPostCodeActivity
import com.evvavel.asknhs.AskNHSRegistrationActivity
import com.evvavel.sdk.utils.LibUtils
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class RegistrationTest : AppTest() {
    private fun openRegistration(): AskNHSRegistrationActivity {
        // The extras are the ones the first test reads off the postcode screen's intent: the
        // postcode with its space removed, and the local environment name.
        val intent = android.content.Intent(app, AskNHSRegistrationActivity::class.java)
            .putExtra(AskNHSRegistrationActivity.POSTAL_CODE_EXTRA, "LS27HY")
            .putExtra(AskNHSRegistrationActivity.ENVIRONMENT_EXTRA, "asknhs-local")
        // launch returns an ActivityController, and get() gives the created activity.
        return launch(AskNHSRegistrationActivity::class.java, intent).get()
    }

    /**
     * Searches the view tree depth first for a DatePicker. A view that is a DatePicker returns
     * itself, and a group asks its children in order and stops at the first non-null answer. Any
     * other view gives null.
     */
    private fun datePicker(view: View): DatePicker? = view as? DatePicker
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { datePicker(group.getChildAt(it)) } }

    /** Fills the form as a user would: typing, and picking the date and gender in their dialogs. */
    private fun fill(activity: AskNHSRegistrationActivity, surname: String, dob: Calendar, email: String) {
        activity.findViewById<EditText>(R.id.surname_field).setText(surname)
        // The date field opens a dialog that is cast to AlertDialog, so a dialog of another type
        // fails the test here.
        activity.findViewById<View>(R.id.dob_field).performClick()
        val dateDialog = shownDialog() as AlertDialog
        // Calendar and DatePicker.updateDate both count months from zero, so the month passes
        // straight through. Each !! fails the test if the dialog has no window or no picker.
        datePicker(dateDialog.window!!.decorView)!!.updateDate(dob[Calendar.YEAR], dob[Calendar.MONTH], dob[Calendar.DAY_OF_MONTH])
        // Confirms the picked date with the positive button, as a user's OK would.
        dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Opens the gender choice list. The click that follows picks position 1, the second item,
        // and passes the adapter's id for that position.
        activity.findViewById<View>(R.id.gender_field).performClick()
        (shownDialog() as AlertDialog).listView.let { it.performItemClick(null, 1, it.getItemIdAtPosition(1)) }
        activity.findViewById<EditText>(R.id.email_field).setText(email)
        // Every filled form uses this same password.
        activity.findViewById<EditText>(R.id.password_field).setText("Password1")
        // Gives the form time to react to the new values before the caller checks the button or
        // the field errors.
        settle()
    }

    /**
     * Takes a month counted from one. For example, date(y, 12, d) sets Calendar month 11. Only
     * year, month and day are set, so the time of day is that of the current moment.
     */
    private fun date(year: Int, month: Int, day: Int) = Calendar.getInstance().apply { set(year, month - 1, day) }

    private fun agree(activity: AskNHSRegistrationActivity) {
        val button = activity.findViewById<View>(R.id.registration_button)
        // A click on a disabled button could otherwise do nothing and go unnoticed, so the enabled
        // state is asserted first.
        assertTrue(button.isEnabled)
        button.performClick()
    }

    @Test
    fun postcodeRegistrationAndSignInReachTheAssessments() {
        val postcode = launch(AskNHSPostCodeActivity::class.java).get()
        val field = postcode.findViewById<EditText>(R.id.postcode_field)
        val next = postcode.findViewById<View>(R.id.continue_button)
        // A partial postcode keeps the continue button invisible.
        field.setText("LS2 7")
        assertEquals(View.INVISIBLE, next.visibility)
        // Calling onContinue directly, past the hidden button, must still start nothing for the
        // partial postcode. The null is the clicked view.
        postcode.onContinue(null)
        // Waits before asserting, so a start that is posted later would still be caught.
        settle(300)
        assertNull(nextStartedActivity())
        // With a full postcode typed with a space, the intent carries it without the space.
        field.setText("LS2 7HY")
        next.performClick()
        val toRegistration = awaitStarted(AskNHSRegistrationActivity::class.java)
        assertEquals("LS27HY", toRegistration.getStringExtra(AskNHSRegistrationActivity.POSTAL_CODE_EXTRA))
        assertEquals("asknhs-local", toRegistration.getStringExtra(AskNHSRegistrationActivity.ENVIRONMENT_EXTRA))

        // The intent the postcode screen sent is reused, so the form gets exactly those extras.
        val registration = launch(AskNHSRegistrationActivity::class.java, toRegistration).get()
        fill(registration, "Brown", date(2000, 12, 31), "brown@example.com")
        agree(registration)
        val toLogin = awaitStarted(AskNHSLoginActivity::class.java)
        // The login screen receives the registered email as its user login.
        assertEquals("brown@example.com", toLogin.getStringExtra(LibUtils.USER_LOGIN))
        // Launching login with that intent is expected to go on to the assessments by itself and
        // leave a stored token.
        launch(AskNHSLoginActivity::class.java, toLogin)
        awaitStarted(AskNHSAssessmentsActivity::class.java)
        assertFalse(LibUtils.readToken().isEmpty())
    }

    @Test
    fun formRulesKeepAgreeDisabled() {
        val activity = openRegistration()
        val button = activity.findViewById<View>(R.id.registration_button)
        val surname = activity.findViewById<EditText>(R.id.surname_field)
        val email = activity.findViewById<EditText>(R.id.email_field)
        // Focus moves into and out of each field so each one counts as visited. An empty surname
        // and an email without a domain suffix must then show a required error and a format error.
        surname.requestFocus()
        email.requestFocus()
        email.setText("brown@example")
        surname.requestFocus()
        settle(300)
        assertEquals("This field is required.", activity.findViewById<TextInputLayout>(R.id.surname_layout).error)
        assertEquals("Please enter a valid email address.", activity.findViewById<TextInputLayout>(R.id.email_layout).error)
        assertFalse(button.isEnabled)

        // Under 16: the consent box shows and must be ticked.
        val checkbox = activity.findViewById<CheckBox>(R.id.checkbox_age)
        // The consent box starts hidden while no date of birth is set.
        assertEquals(View.GONE, checkbox.visibility)
        // A birth date ten years before today puts the user under 16.
        val child = Calendar.getInstance().apply { add(Calendar.YEAR, -10) }
        fill(activity, "Brown", child, "brown@example.com")
        assertEquals(View.VISIBLE, checkbox.visibility)
        // With every field filled, the unticked box alone keeps the button disabled, and ticking
        // it is enough to enable it.
        assertFalse(button.isEnabled)
        checkbox.isChecked = true
        assertTrue(button.isEnabled)
    }

    @Test
    fun takenEmailIsRefusedWithTheServersMessage() {
        val activity = openRegistration()
        // The server is expected to refuse this email as already taken.
        fill(activity, "Smith", date(1980, 1, 1), "alex@example.com")
        agree(activity)
        // Polls until the refusal dialog shows. The dialog must then carry the server's message
        // naming the email, and no screen may start.
        waitFor { shownDialog()?.let { textOf(it).contains("Your account could not be created") } == true }
        assertTrue(textOf(shownDialog()!!).contains("An account with the email address alex@example.com already exists."))
        assertNull(nextStartedActivity())
    }

    @Test
    fun notNowOnTheSpineDialogRegistersWithoutTheCheck() {
        val activity = openRegistration()
        // This user is expected to be one the server links to no GP, which raises a dialog before
        // registration ends.
        fill(activity, "Nobody", date(1990, 5, 5), "nobody@example.com")
        agree(activity)
        waitFor { shownDialog()?.let { textOf(it).contains("Not linked to a GP") } == true }
        // Nothing starts while the dialog waits. Its negative button, clicked next, registers
        // without the check, and the login screen gets the email.
        assertNull(nextStartedActivity())
        (shownDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals("nobody@example.com", awaitStarted(AskNHSLoginActivity::class.java).getStringExtra(LibUtils.USER_LOGIN))
    }
}
