package com.evvavel.videovisit

/**
 * The video visit to join. The assessments screen clears both on create and sets them from
 * LibUtils.videoCallSession just before it opens EvvavelVideoCallActivity.
 */
object OpenTokConfig {
    var TOKEN = ""
    var SESSION_ID = ""
}
