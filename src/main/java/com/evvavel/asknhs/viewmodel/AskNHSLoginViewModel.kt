package com.evvavel.asknhs.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import com.evvavel.sdk.viewmodel.signInWithStoredToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Signs in with email and password, with an NHS-login JWT, or with the stored token. A refusal
 * (401) gives the server's message in errorMessage; any other failure gives onNetworkError.
 */
class AskNHSLoginViewModel : EvvavelBaseViewModel() {

    private val _canSignIn = MutableLiveData<Boolean>(false)
    val canSignIn: LiveData<Boolean> get() = _canSignIn

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> get() = _errorMessage

    private val _onNavigateToAssessments = SingleLiveEvent<Unit>()
    val onNavigateToAssessments: LiveData<Unit> get() = _onNavigateToAssessments

    /**
     * Sign-in is allowed only for a valid email and a non-empty password. An edit also clears a
     * shown error.
     */
    fun loginDataChanged(email: String, password: String) {
        _canSignIn.value = LibUtils.validateEmail(email) && password.isNotEmpty()
        if (!_errorMessage.value.isNullOrEmpty()) {
            _errorMessage.value = ""
        }
    }

    /**
     * Credentials passed by the registration screen sign in at once; without them a stored token
     * that the server accepts (or renews) signs in; otherwise the form shows.
     */
    fun tryAutoLogin(userName: String, password: String) {
        if (userName.isNotEmpty() && password.isNotEmpty()) {
            login(userName, password)
            return
        }
        signInWithStoredToken(_onNavigateToAssessments)
    }

    fun login(email: String, password: String) {
        signIn { EvvavelApi.service.login(mapOf("email" to email, "password" to password)) }
    }

    /**
     * The username is sent exactly as it came in the NHS-login redirect (still URL-encoded).
     */
    fun loginWithJWT(jwt: String, username: String, provider: String, audience: String) {
        signIn {
            EvvavelApi.service.loginWithJwt(
                mapOf("jwt" to jwt, "username" to username, "provider" to provider, "audience" to audience)
            )
        }
    }

    /**
     * Saves the token that the request returns and opens the assessments. The progress stays up
     * on success, because the screen is left.
     */
    private fun signIn(request: suspend () -> AccessToken) {
        viewModelScope.launch {
            _progressBarVisible.value = true
            val signedIn = withContext(Dispatchers.IO) {
                try {
                    LibUtils.saveToken(request())
                    true
                } catch (e: HttpException) {
                    e.printStackTrace()
                    if (e.code() == 401) _errorMessage.postValue(refusalMessage(e)) else _onNetworkError.postCall()
                    false
                } catch (e: Exception) {
                    e.printStackTrace()
                    _onNetworkError.postCall()
                    false
                }
            }
            if (signedIn) {
                _onNavigateToAssessments.call()
            } else {
                _progressBarVisible.value = false
            }
        }
    }

    /** The "message" of a refusal's body {"message": "…"}; "" when there is none. */
    private fun refusalMessage(e: HttpException): String = try {
        JSONObject(e.response()?.errorBody()?.string() ?: "").optString("message")
    } catch (ex: Exception) {
        ""
    }
}
