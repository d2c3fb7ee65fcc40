/*
 * Defines ConversationAppTest, the base of the conversation tests, and ConversationTest, which
 * runs whole conversations through EvvavelActivity. open signs in, fetches the conversations and
 * settings from the API, stores them in ConversationsAndSettings and makes a new state machine;
 * run then launches the screen, refuses the microphone and plays the avatar page's onPageLoaded
 * and onAvatarLoaded events through its Android JavaScript interface. Tests step on with tap,
 * which looks for a labelled control only in the answer panels, and read results from
 * EvvavelStateMachine or, once the screen has finished, from ExtendedDataHolder.
 */
package com.evvavel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.asknhs.AskNHSAssessmentsActivity
import com.evvavel.sdk.api.EvvavelActivity
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.ui.EvvavelAvatarView
import com.evvavel.sdk.ui.HtmlTextView
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.ExtendedDataHolder
import com.evvavel.sdk.utils.LibUtils
import com.squareup.picasso.PicassoProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs conversations in EvvavelActivity, muted, with the test playing the avatar page. */
abstract class ConversationAppTest : AppTest() {

    /** Signs in, loads the conversations list as the assessments screen does and opens [procedureId]. */
    fun open(procedureId: String): EvvavelActivity {
        // signIn comes from AppTest; the token it stores is read again below for the bearer
        // header.
        signIn()
        // runBlocking waits for the suspending API call, so the lists are stored before the
        // activity starts.
        val reply = runBlocking { EvvavelApi.service.getConversationsAndSettings(LibUtils.readToken().accessTokenBearer) }
        // The reply's values are cast to String; any other type throws ClassCastException here.
        ConversationsAndSettings.conversationsJSON = reply["conversations"] as String
        ConversationsAndSettings.settingsJSON = reply["settings"] as String
        // A new state machine instance, so results read later through instance belong to this run.
        EvvavelStateMachine.createNewInstance()
        // DEFAULT_AUDIO_OFF makes the conversation run muted.
        return run(Intent(app, EvvavelActivity::class.java)
            .putExtra(EvvavelActivity.ASSESSMENT_PROCEDURE_ID, procedureId)
            .putExtra(EvvavelActivity.DEFAULT_AUDIO_EXTRA, EvvavelActivity.DEFAULT_AUDIO_OFF))
    }

    /** Launches the conversation screen; the user refuses the microphone, the page loads the avatar. */
    fun run(intent: Intent): EvvavelActivity {
        // Robolectric starts no manifest providers; a device starts Picasso's with the app.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Clears any result left by an earlier run, so result() reads only what this screen
        // leaves.
        ExtendedDataHolder.getInstance().removeExtra("result")
        val activity = launch(EvvavelActivity::class.java, intent).get()
        // The screen's first request is for the microphone; refusing it is part of the setup.
        answerPermissions(activity, false)
        // The Android interface is registered on the avatar view after launch, so the test waits
        // before sending page events.
        waitFor { bridge(activity) != null }
        // These two events are what the screen waits for before its conversation starts.
        page(activity, "onPageLoaded")
        page(activity, "onAvatarLoaded")
        return activity
    }

    /** The user answers the system's permission dialog that [activity] opened last. */
    fun answerPermissions(activity: Activity, granted: Boolean) {
        // Robolectric records a permission request as a started activity whose extras list the
        // requested names.
        val dialog = nextStartedActivity()!!
        val names = dialog.getStringArrayExtra(PERMISSION_NAMES)!!
        // Granting also changes the app's permission state, so later checks see it; refusing
        // leaves the state as it was.
        if (granted) shadowOf(app).grantPermissions(*names)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Returns one result per name, as the system dialog would: three names refused give three
        // PERMISSION_DENIED values.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { answer }))
        settle(300)
    }

    /**
     * Extra key under which both the request and its result list the permission names.
     */
    private val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    /**
     * The object the avatar view registered as "Android", or null until it has been added.
     */
    private fun bridge(activity: Activity): Any? =
        shadowOf(activity.findViewById<EvvavelAvatarView>(R.id.avatar_view)).getJavascriptInterface("Android")

    /** Plays the avatar page's part through its `Android` interface. */
    fun page(activity: Activity, event: String) {
        val bridge = bridge(activity)!!
        // Calls the event by reflection; getDeclaredMethod sees only methods declared on that
        // class, and isAccessible allows non-public ones.
        bridge.javaClass.getDeclaredMethod(event).apply { isAccessible = true }.invoke(bridge)
        settle(300)
    }

    /**
     * Reads the avatar's speech text; waitForPrompt compares only its ending.
     */
    fun prompt(activity: Activity): String = activity.findViewById<HtmlTextView>(R.id.avatar_speak_text).htmlText

    /**
     * Matches by suffix, so a prompt with more text before the expected line still passes.
     */
    fun waitForPrompt(activity: Activity, text: String) = waitFor { prompt(activity).endsWith(text) }

    /**
     * Depth-first search for a shown TextView whose text equals the given text exactly; Buttons
     * and CheckBoxes are TextViews, so answers are found too.
     */
    fun find(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text && view.isShown) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Searches the four answer panels in this order and returns the first match, so text
     * elsewhere, such as the prompt, is never tapped.
     */
    fun control(activity: Activity, text: String): View? =
        listOf(R.id.recycler_view, R.id.alternative_recycler_view, R.id.multiselect_continue_button_container, R.id.input_date_panel)
            .firstNotNullOfOrNull { find(activity.findViewById(it), text) }

    /** Taps the answer control labelled [text], scrolling the lists until it shows. */
    fun tap(activity: Activity, text: String) {
        // Each pass either finds the control or scrolls every shown list down 300 pixels and
        // reports not yet, bringing rows below the fold into view.
        waitFor {
            control(activity, text) != null || run {
                listOf(R.id.recycler_view, R.id.alternative_recycler_view).map { activity.findViewById<RecyclerView>(it) }
                    .filter { it.isShown }.forEach { it.scrollBy(0, 300) }
                false
            }
        }
        // Looked up again, since the view found inside waitFor is not kept.
        control(activity, text)!!.performClick()
        settle()
    }

    /** Opens demo_all_states and picks [item] in its menu. */
    fun tryState(item: String): EvvavelActivity = open("demo_all_states").also {
        // demo_all_states opens with Start, then a menu of items to try.
        tap(it, "Start")
        tap(it, item)
    }

    /**
     * The shown dialog must be an AppCompat AlertDialog, or the cast throws.
     */
    fun pressDialog(which: Int) {
        (shownDialog() as AlertDialog).getButton(which).performClick()
        settle()
    }

    /** The result the screen left for its caller, once it has finished. */
    fun result(activity: Activity): JSONObject {
        // The screen leaves its result as a JSON string under "result" in ExtendedDataHolder,
        // which run cleared beforehand.
        waitFor { activity.isFinishing }
        return JSONObject(ExtendedDataHolder.getInstance().getExtra("result") as String)
    }
}

class ConversationTest : ConversationAppTest() {

    @Test
    fun conversationFromTheAssessmentsScreenRunsToItsResult() {
        signIn()
        // Mute mode is saved up front, since this test starts the screen from the list's own
        // intent instead of through open.
        LibUtils.saveIsMuteMode(true)
        val list = launch(AskNHSAssessmentsActivity::class.java).get()
        waitFor { find(list.window.decorView, "Check your symptoms") != null }
        (find(list.window.decorView, "Check your symptoms")!!.parent as View).performClick()
        settle()
        // The intent the list started is passed to run, so the screen gets the list's own extras.
        val started = nextStartedActivity()!!
        val a = run(started)
        tap(a, "Start")
        tap(a, "Yes")
        waitForPrompt(a, "How high is your temperature?")
        tap(a, "Below 38°C")
        tap(a, "Yes")
        tap(a, "1 to 3 weeks")
        // Done accepts the date panel's date, which later appears in symptoms_start as yyyy-MM-dd.
        tap(a, "Done")
        tap(a, "Headache")
        tap(a, "Aching body")
        tap(a, "Continue")
        // With several choices the button shows the first and a count of the rest: two choices
        // give "Headache +1".
        assertEquals("Headache +1", a.findViewById<TextView>(R.id.previous_answer_button).text.toString())
        waitForPrompt(a, "Cough: Yes. Other symptoms: Headache, Aching body.")
        tap(a, "Continue")
        tap(a, "Skip")

        val json = result(a)
        val output = json.getJSONObject("conversationOutput")
        assertEquals("Below 38°C", output.getString("temperature"))
        assertEquals("1 to 3 weeks", output.getString("cough_length"))
        // Only the date's format is checked, since the day depends on when the test runs.
        assertTrue(output.getString("symptoms_start").matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        assertEquals("completed", json.getString("status"))
        // The outcome comes from the final report that the server stored.
        assertTrue(json.getJSONObject("outcomeResult").getBoolean("final"))
        val back = shadowOf(a).resultIntent
        // The screen asks the list to refresh through UPDATE_CONVERSATIONS_LIST_EXTRA.
        assertTrue(back.getBooleanExtra(EvvavelActivity.UPDATE_CONVERSATIONS_LIST_EXTRA, false))
        // Hands the screen's result code and intent to the list, as the system would.
        shadowOf(list).receiveResult(started, shadowOf(a).resultCode, back)
        settle()
        // After the refresh the list stays open and still shows the conversation.
        assertFalse(list.isFinishing)
        assertTrue(find(list.window.decorView, "Check your symptoms") != null)
    }

    @Test
    fun backReturnsToThePreviousQuestion() {
        val a = open("demo_symptoms")
        tap(a, "Start")
        tap(a, "No")
        waitForPrompt(a, "Do you have a cough?")
        // The back item of mute mode returns to the previous question.
        a.findViewById<View>(R.id.menu_item_back_mute_mode).performClick()
        waitForPrompt(a, "Do you have a fever, or do you feel hot to the touch?")
        // The previous-answer button now shows the answer before the one taken back.
        assertEquals("Start", a.findViewById<TextView>(R.id.previous_answer_button).text.toString())
        // The answer taken back no longer decides the course.
        tap(a, "Yes")
        waitForPrompt(a, "How high is your temperature?")
        // fever holds the new answer Yes, not the earlier No.
        assertEquals("Yes", EvvavelStateMachine.instance.composeAssessmentResultJson(false)
            .let { JSONObject(it).getJSONObject("conversationOutput").getString("fever") })
    }

    @Test
    fun exclusiveRowClearsTheOtherSelections() {
        val a = tryState("Choose several")
        // Labels of the checked CheckBox rows currently attached to the recycler view, in child
        // order.
        fun checked() = a.findViewById<RecyclerView>(R.id.recycler_view).let { rv ->
            (0 until rv.childCount).map { rv.getChildAt(it) }.filterIsInstance<CheckBox>().filter { it.isChecked }.map { it.text.toString() }
        }
        tap(a, "Asthma")
        tap(a, "Diabetes")
        assertEquals(listOf("Asthma", "Diabetes"), checked())
        // "None of these" is exclusive: choosing it unchecks the others.
        tap(a, "None of these")
        assertEquals(listOf("None of these"), checked())
        // Choosing an ordinary row afterwards unchecks the exclusive one.
        tap(a, "Heart disease")
        assertEquals(listOf("Heart disease"), checked())
        tap(a, "Continue")
        waitForPrompt(a, "Which kind of question would you like to try?")
        a.findViewById<View>(R.id.menu_item_exit_mute_mode).performClick()
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        // Only the last choice is stored once exit is confirmed.
        assertEquals("Heart disease", result(a).getJSONObject("conversationOutput").getString("conditions"))
    }

    @Test
    fun textInputRefusesEmptyAndInvalidEntries() {
        val a = tryState("Type an email address")
        val field = a.findViewById<EditText>(R.id.input_text_field)
        waitFor { field.isShown }
        // Sending an empty field shows a "Required fields" dialog and keeps the question.
        a.findViewById<View>(R.id.input_text_send_button).performClick()
        settle()
        assertTrue(textOf(shownDialog()!!).contains("Required fields"))
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prompt(a).endsWith("What is your email address?"))

        field.setText("not-an-email")
        a.findViewById<View>(R.id.input_text_send_button).performClick()
        // An invalid address gets a spoken correction, and the field is shown again.
        waitForPrompt(a, "Please enter a valid email address.")
        waitFor { field.isShown }

        field.setText("alex@example.com")
        a.findViewById<View>(R.id.input_text_send_button).performClick()
        waitForPrompt(a, "Which kind of question would you like to try?")
        // A valid entry is stored as typed under email.
        assertEquals("alex@example.com", JSONObject(EvvavelStateMachine.instance.composeAssessmentResultJson(false))
            .getJSONObject("conversationOutput").getString("email"))
    }

    @Test
    fun exitAsksToConfirmThenClosesWithTheResult() {
        val a = open("demo_symptoms")
        tap(a, "Start")
        a.findViewById<View>(R.id.menu_item_exit_mute_mode).performClick()
        settle()
        assertTrue(textOf(shownDialog()!!).contains("Are you sure you want to leave this conversation?"))
        pressDialog(DialogInterface.BUTTON_NEGATIVE)
        // The negative button cancels; no dialog remains.
        assertNull(shownDialog())
        // Cancelled: the conversation goes on.
        tap(a, "No")
        waitForPrompt(a, "Do you have a cough?")

        settle(600)
        a.findViewById<View>(R.id.menu_item_exit_mute_mode).performClick()
        settle()
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        val json = result(a)
        assertEquals("exited", json.getString("status"))
        // The answer given before exiting is kept, and the outcome is still final.
        assertEquals("No", json.getJSONObject("conversationOutput").getString("fever"))
        assertTrue(json.getJSONObject("outcomeResult").getBoolean("final"))
        // Exiting still finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }
}
