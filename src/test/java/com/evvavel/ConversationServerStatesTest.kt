/*
 * Covers states whose content comes from the server or from outside the conversation screen: a
 * dynamic question, an inner conversation, an interim save, a Bluetooth device and a web widget.
 * Most tests run through demo_all_states via tryState and read either the live session JSON from
 * EvvavelStateMachine or the finished screen's result. One test builds an EvvavelDataExecutor
 * directly to check how records without a user name are counted. Failures are provoked by stopping
 * the server or refusing permissions, and the dialogs they raise are answered with pressDialog.
 */
package com.evvavel

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import com.evvavel.sdk.dataexecutor.EvvavelDataExecutor
import com.evvavel.sdk.utils.EvvavelStateMachine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import wendu.webviewjavascriptbridge.WVJBWebView

class ConversationServerStatesTest : ConversationAppTest() {
    private val menu = "Which kind of question would you like to try?"

    /**
     * Rebuilds the session JSON from the current state machine on each call, so it reflects the
     * answers given so far.
     */
    private fun sessionResult() = JSONObject(EvvavelStateMachine.instance.composeAssessmentResultJson(false))

    @Test
    fun dynamicStateRunsTheServersAnswerAndOffersRetryOrExitOnFailure() {
        val a = tryState("Ask the server for a question")
        waitForPrompt(a, "These appointments are free near you. Which one would suit you?")
        tap(a, "Tuesday 10:15")
        waitForPrompt(a, "You chose Tuesday 10:15.")
        tap(a, "Continue")
        waitForPrompt(a, menu)

        // With the server stopped, the next request of the dynamic state fails.
        server.stop()
        tap(a, "Ask the server for a question")
        waitFor { shownDialog() != null }
        assertTrue(textOf(shownDialog()!!).contains("There was a problem talking to the server."))
        // In this dialog the negative button is the retry choice.
        pressDialog(DialogInterface.BUTTON_NEGATIVE)
        // Retry asks again, and fails again.
        waitFor { shownDialog() != null }
        // The positive button exits, so the screen finishes with status exited.
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        val json = result(a)
        assertEquals("exited", json.getString("status"))
        // An answer given before the failure survives in the exited result.
        assertEquals("Tuesday 10:15", json.getJSONObject("conversationOutput").getString("appointment_slot"))
    }

    @Test
    fun innerConversationIsFetchedAndRunInPlace() {
        val a = tryState("A conversation inside this one")
        waitForPrompt(a, "How are you feeling today?")
        tap(a, "Good")
        // On a first run the inner conversation sees a visit count of 1 and no previous value.
        waitForPrompt(a, "Thanks. Check-ins so far: 1. Last time you felt: this is your first check-in.")
        tap(a, "Continue")
        waitForPrompt(a, "We are back. You said you felt Good.")
        // Answers of the inner conversation go into the same answers list, tagged with the inner
        // conversation's id.
        val answer = sessionResult().getJSONArray("answers").getJSONObject(2)
        assertEquals("checkin_mood", answer.getString("state"))
        assertEquals("demo_checkin", answer.getString("conversation"))
    }

    @Test
    fun answersWithoutAUserNameAreCountedTogether() {
        // Builds a record store for session-1 directly, without running the screen.
        val records = EvvavelDataExecutor("session-1", app)
        // Both records and both reads below use a null user name, so all of them meet under that
        // same key.
        records.addStateRecord(null, "checkin_mood", "Good")
        records.addStateRecord(null, "checkin_mood", "Low")
        // Two records for checkin_mood give a visit count of 2.
        assertEquals(2, records.getVisitCountsForUser(null)["checkin_mood"])
        // The previous value read is the first record, Good, not the later Low.
        assertEquals("Good", records.getPreviousValuesForUser(null)["checkin_mood"])
    }

    @Test
    fun interimSaveJumpsToTheActionsWithTheServersReply() {
        val a = tryState("Save my answers so far")
        // The reference appears in the prompt only after the save has answered, so the test waits
        // for it.
        waitFor { prompt(a).contains("Your answers so far are saved (reference ") }
        // Takes the text between "reference " and the closing parenthesis; a prompt with
        // "(reference 42)" gives 42.
        val reference = Regex("reference ([^)]+)\\)").find(prompt(a))!!.groupValues[1]
        val saved = sessionResult().getJSONObject("data").getJSONObject("try_interim_save")
        // The reference shown must equal the report_id stored under the state's key in the session
        // data.
        assertEquals(reference, saved.getString("report_id"))
        assertEquals("symptom_checker_result", saved.getString("procedure_name"))
        tap(a, "Try another question")
        waitForPrompt(a, menu)
    }

    @Test
    fun refusedDevicePermissionsOfferTheAppSettings() {
        val a = tryState("A health device")
        // Bluetooth is off: the user turns it on, then refuses location and storage.
        val enable = nextStartedActivity()!!
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.action)
        shadowOf(a).receiveResult(enable, Activity.RESULT_OK, null)
        answerPermissions(a, false)
        assertTrue(textOf(shownDialog()!!).contains("Both Location and Storage permissions are required."))
        // The positive button opens the app's details screen in the system settings.
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        val settings = nextStartedActivity()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // Coming back from settings without granting ends the state with its failure prompt.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null)
        waitForPrompt(a, "The device could not be used.")
    }

    @Test
    fun widgetResultComesBackThroughTheBridge() {
        val a = tryState("A widget")
        // The widget control becomes visible once the state has set up its web view.
        val control = a.findViewById<View>(R.id.pluggable_widget_control)
        waitFor { control.isShown }
        val web = a.findViewById<WVJBWebView>(R.id.wvJBWebView)
        val page = shadowOf(web)
        // The bridge page is loaded from the server's widgets path.
        assertEquals(server.baseUrl() + "widgets/bridge.html", page.lastLoadedUrl)
        // The bridge page finishes loading and gets "init" with the state's widget.
        page.webViewClient.onPageFinished(web, page.lastLoadedUrl)
        // The init call carries the state's widget, so the evaluated script must contain its
        // label.
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("Pain score"))

        val result = "{\"label\":\"Pain score\",\"value\":\"7\"}"
        // Sends the result through the sendResults handler as a quoted JSON string, as the page
        // would.
        web.javascriptBridge.send("sendResults", JSONObject.quote(result), "")
        waitForPrompt(a, menu)
        assertFalse(control.isShown)
        // The result is stored as text: pain_score holds exactly the JSON string that was sent.
        assertEquals(result, sessionResult().getJSONObject("conversationOutput").getString("pain_score"))
    }
}
