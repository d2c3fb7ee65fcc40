/*
 * Tests the assessments screen against a StandInServer. Opening a menu row starts EvvavelActivity
 * with that conversation's index and the user's avatar id. A session-expired result, or a stored
 * token the server rejects, signs the user out to the welcome screen. A result asking for a
 * refresh refetches the menu and can switch the avatar. Each test signs in first, then opens the
 * screen through home().
 */
package com.evvavel

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.asknhs.AskNHSAssessmentsActivity
import com.evvavel.asknhs.AskNHSWelcomeActivity
import com.evvavel.sdk.api.EvvavelActivity
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.utils.LibUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.io.File
import java.nio.file.Files

class AssessmentsTest : AppTest() {
    private fun home(): AskNHSAssessmentsActivity {
        // Waiting for a conversation title means the server reply has arrived and the menu rows
        // are bound before a test taps or reads them.
        val activity = launch(AskNHSAssessmentsActivity::class.java).get()
        waitFor { textOf(activity).contains("A quick check-in") }
        return activity
    }

    private fun menu(activity: Activity) = activity.findViewById<RecyclerView>(R.id.assessment_menu_recycler_view)

    private fun avatar(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.avatar_view))

    /** The avatar page reports that it has loaded, as it does on a device. */
    private fun pageLoaded(activity: Activity) {
        val page = avatar(activity).getJavascriptInterface("Android")
        // This calls the handler on the object registered under the name "Android" through
        // reflection; setting isAccessible lets the call succeed even where the class or method is
        // not public.
        page.javaClass.getMethod("onPageLoaded").apply { isAccessible = true }.invoke(page)
        settle(100)
    }

    private val welcome = AskNHSWelcomeActivity::class.java.name

    @Test
    fun menuListsTheServersConversationsAndOpensTheTappedOne() {
        signIn()
        val activity = home()
        val text = textOf(menu(activity))
        assertEquals("Check your symptoms\nTry every kind of question\nA quick check-in\n", text)
        // The avatar page, once loaded, is given the user's avatar (Molly, id 1).
        pageLoaded(activity)
        assertTrue(avatar(activity).lastLoadedUrl, avatar(activity).lastLoadedUrl.contains("Molly"))
        // Row 0 is the transparent header: the third row is the conversation of index 1.
        menu(activity).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val started = nextStartedActivity()!!
        assertEquals(EvvavelActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("com.evvavel.sdk.ASSESSMENT_INDEX", -1))
        assertEquals(1, started.getIntExtra("AVATAR_ID_EXTRA", 0))
    }

    @Test
    fun expiredSessionSignsOutToTheWelcomeScreen() {
        // Back from a conversation whose session expired.
        signIn()
        val activity = home()
        // Row 1 is the first conversation, index 0; only the result matters here, so which
        // conversation it is does not.
        menu(activity).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(activity).receiveResult(nextStartedActivity()!!, Activity.RESULT_OK,
            Intent().putExtra("SESSION_EXPIRED_EXTRA", true))
        // The EvvavelActivity intent was already taken at 631, so the next started activity is the
        // welcome screen.
        assertEquals(welcome, nextStartedActivity()!!.component!!.className)
        assertTrue(activity.isFinishing && LibUtils.readToken().isEmpty() && LibUtils.readUserName().isEmpty())

        // A stored token that the server does not know, whose renewal is refused too.
        LibUtils.saveToken(AccessToken("expired", "Bearer", "expired-refresh"))
        LibUtils.saveUserName("alex@example.com")
        // Not home(): the sign-out happens before any menu title appears, so the test waits for
        // the welcome start instead.
        launch(AskNHSAssessmentsActivity::class.java)
        waitFor { nextStartedActivity()?.component?.className == welcome }
        assertTrue(LibUtils.readToken().isEmpty() && LibUtils.readUserName().isEmpty())
    }

    @Test
    fun resultOfAConversationRefreshesTheMenuAndLoadsANewAvatar() {
        // A copy of the server's data whose conversations list the test changes.
        val data = Files.createTempDirectory("data").toFile()
        File("stubs/server/data").copyRecursively(data)
        // The data property is set only while the new server starts and is cleared right after, so
        // later tests get the default data; port 0 gives a new port, so the base URL is set again.
        server.stop()
        System.setProperty("evvavel.server.data", data.path)
        server = StandInServer.start(0)
        System.clearProperty("evvavel.server.data")
        System.setProperty("evvavel.baseUrl", server.baseUrl())
        signIn()
        val activity = home()
        menu(activity).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val started = nextStartedActivity()!!

        val list = File(data, "conversations.json")
        // Changing the file on disk means the next conversations fetch returns the new title,
        // which the wait below depends on.
        list.writeText(list.readText().replace("A quick check-in", "Your weekly check-in"))
        // Avatar id 2 differs from the user's current 1, so the screen loads a new avatar rather
        // than keeping Molly.
        val result = Intent().putExtra("UPDATE_CONVERSATIONS_LIST_EXTRA", true).putExtra("AVATAR_ID_EXTRA", 2)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)
        waitFor { textOf(menu(activity)).contains("Your weekly check-in") }
        val avatarCall = avatar(activity).lastLoadedUrl
        assertTrue(avatarCall, avatarCall.contains("loadAvatarByUrl") && avatarCall.contains("Olivia"))

        // A later start whose avatar list fails to load keeps the list it had: the user's is Molly.
        File(data, "avatars.json").delete()
        // With no avatars file the fetch fails, so the avatar list stays as it was and id 1 still
        // resolves to Molly.
        val again = launch(AskNHSAssessmentsActivity::class.java).get()
        waitFor { textOf(again).contains("Your weekly check-in") }
        pageLoaded(again)
        assertTrue(avatar(again).lastLoadedUrl, avatar(again).lastLoadedUrl.contains("Molly"))
        data.deleteRecursively()
    }
}
