/*
 * Token reply mapped from snake_case JSON keys. accessTokenBearer joins the type and the token for
 * an Authorization header.
 */
package com.evvavel.sdk.model.signin

import com.google.gson.annotations.SerializedName

/** AccessToken() is the empty token of a signed-out user. */
data class AccessToken(
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("token_type") val tokenType: String = "Bearer",
    @SerializedName("refresh_token") val refreshToken: String = "",
    @SerializedName("expires_in") val expiresIn: Long = 0
) {
    val accessTokenBearer: String
        get() = "$tokenType $accessToken"

    /**
     * Only accessToken is checked, so a non-empty refreshToken alone still counts as empty.
     */
    fun isEmpty(): Boolean = accessToken.isEmpty()
}
