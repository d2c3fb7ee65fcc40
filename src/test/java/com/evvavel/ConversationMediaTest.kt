/*
 * Exercises the media and device states of the demo_all_states conversation through the
 * ConversationAppTest helpers. Each test opens a state with tryState, drives it with tap,
 * pressDialog and permission answers, then checks the started intent, the shown dialog or the
 * session result that EvvavelStateMachine composes. Results of started activities are fed back by
 * hand with Robolectric's receiveResult. Every test waits at some point for the menu prompt, which
 * shows the state has handed control back.
 */
package com.evvavel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evvavel.sdk.ui.PdfViewActivity
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.LibUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConversationMediaTest : ConversationAppTest() {
    /**
     * The prompt of the demo menu; waitForPrompt matches it as a suffix, so any prompt ending with
     * this text counts as being back at the menu.
     */
    private val menu = "Which kind of question would you like to try?"

    /**
     * Collects every ImageView in a view tree, depth first; used to find the zoomed image inside
     * the dialog's decor view.
     */
    private fun imageViews(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { imageViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun imageStateShowsTheServersImageAndZoomsOnTap() {
        val a = tryState("See a picture")
        waitForPrompt(a, "Does your skin look like this?")
        // Waits for the activity's stateImageLoaded flag, so the drawable compared below has been
        // set.
        waitFor { a.stateImageLoaded }
        val image = a.findViewById<View>(R.id.rounded_corners_image)
        assertTrue(image.isShown)
        image.performClick()
        settle()
        // single() throws if the dialog holds zero or several ImageViews, so the zoom dialog must
        // show exactly one image.
        val zoomed = imageViews(shownDialog()!!.window!!.decorView).single()
        // assertSame checks that the zoom shows the very same Drawable instance, not a reloaded
        // copy.
        assertSame(image.findViewById<ImageView>(R.id.image_view).drawable, zoomed.drawable)
        shownDialog()!!.dismiss()
        tap(a, "Yes")
        waitForPrompt(a, menu)
        // Answering the state hides its image again once the menu is back.
        assertFalse(image.isShown)
    }

    @Test
    fun pdfLinkIsDownloadedIntoTheViewer() {
        val a = tryState("A link button")
        tap(a, "Read the advice")
        // Tapping the link button starts the PDF viewer rather than opening the link elsewhere.
        val pdf = nextStartedActivity()!!
        assertEquals(PdfViewActivity::class.java.name, pdf.component!!.className)
        assertEquals(server.baseUrl() + "files/advice.pdf", pdf.getStringExtra(PdfViewActivity.URL_EXTRA))
        val viewer = launch(PdfViewActivity::class.java, pdf).get()
        // Off a device, Retrofit answers on its own thread: wait until the load report has hidden the spinner.
        waitFor { find(viewer.window.decorView, "PDF: 1 pages") != null && !viewer.findViewById<View>(R.id.progress_bar).isShown }
        // Done must finish the viewer; its result is then handed to the conversation with
        // receiveResult below.
        viewer.findViewById<View>(R.id.done_button).performClick()
        assertTrue(viewer.isFinishing)

        shadowOf(a).receiveResult(pdf, Activity.RESULT_OK, null)
        waitForPrompt(a, menu)
        // The previous-answer button shows the label of the link that was followed.
        assertEquals("Read the advice", a.findViewById<TextView>(R.id.previous_answer_button).text.toString())

        // A file that the server does not have closes the viewer.
        val missing = launch(PdfViewActivity::class.java, Intent(pdf).putExtra(PdfViewActivity.URL_EXTRA,
            server.baseUrl() + "files/missing.pdf")).get()
        // For the missing file the viewer only has to finish; no dialog is checked.
        waitFor { missing.isFinishing }
    }

    @Test
    fun phoneCallAsksBeforeDiallingOrShowsTheNumber() {
        // With the telephony feature off, the state shows the number instead of offering to dial.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        val a = tryState("Make a phone call")
        tap(a, "Call 111")
        assertTrue(textOf(shownDialog()!!).contains("This device cannot make calls. Please call 111"))
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        waitForPrompt(a, menu)

        // Turning telephony on makes the same tap ask for confirmation before dialling.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        tap(a, "Make a phone call")
        tap(a, "Call 111")
        assertTrue(textOf(shownDialog()!!).contains("Make call 111 ?"))
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        // ACTION_DIAL with a tel: URI opens the dialler with the number filled in, without placing
        // the call.
        val dial = nextStartedActivity()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:111", dial.dataString)
    }

    @Test
    fun rateDialogShowsOnlyWhenReviewsAreOn() {
        val a = tryState("Rate the app")
        // The rate dialog appears after the state starts, so the test waits for it.
        waitFor { shownDialog() != null }
        val text = textOf(shownDialog()!!)
        // The message argument puts the dialog's whole text in the failure report.
        assertTrue(text, text.contains("Rate AskNHS") && text.contains("Would you tell others what you think of the app?"))
        // Declining the dialog still leaves the state waiting for Continue.
        pressDialog(DialogInterface.BUTTON_NEGATIVE)
        tap(a, "Continue")
        waitForPrompt(a, menu)

        // Turns reviews off under SHOW_APP_REVIEW in the app's SharedPreferences; commit writes
        // synchronously, so the next tap already sees it.
        LibUtils.applicationContext.getSharedPreferences(LibUtils.applicationContext.packageName, 0)
            .edit().putBoolean(LibUtils.SHOW_APP_REVIEW, false).commit()
        tap(a, "Rate the app")
        waitForPrompt(a, "I hope you are finding this useful.")
        settle()
        // settle() gives any late dialog time to appear before asserting that none did.
        assertNull(shownDialog())
        val data = JSONObject(EvvavelStateMachine.instance.composeAssessmentResultJson(false)).getJSONObject("data")
        // With reviews off, the state records APPREVIEW_LATER under its own key in the session
        // data without asking.
        assertEquals("APPREVIEW_LATER", data.getJSONObject("try_rate").getString("rate_dialog_result"))
        tap(a, "Continue")
        waitForPrompt(a, menu)
    }

    @Test
    fun captureSendsTheCameraAppsResult() {
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the capture intent resolves to an
        // app.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val a = tryState("Take a photo")
        tap(a, "Take a photo")
        // The permission request is granted; the capture intent is started after it.
        answerPermissions(a, true)
        val failed = nextStartedActivity()!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, failed.action)
        // The photo's target is passed as EXTRA_OUTPUT, a content Uri with this file-provider
        // authority.
        assertEquals("air.com.evvavel.asknhs.fileprovider",
            failed.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        // A cancelled camera result leads to the failure prompt.
        shadowOf(a).receiveResult(failed, Activity.RESULT_CANCELED, null)
        waitForPrompt(a, "The photo could not be taken.")

        tap(a, "Continue")
        tap(a, "Take a photo")
        // The first tap picks the menu item, the second the state's button; no permission request
        // is answered this time, as it was granted above.
        tap(a, "Take a photo")
        // RESULT_OK with a null data intent is enough for the state to record photo as success.
        shadowOf(a).receiveResult(nextStartedActivity()!!, Activity.RESULT_OK, null)
        waitForPrompt(a, menu)
        assertEquals("success", JSONObject(EvvavelStateMachine.instance.composeAssessmentResultJson(false))
            .getJSONObject("conversationOutput").getString("photo"))
    }
}
