/*
 * Sets up process-wide state when the app starts. Loading the class runs the companion init, which
 * loads the native library "nativestatemachine" once for the process. onCreate plants a Timber
 * tree, turns on WebView debugging for debuggable builds, and registers two notification channels
 * with their own sounds. It then hands the application context to LibUtils. Subclasses override
 * onCreate and call super first, so this setup is done before their own code runs.
 */
package com.evvavel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.util.Log
import android.webkit.WebView
import com.evvavel.sdk.utils.LibUtils
import timber.log.Timber

open class EvvavelAppBase : Application() {

    companion object {

        init {
            System.loadLibrary("nativestatemachine")
        }

        private fun enableStrictMode() {
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .penaltyLog()
                    .penaltyDeath()
                    .build()
            )
        }
    }

    override fun onCreate() {
        super.onCreate()

        Timber.plant(CrashReportingTree())

        // Infix `and` binds tighter than `!=`, so this tests whether the FLAG_DEBUGGABLE bit is
        // set in flags. A debuggable build gives a nonzero result and enables remote WebView
        // inspection.
        if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        createNotificationChannel(
            R.string.daily_checkin_channel_id,
            R.string.daily_checkin_channel_name,
            R.raw.brightpiano,
        )
        createNotificationChannel(
            R.string.video_visit_channel_id,
            R.string.video_visit_channel_name,
            R.raw.phoneringing,
        )

        LibUtils.applicationContext = applicationContext
    }

    private fun createNotificationChannel(channelIdRes: Int, channelNameRes: Int, soundResource: Int) {
        // Channels exist only from API 26 (O), so on older versions this method does nothing.
        // Calling it on every launch is allowed, because re-creating an existing id does not reset
        // the sound or importance the user has set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId: String = this.getString(channelIdRes)
            val channelName: String = this.getString(channelNameRes)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            val soundUri: Uri = Uri.parse("android.resource://$packageName/$soundResource")
            val attribs = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            notificationChannel.setSound(soundUri, attribs)
            notificationChannel.enableVibration(true)
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Drops VERBOSE and DEBUG and forwards every other priority to FakeCrashLibrary. A throwable
     * is passed on separately only at ERROR and WARN, so one attached at INFO or ASSERT is
     * recorded as a message only.
     */
    private class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG) return

            FakeCrashLibrary.log(priority, tag, message)
            t?.let {
                when (priority) {
                    Log.ERROR -> FakeCrashLibrary.logError(t)
                    Log.WARN -> FakeCrashLibrary.logWarning(t)
                }
            }
        }
    }
}
