package com.evvavel.sdk.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Server side of a running conversation (EvvavelActivity): downloads the conversation, answers
 * the engine's dynamic-state and inner-conversation requests, and sends the reports of the
 * session (LibUtils.conversationSessionID). A 401 that the authenticator could not renew ends
 * the session through onSessionExpired.
 */
class EvvavelViewModel : EvvavelBaseViewModel() {

    sealed class Result<out T> {
        data class Success<out T>(val data: T) : Result<T>()
        data class Error(val exception: Exception) : Result<Nothing>()
    }

    private val _onSessionExpired = SingleLiveEvent<Void>()
    val onSessionExpired: LiveData<Void> get() = _onSessionExpired

    private val _onGetDynamicStateFailed = SingleLiveEvent<ArrayList<String>>()
    val onGetDynamicStateFailed: LiveData<ArrayList<String>> get() = _onGetDynamicStateFailed

    private val _onInterimReportSuccess = SingleLiveEvent<Map<String, String>>()
    val onInterimReportSuccess: LiveData<Map<String, String>> get() = _onInterimReportSuccess

    private val _onGetConversationResult = SingleLiveEvent<Result<String>>()
    val onGetConversationResult: LiveData<Result<String>> get() = _onGetConversationResult

    private val _onSymptomCheckerOutcomeResult = SingleLiveEvent<String>()
    val onSymptomCheckerOutcomeResult: LiveData<String> get() = _onSymptomCheckerOutcomeResult

    /** Set from the final report's reply: the host's conversations list has changed. */
    var shouldUpdateConversationsList = false
        private set

    /**
     * Reports and the outcome request run one after another in call order, so the outcome is
     * asked for only once the final report has been stored.
     */
    private val reportMutex = Mutex()

    private val bearer: String
        get() = LibUtils.readToken().accessTokenBearer

    /** An expired session is reported as such; anything else counts as a network error. */
    private fun handleError(exception: Exception) {
        exception.printStackTrace()
        if (exception is HttpException && exception.code() == 401) {
            _onSessionExpired.postCall()
        } else {
            _onNetworkError.postCall()
        }
    }

    fun getConversation(procedureId: String) {
        _progressBarVisible.value = true
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val json = EvvavelApi.getServiceWithAuthenticator().getConversation(procedureId, bearer)
                    _onGetConversationResult.postValue(Result.Success(json))
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    if (exception is HttpException && exception.code() == 401) {
                        _onSessionExpired.postCall()
                    } else {
                        _onGetConversationResult.postValue(Result.Error(exception))
                    }
                }
            }
            _progressBarVisible.value = false
        }
    }

    /** The reply goes straight to the engine; a failure offers Retry with the same params. */
    fun getDynamicState(params: ArrayList<String>) {
        _progressBarVisible.value = true
        viewModelScope.launch {
            val json = withContext(Dispatchers.IO) {
                try {
                    EvvavelApi.getServiceWithAuthenticator().getDynamicState(
                        mapOf("session_id" to LibUtils.conversationSessionID, "params" to params),
                        bearer
                    )
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    if (exception is HttpException && exception.code() == 401) {
                        _onSessionExpired.postCall()
                    } else {
                        _onGetDynamicStateFailed.postValue(params)
                    }
                    null
                }
            }
            _progressBarVisible.value = false
            if (json != null) {
                EvvavelStateMachine.instance.receivedDynamicState(json)
            }
        }
    }

    /** Downloads the inner conversation and hands it to the engine, which runs it. */
    fun requestForInnerConversation(id: String) {
        _progressBarVisible.value = true
        viewModelScope.launch {
            val json = withContext(Dispatchers.IO) {
                try {
                    EvvavelApi.getServiceWithAuthenticator().getConversation(id, bearer)
                } catch (exception: Exception) {
                    handleError(exception)
                    null
                }
            }
            _progressBarVisible.value = false
            if (json != null) {
                EvvavelStateMachine.instance.runInnerConversation(id, json)
            }
        }
    }

    /**
     * Sent on every prompt (calledByAssessment false) and when the conversation asks for an
     * interim save (true); only the latter hands the server's reply to onInterimReportSuccess.
     */
    fun sendAssessmentInterimReport(json: String, calledByAssessment: Boolean) {
        viewModelScope.launch {
            reportMutex.withLock {
                withContext(Dispatchers.IO) {
                    try {
                        val reply = EvvavelApi.getServiceWithAuthenticator().sendInterimReport(
                            mapOf(
                                "session_id" to LibUtils.conversationSessionID,
                                "result" to json,
                                "called_by_assessment" to calledByAssessment
                            ),
                            bearer
                        )
                        if (calledByAssessment) {
                            _onInterimReportSuccess.postValue(reply)
                        }
                    } catch (exception: Exception) {
                        handleError(exception)
                    }
                }
            }
        }
    }

    fun sendAssessmentFinalReport(json: String) {
        viewModelScope.launch {
            reportMutex.withLock {
                withContext(Dispatchers.IO) {
                    try {
                        val reply = EvvavelApi.getServiceWithAuthenticator().sendFinalReport(
                            mapOf("session_id" to LibUtils.conversationSessionID, "result" to json),
                            bearer
                        )
                        shouldUpdateConversationsList = reply["update_conversations_list"] == true
                    } catch (exception: Exception) {
                        handleError(exception)
                    }
                }
            }
        }
    }

    /**
     * Always answers, with "" when the outcome cannot be had: the conversation screen closes only
     * on this answer.
     */
    fun getSymptomCheckerOutcomeResult() {
        viewModelScope.launch {
            reportMutex.withLock {
                val outcome = withContext(Dispatchers.IO) {
                    try {
                        EvvavelApi.getServiceWithAuthenticator()
                            .getOutcomeResult(LibUtils.conversationSessionID, bearer)
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        ""
                    }
                }
                _onSymptomCheckerOutcomeResult.value = outcome
            }
        }
    }

    /** Stores a recording of the user's answer under the file name the engine chose. */
    fun storeAudioBinary(fileName: String?, bytes: ByteArray) {
        if (fileName == null) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    EvvavelApi.getServiceWithAuthenticator().storeAudio(
                        fileName,
                        bytes.toRequestBody("application/octet-stream".toMediaType()),
                        bearer
                    )
                } catch (exception: Exception) {
                    handleError(exception)
                }
            }
        }
    }
}
