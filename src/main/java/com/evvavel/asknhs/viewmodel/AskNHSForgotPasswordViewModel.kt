/*
 * Sends a password reset request for an email and reports the outcome through one-shot LiveData
 * events. resetPassword shows the progress bar and runs the network call and JSON parsing on the
 * IO dispatcher. From there it posts success, failure, a network error or an OpenID provider
 * message, then hides the progress bar.
 */
package com.evvavel.asknhs.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.extensions.sha256
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

class AskNHSForgotPasswordViewModel : EvvavelBaseViewModel() {

    private val _onResetPasswordSuccess = SingleLiveEvent<Unit>()
    val onResetPasswordSuccess: LiveData<Unit> get() = _onResetPasswordSuccess

    private val _onResetPasswordFail = SingleLiveEvent<Unit>()
    val onResetPasswordFail: LiveData<Unit> get() = _onResetPasswordFail

    private val _showOpenIdErrorMessage = SingleLiveEvent<String>()
    val showOpenIdErrorMessage: LiveData<String> get() = _showOpenIdErrorMessage

    fun resetPassword(email: String) {
        viewModelScope.launch {
            _progressBarVisible.value = true
            withContext(Dispatchers.IO) {
                val result = try {
                    // Sends only the lowercased email, passed through the sha256 extension, under
                    // user_id_sha256. Locale.ROOT keeps the lowercasing independent of the device
                    // language.
                    EvvavelApi.service.resetPassword(
                        mapOf(
                            "user_id_sha256" to email.toLowerCase(Locale.ROOT)
                                .sha256()
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    _onNetworkError.postCall()
                    // Leaves only the IO block, so the progress bar is still hidden afterwards.
                    return@withContext
                }
                try {
                    val jsonResult = JSONObject(result)
                    if (jsonResult.optBoolean("success", false)) {
                        _onResetPasswordSuccess.postCall()
                    } else {
                        try {
                            val status = jsonResult.getJSONObject("status")
                            val resultStatus = status.getString("result")
                            val openIdProvider = try {
                                val message = status.getJSONObject("message")
                                if (message.has("open_id_provider"))
                                    message.getString("open_id_provider")
                                else null
                            } catch (e: Exception) {
                                null
                            }
                            // For example,
                            // {"success":false,"status":{"result":"Failure","message":{"open_id_provider":"X"}}}
                            // posts "Please use X to log in.". Any other status, or a missing
                            // status or result, posts the plain failure event.
                            if (resultStatus == "Failure" && openIdProvider != null) {
                                _showOpenIdErrorMessage.postValue("Please use $openIdProvider to log in.")
                            } else _onResetPasswordFail.postCall()
                        } catch (e: Exception) {
                            _onResetPasswordFail.postCall()
                        }
                    }
                } catch (e: Exception) {
                    _onResetPasswordFail.postCall()
                }
            }
            // Runs back on the viewModelScope's main dispatcher, so the value is set directly
            // rather than posted.
            _progressBarVisible.value = false
        }
    }
}
