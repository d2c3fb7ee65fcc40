/*
 * Video call session id and token, both defaulting to empty strings.
 */
package com.evvavel.sdk.model.videocall

import com.google.gson.annotations.SerializedName

data class VideoCallSession(
    @SerializedName("session_id") val sessionId: String = "",
    @SerializedName("token") val token: String = ""
)
