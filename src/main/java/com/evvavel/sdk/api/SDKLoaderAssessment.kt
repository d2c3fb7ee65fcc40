package com.evvavel.sdk.api

import android.content.Context
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Loads what a host app needs before a conversation can start: signs the user in, fetches the
 * translation, applies the theme and fills ConversationsAndSettings with the conversations list
 * and settings.
 * Exactly one of the listener's callbacks is called, on the main thread.
 */
class SDKLoaderAssessment(
    context: Context,
    private val listener: ILoadAssessment
) {
    interface ILoadAssessment {
        /**
         * [id]: 1 = sign-in refused, 2 = session expired while loading the list, 3 = the list
         * could not be loaded, 0 = any other error.
         */
        fun onError(id: Int, message: String)

        fun onGetAssessments()
    }

    fun getAssessments(userName: String, password: String, language: String, theme: String) {
        // Retrofit's suspend calls leave the main thread on their own, so the callbacks below run
        // on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val token = try {
                EvvavelApi.service.login(mapOf("email" to userName, "password" to password))
            } catch (e: HttpException) {
                listener.onError(if (e.code() == 401) 1 else 0, e.message())
                return@launch
            } catch (e: Exception) {
                listener.onError(0, e.message ?: "")
                return@launch
            }
            LibUtils.saveToken(token)
            LibUtils.saveUserName(userName)

            // A failed fetch keeps the stored translation (Localization handles its own errors).
            Localization.fetch(language)
            Themes.setCurrentTheme(theme)

            val reply = try {
                EvvavelApi.getServiceWithAuthenticator()
                    .getConversationsAndSettings(LibUtils.readToken().accessTokenBearer)
            } catch (e: HttpException) {
                listener.onError(if (e.code() == 401) 2 else 3, e.message())
                return@launch
            } catch (e: Exception) {
                listener.onError(3, e.message ?: "")
                return@launch
            }
            try {
                ConversationsAndSettings.conversationsJSON = reply["conversations"] as String
                ConversationsAndSettings.settingsJSON = reply["settings"] as String
            } catch (e: Exception) {
                listener.onError(3, e.message ?: "")
                return@launch
            }
            listener.onGetAssessments()
        }
    }
}
