/*
 * A floating conversation menu with two alternative containers, one for mute mode and one for
 * voice mode, each with its own back and exit buttons. The host registers callbacks, then calls
 * show to fade in one container, placing the mute-mode one at a given point, and hide to fade out
 * whichever is visible. Every button click passes through one shared 500 ms throttle. Mute and
 * unmute callbacks run only after the fade-out ends. A long press on mute briefly reveals the
 * version text.
 */
package com.evvavel.sdk.ui

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ConversationMenuBinding
import com.evvavel.sdk.extensions.dpToPx
import com.evvavel.sdk.utils.Themes

class ConversationMenu @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyle, defStyleRes) {
    /**
     * Inflates the layout straight into this FrameLayout, so the menu's views become its children.
     */
    private val binding = ConversationMenuBinding.inflate(LayoutInflater.from(context), this)
    private val fadeDuration = 150L
    /**
     * Minimum gap in milliseconds between accepted clicks, compared against
     * SystemClock.elapsedRealtime in canClick.
     */
    private val clickDelay = 500
    /**
     * Time of the last accepted click. All buttons share it, so one accepted click blocks every
     * button for clickDelay.
     */
    private var lastClickTime = 0L
    /**
     * Main-thread handler used only for the version text timer; clearing it cancels any pending
     * hide.
     */
    private val versionTextViewHandler = Handler(Looper.getMainLooper())

    init {
        binding.menuItemExitMuteMode.setOnClickListener { menuItemExitClick() }
        binding.menuItemExitVoiceMode.setOnClickListener { menuItemExitClick() }
        binding.menuItemBackMuteMode.setOnClickListener { menuItemBackClick() }
        binding.menuItemBackVoiceMode.setOnClickListener { menuItemBackClick() }
        binding.menuItemUnmute.setOnClickListener { menuItemUnmuteClick() }
        // The version text is hidden and its timer cancelled before the throttle check, so even a
        // rejected mute click clears it.
        binding.menuItemMute.setOnClickListener {
            binding.versionTextView.visibility = GONE
            versionTextViewHandler.removeCallbacksAndMessages(null)

            menuItemMuteClick()
        }

        // A long press on the mute button shows the version text for five seconds
        binding.menuItemMute.setOnLongClickListener {
            binding.versionTextView.visibility = VISIBLE
            // Dropping the earlier pending hide restarts the five-second window on each long
            // press.
            versionTextViewHandler.removeCallbacksAndMessages(null)
            versionTextViewHandler.postDelayed({
                binding.versionTextView.visibility = GONE
            }, 5000)

            // Returning true consumes the long press, so the normal click listener does not also
            // fire.
            return@setOnLongClickListener true
        }

        // Starts with both containers invisible and fully transparent, so show always fades in
        // from zero.
        hideNoAnimation()
        applyThemeColors()
    }

    private fun applyThemeColors() {
        // Each button layout must hold an ImageView tagged button_icon; if none is found, the cast
        // throws during construction.
        Themes.stylizeImageViewTint(binding.menuItemMute.findViewWithTag("button_icon") as ImageView)
        Themes.stylizeImageViewTint(binding.menuItemUnmute.findViewWithTag("button_icon") as ImageView)
        Themes.stylizeImageViewTint(binding.menuItemBackMuteMode.findViewWithTag("button_icon") as ImageView)
        Themes.stylizeImageViewTint(binding.menuItemBackVoiceMode.findViewWithTag("button_icon") as ImageView)
        Themes.stylizeImageViewTint(binding.menuItemExitMuteMode.findViewWithTag("button_icon") as ImageView)
        Themes.stylizeImageViewTint(binding.menuItemExitVoiceMode.findViewWithTag("button_icon") as ImageView)
        Themes.stylizeTextColor(binding.versionTextView)
    }

    /**
     * Callbacks default to empty lambdas, so clicks before registration do nothing.
     */
    private var onMuteListener: () -> Unit = {}
    private var onUnmuteListener: () -> Unit = {}
    private var onBackListener: () -> Unit = {}
    private var onExitListener: () -> Unit = {}

    fun onMuteListener(onMuteListener: () -> Unit) {
        this.onMuteListener = onMuteListener
    }

    fun onUnmuteListener(onUnmuteListener: () -> Unit) {
        this.onUnmuteListener = onUnmuteListener
    }

    fun onBackListener(onBackListener: () -> Unit) {
        this.onBackListener = onBackListener
    }

    fun onExitListener(onExitListener: () -> Unit) {
        this.onExitListener = onExitListener
    }

    /**
     * Both back buttons change together, whichever container is showing.
     */
    fun setBackButtonVisibility(isVisible: Boolean) {
        binding.menuItemBackMuteMode.visibility = if (isVisible) VISIBLE else GONE
        binding.menuItemBackVoiceMode.visibility = if (isVisible) VISIBLE else GONE

    }

    fun setVersionText(text: String) {
        binding.versionTextView.text = text
    }

    /**
     * Rejects a click less than clickDelay after the last accepted one without moving
     * lastClickTime. For example, after a click accepted at 10000 ms, a click at 10300 is dropped
     * (300 < 500) and one at 10500 passes.
     */
    private fun canClick(): Boolean {
        return if (SystemClock.elapsedRealtime() - lastClickTime < clickDelay) {
            false
        } else {
            lastClickTime = SystemClock.elapsedRealtime()
            true
        }
    }

    private fun menuItemExitClick() {
        if (canClick()) {
            onExitListener.invoke()
        }
    }

    private fun menuItemBackClick() {
        if (canClick()) {
            onBackListener.invoke()
        }
    }

    /**
     * The mute callback is handed to hide, so it runs only once a visible container finishes
     * fading out.
     */
    private fun menuItemMuteClick() {
        if (canClick()) {
            hide(onMuteListener)
        }
    }

    private fun menuItemUnmuteClick() {
        if (canClick()) {
            hide(onUnmuteListener)
        }
    }

    private fun hideNoAnimation() {
        with(binding) {
            menuContainerMuteMode.visibility = INVISIBLE
            menuContainerMuteMode.alpha = 0f
            menuContainerVoiceMode.visibility = INVISIBLE
            menuContainerVoiceMode.alpha = 0f
        }
    }

    /**
     * Resetting both containers first means only the requested one ends up visible, even if the
     * other was showing.
     */
    fun show(isMuteMode: Boolean, muteModeMenuPosition: PointF? = null) {
        hideNoAnimation()
        with(binding) {
            if (isMuteMode) {
                // Widths read 0 until layout has run. With position x 300, an unmute item 100 px
                // wide and 10.dpToPx as 20 px, the nonzero branch puts the container's right edge
                // at 300 + 50 - 20 = 330. The other branch sets x to 300 - 50 + 20 = 270. The
                // integer halves drop any odd pixel.
                if (resources.getInteger(R.integer.locale_mirror_flip) != 0) {
                    menuContainerMuteMode.x =
                        (muteModeMenuPosition?.x
                            ?: 0f) - menuContainerMuteMode.width + menuItemUnmute.width / 2 - 10.dpToPx
                } else {
                    menuContainerMuteMode.x =
                        (muteModeMenuPosition?.x ?: 0f) - menuItemUnmute.width / 2 + 10.dpToPx
                }
                // A null position falls back to 0 on both axes; the container's top sits half a
                // mute-item height above the point.
                menuContainerMuteMode.y =
                    (muteModeMenuPosition?.y ?: 0f) - menuItemMute.height / 2

                menuContainerMuteMode.visibility = VISIBLE
                // withLayer renders the fade on a hardware layer for its duration.
                menuContainerMuteMode.animate()
                    .setDuration(fadeDuration)
                    .alpha(1f)
                    .withLayer()
                    .start()
            } else {
                menuContainerVoiceMode.visibility = VISIBLE
                menuContainerVoiceMode.animate()
                    .setDuration(fadeDuration)
                    .alpha(1f)
                    .withLayer()
                    .start()
            }
        }
    }

    /**
     * Only one container is faded, and mute mode is checked first. If neither is VISIBLE, nothing
     * animates and onComplete is never called.
     */
    fun hide(onComplete: (() -> Unit)? = null) {
        with(binding) {
            if (menuContainerMuteMode.visibility == VISIBLE) {
                menuContainerMuteMode.animate()
                    .setDuration(fadeDuration)
                    .alpha(0f)
                    .withLayer()
                    .withEndAction {
                        // Visibility changes only after the fade, so the view stays drawn while
                        // its alpha drops.
                        menuContainerMuteMode.visibility =
                            INVISIBLE
                        onComplete?.invoke()
                    }
                    .start()
            } else if (menuContainerVoiceMode.visibility == VISIBLE) {
                menuContainerVoiceMode.animate()
                    .setDuration(fadeDuration)
                    .alpha(0f)
                    .withLayer()
                    .withEndAction {
                        menuContainerVoiceMode.visibility =
                            INVISIBLE
                        onComplete?.invoke()
                    }
                    .start()
            }
        }
    }
}
