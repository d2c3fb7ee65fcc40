package com.evvavel.sdk.utils

import android.content.res.Resources

/**
 * Screen sizes in pixels from the system display metrics, so they can be read before any activity
 * exists.
 */
object ScreenUtils {
    /**
     * Display height minus the status bar; for example 2280 px minus a 63 px status bar gives
     * 2217.
     */
    @get:JvmName("availableScreenHeightValue")
    val availableScreenHeight: Int
        get() {
            val resources = Resources.getSystem()
            val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight =
                if (statusBarHeightId > 0) resources.getDimensionPixelSize(statusBarHeightId) else 0
            return resources.displayMetrics.heightPixels - statusBarHeight
        }

    fun getAvailableScreenHeight(): Int = availableScreenHeight

    /**
     * A Float, because callers place views with it (View.x).
     */
    fun getScreenWidth(): Float = Resources.getSystem().displayMetrics.widthPixels.toFloat()
}
