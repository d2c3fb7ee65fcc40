package com.evvavel.extensions

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import com.evvavel.R

/**
 * Shakes the view sideways a few times, e.g. to point at a field whose input was rejected.
 */
fun View.startShakeAnimation(context: Context) {
    this.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
}
