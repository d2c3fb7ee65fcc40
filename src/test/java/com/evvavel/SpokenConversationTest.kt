package com.evvavel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.sdk.api.EvvavelActivity
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.LibUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

/**
 * A conversation in EvvavelActivity with audio on: a microphone that says [say]'s words once,
 * paced like a real one, and the avatar page's answers given as the page would give them.
 */
abstract class SpokenConversationTest : AppTest() {
    private val words = AtomicReference<ByteArray?>()
    /** Exceptions that ended a thread: each of them would end the app on a device. */
    private val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
    private var controller: ActivityController<EvvavelActivity>? = null
    val activity: EvvavelActivity get() = controller!!.get()

    @Before
    fun microphone() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                words.getAndSet(null)?.let { it.copyInto(audioData, offsetInBytes, 0, minOf(it.size, sizeInBytes)) }
                return sizeInBytes
            }
        })
    }

    @After
    fun closeConversation() {
        controller?.pause()?.stop()?.destroy()
        Thread.setDefaultUncaughtExceptionHandler(null)
        crashes.firstOrNull()?.let { throw it }
    }

    /** How many recordings are running. */
    fun microphones() = Thread.getAllStackTraces().keys.count { it.name == "AudioEmitter" && it.isAlive }

    /** The listening microphone hears [text] next (its UTF-8 bytes), then silence. */
    fun say(text: String) {
        waitFor { microphones() == 1 }
        words.set(text.toByteArray())
    }

    /** Starts conversation [index] of the signed-in user's list, as the assessments screen does. */
    fun startConversation(index: Int) {
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn()
        val reply = runBlocking { EvvavelApi.service.getConversationsAndSettings(LibUtils.readToken().accessTokenBearer) }
        ConversationsAndSettings.conversationsJSON = reply["conversations"] as String
        ConversationsAndSettings.settingsJSON = reply["settings"] as String
        EvvavelStateMachine.createNewInstance()
        val intent = Intent(app, EvvavelActivity::class.java)
            .putExtra(EvvavelActivity.ASSESSMENT_INDEX, index)
            .putExtra(EvvavelActivity.HOST_APP_EXTRA, EvvavelActivity.HOST_APP_ASKFIRST)
            .putExtra(EvvavelActivity.DEFAULT_AUDIO_EXTRA, EvvavelActivity.DEFAULT_AUDIO_ON)
        controller = launch(EvvavelActivity::class.java, intent)
        page("onPageLoaded")
        page("onAvatarLoaded")
    }

    /** The avatar page calls [name] on the view's "Android" interface. */
    fun page(name: String) {
        val page = shadowOf(activity.binding.avatarView).getJavascriptInterface("Android")
        page.javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(page)
        settle(100)
    }

    /** The page plays the audio to its end. */
    fun speak() {
        page("onSpeechStarted")
        page("onSpeechFinished")
    }

    /** The last call into the avatar page. */
    fun said(): String = shadowOf(activity.binding.avatarView).lastLoadedUrl

    fun state(): String = EvvavelStateMachine.instance.currentState.stateID

    private fun find(view: View, label: String): View? {
        if (view.isShown && view is TextView && view.text.toString() == label) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), label)?.let { return it }
        return null
    }

    private fun lists(view: View): List<RecyclerView> = when {
        !view.isShown -> emptyList()
        view is RecyclerView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the choice [label] once it is shown, scrolling the lists to it. */
    fun tap(label: String) {
        val root = activity.window.decorView
        var view: View? = null
        waitFor {
            view = find(root, label)
            if (view == null) lists(root).firstOrNull { it.canScrollVertically(1) }?.let { it.scrollBy(0, it.height / 2) }
            view != null
        }
        while (!view!!.isClickable) view = view!!.parent as View
        view!!.performClick()
        settle()
    }
}
