/*
 * stopAllAnimations cancels the running scale step; a cancelled step skips its end action, which
 * ends the loop. startHeartBeatAnimation chains four 220 ms scale steps through end actions, 1.25,
 * 1, 1.25, 1, and the last one restarts the cycle.
 */
package com.evvavel.sdk.extensions

import android.view.View

internal fun View.stopAllAnimations() {
  this.animate().cancel()
}

internal fun View.startHeartBeatAnimation() {

  // animate() returns the view's one animator, so the zero start delay set for the second step
  // also holds for the third and fourth. Only the first step of each cycle waits 300 ms.
  this.animate()
    // Start scaling up: 1.25 times
    .setStartDelay(300L)
    .setDuration(220)
    .scaleX(1.25f)
    .scaleY(1.25f)
    .withLayer()
    .withEndAction {

      //Start scaling down: to 1.0
      this.animate()
        .setStartDelay(0L)
        .setDuration(220)
        .scaleX(1f)
        .scaleY(1f)
        .withLayer()
        .withEndAction {

          //Start scaling up again: 1.25 times
          this.animate()
            .setDuration(220)
            .scaleX(1.25f)
            .scaleY(1.25f)
            .withLayer()
            .withEndAction {

              //Scaling down again: put to 1.0
              this.animate()
                .setDuration(220)
                .scaleX(1f)
                .scaleY(1f)
                .withLayer()
                .withEndAction { this.startHeartBeatAnimation() }
                .start()
            }
            .start()
        }
        .start()
    }
    .start()
}
