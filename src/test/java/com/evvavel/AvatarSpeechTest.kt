package com.evvavel

import android.view.View
import com.evvavel.sdk.utils.LibUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class AvatarSpeechTest : SpokenConversationTest() {
    /** The cached audio file that the last say_by_url call hands to the page. */
    private fun spokenFile(): File {
        waitFor { said().contains("say_by_url") }
        return File(Regex("say_by_url\\(\"(.*?)\"\\)").find(said())!!.groupValues[1].replace("\\/", "/"))
    }

    private fun menu(item: Int) {
        activity.findViewById<View>(item).performClick()
        settle()
    }

    @Test
    fun spokenStateMovesOnWhenSpeechEndsAndMuteGoesOnInText() {
        startConversation(1)
        val welcome = spokenFile()
        assertTrue(welcome.length() > 0)
        speak()
        tap("Start")
        waitFor { spokenFile() != welcome }
        val menuText = spokenFile()
        tap("Make the avatar smaller")
        waitFor { spokenFile() != menuText }
        assertEquals(File(app.cacheDir, "tts"), spokenFile().parentFile)
        // The avatar-size state waits for the page to report the speech finished.
        settle(2000)
        assertEquals("try_avatar_small", state())
        speak()
        assertEquals("try_avatar_big", state())

        menu(com.evvavel.R.id.menu_item_mute)
        assertTrue(said(), said().contains("stopPlay()"))
        // Muted, the states go on without speech, back to the menu.
        waitFor { state() == "menu" }
        assertTrue(activity.isMuteMode && LibUtils.readIsMuteMode())

        menu(com.evvavel.R.id.menu_item_unmute)
        assertEquals(menuText, spokenFile())
        assertFalse(activity.isMuteMode || LibUtils.readIsMuteMode())
    }

    @Test
    fun sameTextIsSpokenFromTheCache() {
        startConversation(1)
        val welcome = spokenFile()
        speak()
        tap("Start")
        server.stop()
        // Back to the welcome state: its text is said again without the server.
        menu(com.evvavel.R.id.menu_item_back_voice_mode)
        waitFor { state() == "welcome" }
        assertEquals(welcome, spokenFile())
    }
}
