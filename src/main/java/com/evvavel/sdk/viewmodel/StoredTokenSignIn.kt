package com.evvavel.sdk.viewmodel

import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fires [onAccepted] when a stored token is accepted by the server (renewed by the authenticator
 * if it had expired); otherwise hides the progress so the content shows.
 */
fun EvvavelBaseViewModel.signInWithStoredToken(onAccepted: SingleLiveEvent<Unit>) {
    if (LibUtils.readToken().isEmpty()) {
        _progressBarVisible.value = false
        return
    }
    viewModelScope.launch {
        _progressBarVisible.value = true
        val accepted = withContext(Dispatchers.IO) {
            try {
                EvvavelApi.getServiceWithAuthenticator()
                    .getConversationsAndSettings(LibUtils.readToken().accessTokenBearer)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
        if (accepted) {
            onAccepted.call()
        } else {
            _progressBarVisible.value = false
        }
    }
}
