package com.evvavel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.ConversationStyles
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Loads what the assessments screen needs: translation, avatars, conversation styles and the
 * user's conversations and settings, from which the state machine is rebuilt. A 401 that the
 * authenticator could not mend gives onSessionExpired; any other failure onNetworkError; an
 * empty conversations list navigateToWelcome.
 */
class AssessmentsViewModel : EvvavelBaseViewModel() {

    private val _onSessionExpired = SingleLiveEvent<Unit>()
    val onSessionExpired: LiveData<Unit> get() = _onSessionExpired

    private val _videoCallButtonVisible = MutableLiveData<Boolean>()
    val videoCallButtonVisible: LiveData<Boolean> get() = _videoCallButtonVisible

    private val _navigateToWelcome = SingleLiveEvent<Unit>()
    val navigateToWelcome: LiveData<Unit> get() = _navigateToWelcome

    private val _onInitialDataReady = SingleLiveEvent<Unit>()
    val onInitialDataReady: LiveData<Unit> get() = _onInitialDataReady

    private val _onConversationsListUpdated = SingleLiveEvent<Unit>()
    val onConversationsListUpdated: LiveData<Unit> get() = _onConversationsListUpdated

    private val _onNewAvatarId = SingleLiveEvent<Int>()
    val onNewAvatarId: LiveData<Int> get() = _onNewAvatarId

    /** The user's avatar; -1 is the default avatar. */
    var avatarId: Int = -1
        private set

    fun fetchInitialData() {
        viewModelScope.launch {
            try {
                val reply = withContext(Dispatchers.IO) {
                    // These three keep their stored or bundled data when a fetch fails.
                    Localization.fetch()
                    AvatarSettings.fetch()
                    ConversationStyles.fetch()
                    fetchConversations()
                }
                if (ConversationsAndSettings.conversationsJSON.isEmpty()) {
                    _navigateToWelcome.call()
                } else {
                    avatarId = (reply["avatar_id"] as? Number)?.toInt() ?: -1
                    _onInitialDataReady.call()
                }
            } catch (e: Exception) {
                onFetchError(e)
            }
        }
    }

    /** Refetches the conversations list after a conversation changed it. */
    fun updateConversationsList() {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { fetchConversations() }
                if (ConversationsAndSettings.conversationsJSON.isEmpty()) {
                    _navigateToWelcome.call()
                } else {
                    _onConversationsListUpdated.call()
                }
            } catch (e: Exception) {
                onFetchError(e)
            }
        }
    }

    /** Every conversation returns the avatar id; only a different one loads a new avatar. */
    fun newAvatarIdReceived(newAvatarId: Int) {
        if (newAvatarId != avatarId) {
            avatarId = newAvatarId
            _onNewAvatarId.value = newAvatarId
        }
    }

    /**
     * The server answers 204 when the user has no video visit. Runs on every resume, so a failure
     * stays silent and the button keeps its state.
     */
    fun fetchVideoCallSession() {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    EvvavelApi.getServiceWithAuthenticator()
                        .getVideoCallSession(LibUtils.readToken().accessTokenBearer)
                }
                if (response.isSuccessful) {
                    LibUtils.videoCallSession = response.body()
                    _videoCallButtonVisible.value = LibUtils.videoCallSession != null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stores the user's conversations and settings JSON and, when there are conversations,
     * rebuilds the state machine from them. Returns the whole reply.
     */
    private suspend fun fetchConversations(): Map<String, Any> {
        val reply = EvvavelApi.getServiceWithAuthenticator()
            .getConversationsAndSettings(LibUtils.readToken().accessTokenBearer)
        ConversationsAndSettings.conversationsJSON = reply["conversations"] as? String ?: ""
        ConversationsAndSettings.settingsJSON = reply["settings"] as? String ?: ""
        if (ConversationsAndSettings.conversationsJSON.isNotEmpty()) {
            EvvavelStateMachine.createNewInstance()
        }
        return reply
    }

    private fun onFetchError(e: Exception) {
        e.printStackTrace()
        if (e is HttpException && e.code() == 401) {
            _onSessionExpired.call()
        } else {
            _onNetworkError.call()
        }
    }
}
