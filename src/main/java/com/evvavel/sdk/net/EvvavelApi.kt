package com.evvavel.sdk.net

import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.utils.LibUtils
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The backend's address and the Retrofit services for it. The address is the system property
 * evvavel.baseUrl when set, read on every use, so the services are rebuilt when it changes.
 */
object EvvavelApi {

    private const val BASE_URL_PROPERTY = "evvavel.baseUrl"
    private const val DEFAULT_BASE_URL = "https://api.asknhs.example/"

    /** Always ends with "/", as Retrofit requires of a base address. */
    val baseUrl: String
        get() {
            val url = System.getProperty(BASE_URL_PROPERTY).orEmpty().ifEmpty { DEFAULT_BASE_URL }
            return if (url.endsWith("/")) url else "$url/"
        }

    /** Both services of one address; the second renews the token on a 401. */
    private class Services(val url: String, val plain: EvvavelService, val withAuthenticator: EvvavelService)

    private var services: Services? = null

    val service: EvvavelService
        get() = currentServices().plain

    fun getServiceWithAuthenticator(): EvvavelService = currentServices().withAuthenticator

    @Synchronized
    private fun currentServices(): Services {
        val url = baseUrl
        val current = services
        if (current != null && current.url == url) return current
        val built = Services(
            url,
            build(url, OkHttpClient()),
            build(url, OkHttpClient.Builder().authenticator(TokenAuthenticator).build())
        )
        services = built
        return built
    }

    /** Scalars come first, so String replies stay raw text and the rest goes to Gson. */
    private fun build(url: String, client: OkHttpClient): EvvavelService =
        Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(EvvavelService::class.java)

    /**
     * On a 401 renews the stored token with its refresh token, saves it and repeats the request
     * with the new Authorization header. Gives up (null) when the renewal fails or when the refused
     * request was already the repeat with the renewed token.
     */
    private object TokenAuthenticator : Authenticator {
        @Synchronized
        override fun authenticate(route: Route?, response: Response): Request? {
            if (response.priorResponse != null) return null
            val renewed: AccessToken = try {
                val reply = service.refreshToken(
                    mapOf("refresh_token" to LibUtils.readToken().refreshToken)
                ).execute()
                reply.body() ?: return null
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            LibUtils.saveToken(renewed)
            return response.request.newBuilder()
                .header("Authorization", renewed.accessTokenBearer)
                .build()
        }
    }
}
