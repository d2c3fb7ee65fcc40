/*
 * Loads health services for a location and type on the IO dispatcher using the stored bearer
 * token, then delivers the list once through a single-shot event on the main thread. The progress
 * flag brackets the request, and failures trigger the shared network-error event instead.
 */
package com.evvavel.asknhs.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.model.servicefinder.HealthService
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AskNHSServiceFinderViewModel : EvvavelBaseViewModel() {

    private val _onDOSListSuccess = SingleLiveEvent<ArrayList<HealthService>>()
    val onDOSListSuccess: LiveData<ArrayList<HealthService>> = _onDOSListSuccess

    fun getDOSList(location: String, type: String) {
        _progressBarVisible.value = true
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val service = EvvavelApi.getServiceWithAuthenticator()
                    val bearerToken = LibUtils.readToken().accessTokenBearer
                    val response = service.getDOSList(location, type, bearerToken)
                    // LiveData value assignment must happen on the main thread, hence the switch
                    // back from IO.
                    withContext(Dispatchers.Main) {
                        _onDOSListSuccess.value = response
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    _onNetworkError.postCall()
                }
            }
            // Runs on the main thread after the IO block, on success or caught failure alike.
            _progressBarVisible.value = false
        }
    }
}
