package com.evvavel.asknhs.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks the server for its environment name once the postcode is valid. The screen calls every
 * member in getter form, so they are plain functions here.
 */
class AskNHSPostCodeViewModel : EvvavelBaseViewModel() {

    private val _onEnvironmentSuccess = SingleLiveEvent<String>()

    fun getOnEnvironmentSuccess(): LiveData<String> = _onEnvironmentSuccess

    /**
     * The environment does not depend on the postcode, so no postcode is sent.
     */
    fun getEnvironment() {
        viewModelScope.launch {
            _progressBarVisible.value = true
            withContext(Dispatchers.IO) {
                try {
                    _onEnvironmentSuccess.postValue(EvvavelApi.service.getEnvironment().trim())
                } catch (e: Exception) {
                    e.printStackTrace()
                    _onNetworkError.postCall()
                }
            }
            _progressBarVisible.value = false
        }
    }
}
