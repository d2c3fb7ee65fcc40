package com.evvavel.sdk.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build

/**
 * Watches the media (STREAM_MUSIC) volume. The listener gets the new volume on every
 * VOLUME_CHANGED_ACTION broadcast until unregisterReceiver is called.
 */
class VolumeChangeHelper(private val context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var volumeChangeReceiver: BroadcastReceiver? = null

    val currentVolume: Int
        get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    /**
     * A second call replaces the first listener.
     */
    fun registerVolumeChangeListener(listener: (Int) -> Unit) {
        unregisterReceiver()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                listener(currentVolume)
            }
        }
        val filter = IntentFilter(VOLUME_CHANGED_ACTION)
        // From API 33 a runtime receiver states whether other apps may reach it; the system's
        // volume broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        volumeChangeReceiver = receiver
    }

    fun unregisterReceiver() {
        volumeChangeReceiver?.let { context.unregisterReceiver(it) }
        volumeChangeReceiver = null
    }

    companion object {
        const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"
    }
}
