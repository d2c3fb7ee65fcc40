package com.evvavel.sdk.utils

import android.content.Context
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.core.view.doOnLayout

/**
 * Zooms the avatar container between full size (voice mode) and a small avatar in the top
 * corner (mute mode): the top left corner, or the top right one in RTL layouts.
 */
class AvatarAnimation {

    /**
     * Called once the container has its new size, at once when nothing is animated.
     */
    interface IAnimation {
        fun onAnimationEnd()
    }

    companion object {
        /**
         * Mute mode scale; for example, a 900 px tall container shows 315 px tall.
         */
        private const val SMALL_AVATAR_SCALE = 0.35f
        private const val SMALL_AVATAR_MARGIN_DP = 8
        private const val ZOOM_DURATION = 400L
        private const val FADE_DURATION = 250L
    }

    /**
     * Fades a view out; fillAfter keeps it hidden until its animation is cleared.
     */
    val animFadeOut: Animation = AlphaAnimation(1f, 0f).apply {
        duration = FADE_DURATION
        fillAfter = true
    }

    /**
     * Brings the container back to full size and its place in the layout.
     */
    @Suppress("UNUSED_PARAMETER")
    fun avatarZoomIn(
        context: Context,
        avatarContainer: View,
        isRtl: Boolean,
        listener: IAnimation,
        withAnimation: Boolean
    ) {
        transform(avatarContainer, 1f, 0f, 0f, withAnimation, listener)
    }

    /**
     * Shrinks the container into the top corner and shows [avatarMask] again.
     */
    fun avatarZoomOut(
        context: Context,
        avatarContainer: View,
        avatarMask: View,
        isRtl: Boolean,
        listener: IAnimation,
        withAnimation: Boolean
    ) {
        val margin = SMALL_AVATAR_MARGIN_DP * context.resources.displayMetrics.density

        // Drops what animFadeOut left on the mask, so it can show again.
        avatarMask.clearAnimation()
        avatarMask.visibility = View.VISIBLE
        if (withAnimation) {
            avatarMask.alpha = 0f
            avatarMask.animate().alpha(1f).setDuration(ZOOM_DURATION).start()
        } else {
            avatarMask.alpha = 1f
        }

        // The shift needs the container's size, so it waits for the first layout if there was
        // none yet.
        avatarContainer.doOnLayout { container ->
            // Scaling is about the centre, so the box is shifted by the space it frees on each
            // side less the margin; for example, 1000 px wide at 0.35 with a 24 px margin moves
            // 301 px.
            val shiftX = container.width * (1f - SMALL_AVATAR_SCALE) / 2f - margin
            val shiftY = container.height * (1f - SMALL_AVATAR_SCALE) / 2f - margin
            transform(
                container,
                SMALL_AVATAR_SCALE,
                if (isRtl) shiftX else -shiftX,
                -shiftY,
                withAnimation,
                listener
            )
        }
    }

    private fun transform(
        view: View,
        scale: Float,
        translationX: Float,
        translationY: Float,
        withAnimation: Boolean,
        listener: IAnimation
    ) {
        if (withAnimation) {
            view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .translationX(translationX)
                .translationY(translationY)
                .setDuration(ZOOM_DURATION)
                .withEndAction { listener.onAnimationEnd() }
                .start()
        } else {
            // A zoom still running would otherwise overwrite the values set here.
            view.animate().cancel()
            view.scaleX = scale
            view.scaleY = scale
            view.translationX = translationX
            view.translationY = translationY
            listener.onAnimationEnd()
        }
    }
}
