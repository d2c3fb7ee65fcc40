package com.evvavel.sdk.net

import com.evvavel.sdk.model.avatars.AvatarsConfig
import com.evvavel.sdk.model.servicefinder.HealthService
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.model.videocall.VideoCallSession
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's calls. Calls that answer a raw JSON or text body return String (scalars
 * converter); the others are mapped by Gson. An error status throws retrofit2.HttpException.
 */
interface EvvavelService {
    /** {"should_upgrade": Boolean, "min_version_code": Int} */
    @GET("app/version")
    suspend fun checkVersion(
        @Query("platform") platform: String,
        @Query("version_code") versionCode: Int
    ): Map<String, Any>

    /** The server's environment name, as plain text. */
    @GET("environment")
    suspend fun getEnvironment(): String

    /** lastname, dob (yyyy-MM-dd), gender, postcode, environment → {"is_spine_user": Boolean} */
    @POST("spine/check")
    suspend fun checkSpineUser(@Body body: Map<String, String>): Map<String, Any>

    /**
     * lastname, dob, gender, email, password, postcode, environment →
     * {"success": true} or {"success": false, "message": "…"}
     */
    @POST("register")
    suspend fun register(@Body body: Map<String, String>): String

    /** email, password → token; a refusal is a 401 whose body is {"message": "…"} */
    @POST("auth/login")
    suspend fun login(@Body body: Map<String, String>): AccessToken

    /** jwt, username, provider, audience → token */
    @POST("auth/jwt")
    suspend fun loginWithJwt(@Body body: Map<String, String>): AccessToken

    /** refresh_token → token; called by the authenticator on its own thread */
    @POST("auth/refresh")
    fun refreshToken(@Body body: Map<String, String>): Call<AccessToken>

    /** user_id_sha256 → {"success": …, "status": {"result": …, "message": {"open_id_provider": …}}} */
    @POST("password/reset")
    suspend fun resetPassword(@Body body: Map<String, String>): String

    /** {"conversations": "<conversations JSON>", "settings": "<settings JSON>", "avatar_id": Int} */
    @GET("conversations")
    suspend fun getConversationsAndSettings(@Header("Authorization") token: String): Map<String, Any>

    @GET("translation/{lang}")
    suspend fun getTranslation(@Path("lang") languageCode: String): String

    @GET("avatars")
    suspend fun getAvatarsConfig(): AvatarsConfig

    @GET("styles.css")
    suspend fun getConversationStyles(): String

    /** 200 with the session, or 204 when the user has no visit */
    @GET("videocall/session")
    suspend fun getVideoCallSession(@Header("Authorization") token: String): Response<VideoCallSession>

    @GET("dos")
    suspend fun getDOSList(
        @Query("location") location: String,
        @Query("type") type: String,
        @Header("Authorization") token: String
    ): ArrayList<HealthService>

    /** The conversation's JSON in the engine's format. */
    @GET("conversation/{procedureId}")
    suspend fun getConversation(
        @Path("procedureId") procedureId: String,
        @Header("Authorization") token: String
    ): String

    /** {"session_id": …, "params": [..]} → the state JSON the engine takes back */
    @POST("dynamic-state")
    suspend fun getDynamicState(
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Header("Authorization") token: String
    ): String

    /** {"session_id": …, "result": "<result JSON>", "called_by_assessment": Boolean} → flat map */
    @POST("report/interim")
    suspend fun sendInterimReport(
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Header("Authorization") token: String
    ): Map<String, String>

    /** {"session_id": …, "result": "<result JSON>"} → {"update_conversations_list": Boolean} */
    @POST("report/final")
    suspend fun sendFinalReport(
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Header("Authorization") token: String
    ): Map<String, Any>

    /** The outcome computed from the session's stored report, a JSON object as text. */
    @GET("outcome")
    suspend fun getOutcomeResult(
        @Query("session") sessionId: String,
        @Header("Authorization") token: String
    ): String

    /** Stores a recording; the body is the raw bytes. */
    @POST("audio/{fileName}")
    suspend fun storeAudio(
        @Path("fileName") fileName: String,
        @Body body: okhttp3.RequestBody,
        @Header("Authorization") token: String
    ): Map<String, Any>
}
