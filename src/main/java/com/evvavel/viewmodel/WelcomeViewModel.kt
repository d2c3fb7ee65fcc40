package com.evvavel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.BuildConfig
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import com.evvavel.sdk.viewmodel.signInWithStoredToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decides what the welcome screen does first: the blocking upgrade popup, an automatic sign-in
 * with the stored token, or the welcome content.
 */
class WelcomeViewModel : EvvavelBaseViewModel() {

    companion object {
        private const val PLATFORM = "android"
    }

    private val _onAutoLogin = SingleLiveEvent<Unit>()
    val onAutoLogin: LiveData<Unit> get() = _onAutoLogin

    private val _onShouldUpgrade = SingleLiveEvent<Boolean>()
    val onShouldUpgrade: LiveData<Boolean> get() = _onShouldUpgrade

    /**
     * Asks the server whether this build must be upgraded. A network error counts as "no", so the
     * screen does not stay hidden behind the pulsing image.
     */
    fun checkUpdates() {
        viewModelScope.launch {
            val shouldUpgrade = withContext(Dispatchers.IO) {
                try {
                    EvvavelApi.service.checkVersion(PLATFORM, BuildConfig.VERSION_CODE)["should_upgrade"] == true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
            _onShouldUpgrade.value = shouldUpgrade
        }
    }

    /** Fires onAutoLogin when the server accepts the stored token; otherwise the content shows. */
    fun tryToLoginWithStoredToken() = signInWithStoredToken(_onAutoLogin)
}
