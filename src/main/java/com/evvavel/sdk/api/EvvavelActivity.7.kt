package com.evvavel.sdk.api

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenResponse
import com.google.api.client.googleapis.util.Utils
import com.evvavel.sdk.BuildConfig
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.VoiceTextInputControl
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.URLFileCache
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EvvavelActivity : EvvavelBaseActivity() {
    private var avatarIsChanging = false
    internal lateinit var binding: ActivityEvvavelBinding
    private var disableBackButton = false
    private var transitionToPrevious = false
    private var urlFileCache: URLFileCache? = null
    internal lateinit var viewModel: EvvavelViewModel
    internal var procedureId = ""
    internal var isMuteMode = true
    internal var isAssessmentStarted = AtomicBoolean(false)
    private var isAssessmentPaused = AtomicBoolean(false)
    private var readyToLoadAssessment = AtomicBoolean(false)
    private var avatarId = -1
    private val isAvatarLoaded = AtomicBoolean(false)
    private var loadingProgressFlag = AtomicBoolean(false)
    private val signInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            onGoogleSignInComplete(GoogleSignIn.getSignedInAccountFromIntent(intent))
        } else {
            sendGoogleAuthTokenFailedResult()
        }
    }
    private val googleFitServerClientId: String
        get() = if (BuildConfig.BUILD_TYPE == "release") {
            getString(R.string.google_fit_server_client_id)
        } else {
            getString(R.string.google_fit_server_client_id_test)
        }
    private val googleFitServerClientSecret: String
        get() = if (BuildConfig.BUILD_TYPE == "release") {
            getString(R.string.google_fit_server_client_secret)
        } else {
            getString(R.string.google_fit_server_client_secret_test)
        }
    private lateinit var googleSignInClient: GoogleSignInClient

    private fun signInGoogleAccount() {
        val accountScopeFit = Scope("https://www.googleapis.com/auth/fitness.activity.read")
        val evvavelGoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(accountScopeFit)
                .requestServerAuthCode(googleFitServerClientId)
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(this, evvavelGoogleSignInOptions)
        // Sign out first, then launch the sign-in flow
        googleSignInClient.signOut().addOnCompleteListener {
            // This runs whether or not sign-out succeeded, so the sign-in screen opens even when
            // sign-out fails.
            val signInIntent = googleSignInClient.signInIntent
            signInLauncher.launch(signInIntent)
        }
    }

    private fun onGoogleSignInComplete(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in did not succeed. The catch below turns
            // that into a failure result.
            val account: GoogleSignInAccount = completedTask.getResult(ApiException::class.java)
            // A null server code becomes "", so one emptiness check covers both cases.
            val authCode = account.serverAuthCode ?: ""
            if (authCode.isNotEmpty()) {
                getGoogleAccessToken(authCode)
            } else {
                sendGoogleAuthTokenFailedResult()
            }
        } catch (_:Exception) {
            sendGoogleAuthTokenFailedResult()
        }
    }

    private fun getGoogleAccessToken(serverAuthCode: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val httpTransport = Utils.getDefaultTransport()
            val jsonFactory = Utils.getDefaultJsonFactory()
            var response: GoogleAuthorizationCodeTokenResponse? = null
            try {
                val tokenRequest = GoogleAuthorizationCodeTokenRequest(
                    httpTransport,
                    jsonFactory,
                    googleFitServerClientId,
                    googleFitServerClientSecret,
                    serverAuthCode,
                    ""
                )
                response = tokenRequest.execute()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                // If the activity is gone once the token request returns, no result is sent,
                // neither success nor failure.
                if (isDestroyed || isFinishing) {
                    return@withContext
                }
                val accessToken = response?.accessToken ?: ""
                if (accessToken.isNotEmpty()) {
                    sendGoogleAuthTokenSuccessResult(accessToken)
                } else {
                    sendGoogleAuthTokenFailedResult()
                }
            }
        }
    }

    internal fun sendGoogleAuthTokenSuccessResult(accessToken: String) {
        // A success sends the status and the token together. A failure sends only the status key.
        EvvavelStateMachine.instance.receivedResult("__auth_token_status" to "success", "__auth_token_value" to accessToken)
    }

    internal fun sendGoogleAuthTokenFailedResult() {
        EvvavelStateMachine.instance.receivedResult("__auth_token_status", "failure")
    }

    private fun setupAvatar() {
        binding.avatarView.onAvatarError {
            // Errors are ignored until an avatar has loaded. A failure on the first load goes
            // through onAvatarLoadedError, which closes the activity.
            if (!isAvatarLoaded.get()) {
                return@onAvatarError
            }
            urlFileCache!!.deleteCache()
            stopAvatarSpeechDownloadTimer()
            showAvatarFailedDialog()
        }
        binding.avatarView.onPageLoaded {
            // The explicit avatarId comes first, then the state machine's avatarCode, then the
            // default. A value of zero or less counts as unset.
            val avatarAddress = if (avatarId > 0) {
                AvatarSettings.getUrlById(avatarId)
            } else if (EvvavelStateMachine.instance.avatarCode > 0) {
                AvatarSettings.getUrlById(EvvavelStateMachine.instance.avatarCode)
            } else {
                AvatarSettings.defaultAvatarUrl
            }
            binding.avatarView.loadAvatarByUrl(avatarAddress)
        }
        binding.avatarView.onAvatarLoadedError {
            finishActivityAnimated()
        }
        binding.avatarView.onAvatarLoaded {
            isAvatarLoaded.set(true)
            if (avatarIsChanging) {
                // An avatar change is acknowledged with an empty result only after the new avatar
                // has finished loading.
                avatarIsChanging = false
                EvvavelStateMachine.instance.receivedResult(HashMap())
            }
            binding.avatarViewWhiteOverlay.visibility = View.GONE
            binding.conversationMenu.show(isMuteMode, getMuteModeMenuPosition())
            // While paused, the assessment is not started here. The readiness flag is set so it
            // can start later.
            if (isAssessmentPaused.get()) {
                readyToLoadAssessment.set(true)
            } else {
                binding.avatarView.setHostVolume(10)
                // This guard keeps a reloaded avatar, for example after a change, from restarting
                // the procedure.
                if (!isAssessmentStarted.get()) {
                    EvvavelStateMachine.instance.startWithProcedureID(procedureId)
                    isAssessmentStarted.set(true)
                }
            }
            updateAvatarBlinkingAndMovement()
        }
        binding.avatarView.onSpeechStarted { stopAvatarSpeechDownloadTimer() }
        binding.avatarView.onSpeechFinished {
            val permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            // Recognition restarts on its own only when unmuted, the assessment is running and
            // microphone permission is granted.
            if (!isMuteMode && isAssessmentStarted.get() && permissionCheck == PackageManager.PERMISSION_GRANTED) {
                if (EvvavelStateMachine.instance.shouldWaitForVoiceInput()) {
                    startRecognition()
                } else if (EvvavelStateMachine.instance.isCurrentStateVoiceInput) {
                    if (binding.inputVoicePanel.visibility == View.VISIBLE) {
                        binding.inputVoicePanel.updateBaseText()
                        when (binding.inputVoicePanel.inputType) {
                            VoiceTextInputControl.InputType.Microphone -> startRecognition()
                            // The call is posted instead of made directly, so the keyboard opens
                            // after the current callback returns.
                            VoiceTextInputControl.InputType.Keyboard -> Handler(mainLooper).post { binding.inputVoicePanel.showKeyboard() }
                            else -> {}
                        }
                    }
                }
            }
            // This is sent on every path, so the state machine moves on even in mute mode or
            // without permission.
            EvvavelStateMachine.instance.receivedResult("__avatar_spoken_status", "success")
        }
        binding.avatarView.onAvatarPauseRequired {
            pauseAvatarSpeech()
            showPauseOverlay()
        }
        // The flag is reset before start so that onAvatarError ignores errors until this load
        // completes.
        isAvatarLoaded.set(false)
        binding.avatarView.start()
    }

    private fun sendAssessmentInterimReport(calledByAssessment: Boolean) {
        val json = EvvavelStateMachine.instance.composeAssessmentResultJson(false)
        viewModel.sendAssessmentInterimReport(json, calledByAssessment)
    }

    internal fun goPreviousState() {
        if (!loadingProgressFlag.get() && !disableBackButton && !transitionToPrevious) {
            // The flag is set before the transition, so repeated back presses are ignored while it
            // is in progress.
            transitionToPrevious = true
            binding.inputTextField.setText("")
            binding.inputVoicePanel.clearText()
            EvvavelStateMachine.instance.goPreviousState()
        }
    }

}
