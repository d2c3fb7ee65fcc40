/*
 * Checks the video visit entry on the assessments screen: when the join button shows, what joining
 * starts, and what follows when camera and microphone are refused. home launches the assessments
 * screen and waits for its content before tests read the button. The server's answer for the
 * signed-in user decides both the button and the stored videoCallSession. Joining copies that
 * session into OpenTokConfig, and the call activity then connects with those values.
 */
package com.evvavel

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.evvavel.asknhs.AskNHSAssessmentsActivity
import com.evvavel.sdk.model.videocall.VideoCallSession
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.videovisit.EvvavelVideoCallActivity
import com.evvavel.videovisit.OpenTokConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VideoVisitTest : AppTest() {
    /**
     * The two permissions the join flow needs; each test grants or denies them together.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    private fun home(): AskNHSAssessmentsActivity {
        val activity = launch(AskNHSAssessmentsActivity::class.java).get()
        // Waits for a line of content, so that later reads see the screen after it has loaded.
        waitFor { textOf(activity).contains("A quick check-in") }
        return activity
    }

    private fun joinButton(activity: AskNHSAssessmentsActivity) = activity.findViewById<View>(R.id.btn_video_call)

    @Test
    fun joinButtonFollowsTheServersAnswer() {
        signIn("alex@example.com")
        assertEquals(View.VISIBLE, joinButton(home()).visibility)
        // A visit left from before goes once the server answers that this user has none.
        LibUtils.videoCallSession = VideoCallSession("old-session", "old-token")
        signIn("sam@example.com")
        val activity = home()
        // The button and the stored session change only once the server's reply arrives, hence the
        // polling.
        waitFor { joinButton(activity).visibility == View.GONE && LibUtils.videoCallSession == null }
    }

    @Test
    fun joinOpensTheCallConnectedToTheVisitsSession() {
        signIn()
        // Granted beforehand, so a click on join starts the call at once.
        shadowOf(app).grantPermissions(*permissions)
        val home = home()
        joinButton(home).performClick()
        val intent = nextStartedActivity()!!
        assertEquals(EvvavelVideoCallActivity::class.java.name, intent.component!!.className)
        // The session id and token the server returned for this user, copied by the join click.
        assertEquals("2_MX40NjUwMDAwMn5-c3RhbmQtaW4tdmlzaXQtYWxleA", OpenTokConfig.SESSION_ID)
        assertEquals("T1==cGFydG5lcl9pZD00NjUwMDAwMiZzaWc9c3RhbmQtaW4mc2Vzc2lvbl9pZD0yX01YNDA", OpenTokConfig.TOKEN)

        val call = launch(EvvavelVideoCallActivity::class.java, intent).get()
        // The call's session uses the same id, and its text shows the live camera and a remote
        // video labelled with that id.
        assertEquals(OpenTokConfig.SESSION_ID, call.session!!.sessionId)
        val text = textOf(call)
        assertTrue(text, text.contains("Camera (live)") && text.contains("Video: remote-" + OpenTokConfig.SESSION_ID))
        // Ending the call finishes the activity, and after settling the publisher container holds
        // no views.
        call.findViewById<View>(R.id.end_call_button).performClick()
        assertTrue(call.isFinishing)
        settle(300)
        assertEquals(0, call.findViewById<FrameLayout>(R.id.publisher_container).childCount)
    }

    @Test
    fun refusedPermissionsGiveTheOpenSettingsDialog() {
        signIn()
        shadowOf(app).denyPermissions(*permissions)
        val home = home()
        joinButton(home).performClick()
        settle(100) // the library asks through a fragment it adds to the activity
        // The recorded request is answered by hand with its own code and every result set to
        // denied, replaying a user's refusal.
        val request = shadowOf(home).lastRequestedPermission
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        settle(300)
        val dialog = shownDialog() as AlertDialog
        val text = textOf(dialog)
        assertTrue(text, text.contains("camera") && text.contains("Open settings"))
        // Consumes that intent so that the next one read is the one the dialog starts.
        nextStartedActivity() // the permission request
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        val settings = nextStartedActivity()!!
        // Open settings leads to this app's details page, addressed by a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }
}
