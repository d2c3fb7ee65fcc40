package com.evvavel.sdk.api

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.logic.KeywordManager
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.recyclerview.SpinnerMultiselectStateAdapter
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.ExtendedDataHolder
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.utils.VolumeChangeHelper
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class EvvavelActivity : EvvavelBaseActivity() {
    internal lateinit var binding: ActivityEvvavelBinding
    internal lateinit var viewModel: EvvavelViewModel
    private lateinit var volumeChangeHelper: VolumeChangeHelper

    private var currentStateAdapter: RecyclerView.Adapter<*>? = null

    internal var procedureId: String = ""
    private var defaultAudioExtra: String = ""
    private var hostApp: String = ""
    private var isAvatarPaused: Boolean = false
    private var evvavelDeviceManager: IDeviceManager? = null

    internal var isMuteMode: Boolean = true
    internal val isAssessmentStarted = AtomicBoolean(false)

    private var avatarId: Int = -1

    private fun onScrollChanged(view: NestedScrollView, x: Int, y: Int, old_x: Int, old_y: Int) {
        updateScrollHintVisibility()
    }

    private fun onBackClicked(view: View) {
        goPreviousState()
    }

    private fun onZoomClicked(view: View) {
        openZoomImageView()
    }

    private fun onScrollIndicatorClicked(view: View) {
        scrollIndicatorClick()
    }

    private fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // A hardware Enter key reports IME_NULL, which has the same value as
        // IME_ACTION_UNSPECIFIED, so it submits just like Done.
        return if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
            onInputTextClick(null)
            true
        } else
            false
    }

    /**
     * This does nothing unless the current adapter is the multiselect one.
     */
    private fun onSubmitClicked(view: View) {
        (currentStateAdapter as? SpinnerMultiselectStateAdapter)?.triggerSubmit()
    }

    private fun onAvatarTouched(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if (isInsideAvatarBounds(event.rawX.toInt(), event.rawY.toInt())) {
                avatarWebViewClicked()
            }
        }
        // Returning false leaves the touch unconsumed, so the view still handles it. Raw
        // coordinates are screen-relative.
        return false
    }

    private fun onResumeClicked(v: View) {
        hidePauseOverlay(::resumeAvatarSpeech)
    }

    private fun onDeviceCancelClicked(v: View) {
        handleDeviceCancel()
    }

    private fun checkAudioMode(onResult: () -> Unit) {
        var askDialog = false

        fun processDefaultAudioParam(defaultAudioExtra: String) {
            when (defaultAudioExtra) {
                "on" -> isMuteMode = false
                "off" -> isMuteMode = true
                "ask" -> askDialog = true
            }
        }

        // The order of precedence is a saved choice, then the audio extra, then the host app. A
        // host app outside the listed ones leaves isMuteMode at its default of true.
        if (LibUtils.hasIsMuteMode()) {
            isMuteMode = LibUtils.readIsMuteMode()
        } else {
            if (defaultAudioExtra in DEFAULT_AUDIO_ARRAY) {
                processDefaultAudioParam(defaultAudioExtra)
            } else {
                when (hostApp) {
                    "HOST_APP_SDK", "HOST_APP_EVVAVEL" -> isMuteMode =
                        false
                    "HOST_APP_ASKFIRST" -> askDialog = true
                }
            }
        }

        // A device volume of zero forces mute and skips the prompt without saving anything, so the
        // question can still be asked on a later launch.
        if (volumeChangeHelper.currentVolume == 0) {
            isMuteMode = true
            onResult.invoke()
        } else if (askDialog) {
            val message = Localization.getString("AUDIO_ASK_PROMPT")
            val btnNegative =
                Localization.getString("AUDIO_ASK_WITHOUT")
            val btnPositive =
                Localization.getString("AUDIO_ASK_WITH")

            val builder = createAlertDialogBuilder("", message)

            // The positive button carries the "without audio" label and mutes, while the negative
            // button carries the "with audio" label and unmutes. Either choice is saved, so later
            // launches skip the prompt.
            builder.setPositiveButton(btnNegative) { dialogInterface: DialogInterface, which: Int ->
                isMuteMode = true
                LibUtils.saveIsMuteMode(isMuteMode)
                onResult.invoke()
            }

            builder.setNegativeButton(btnPositive) { dialogInterface: DialogInterface, which: Int ->
                isMuteMode = false
                LibUtils.saveIsMuteMode(isMuteMode)
                onResult.invoke()
            }

            // The dialog cannot be cancelled, so onResult runs exactly once, from one of the two
            // buttons.
            builder.setCancelable(false)
            val dialog = builder.show()
            Themes.stylizeDialogButtons(dialog)
        } else
            onResult.invoke()
    }

    private fun setViewModelObservers() {
        viewModel.progressBarVisible.observe(this) {
            loadingInProgress(it)
        }
        viewModel.onSessionExpired.observe(this) {
            onSessionExpired()
        }
        viewModel.onGetDynamicStateFailed.observe(this) {
            onGetDynamicStateFailed(it)
        }
        viewModel.onInterimReportSuccess.observe(this) {
            // The map is copied so that adding procedure_name does not change the map held by the
            // LiveData.
            val map = HashMap(it)
            map["procedure_name"] =
                "symptom_checker_result"
            // The data is stored under the currently visible state before the jump, so the actions
            // state is entered after the data is in place.
            EvvavelStateMachine.getInstance()
                .setDataForKey(EvvavelStateMachine.getInstance().getCurrentVisibleStateId(), map)
            EvvavelStateMachine.getInstance().jumpToState(Localization.TAG_ACTIONS)
        }
        viewModel.onGetConversationResult.observe(this) { conversationResult ->
            onGetConversationResult(conversationResult)
        }
        viewModel.onSymptomCheckerOutcomeResult.observe(this) {
            onSymptomCheckerOutcomeResult(it)
        }
    }

    private fun onSymptomCheckerOutcomeResult(outcomeResult: String) {
        val result = Intent()
        result.putExtra("AVATAR_ID_EXTRA", avatarId)
        if (viewModel.shouldUpdateConversationsList) {
            result.putExtra("UPDATE_CONVERSATIONS_LIST_EXTRA", true)
        }
        // The result intent is set before finishing, so the caller always gets AVATAR_ID_EXTRA,
        // even when no JSON is attached.
        setResult(Activity.RESULT_OK, result)

        // The result stays empty unless the assessment has started, and in that case no "result"
        // extra is stored.
        var resultJson = if (isAssessmentStarted.get())
            EvvavelStateMachine.getInstance().composeFullAssessmentResultJson(false)
        else
            ""

        // The outcome is nested under "outcomeResult" only when both strings are non-empty. If
        // either string fails to parse, the exception is swallowed and the unmerged assessment
        // JSON is kept.
        if (resultJson.isNotEmpty() && outcomeResult.isNotEmpty()) {
            try {
                val json = JSONObject(resultJson)
                json.put("outcomeResult", JSONObject(outcomeResult))
                resultJson = json.toString()
            } catch (ignored: Exception) {}
        }

        if (resultJson.isNotEmpty()) {
            ExtendedDataHolder.getInstance().putExtra("result", resultJson)
        }

        finishActivityAnimated()
    }

    private fun onGetConversationResult(result: EvvavelViewModel.Result<String>) {
        if (result is EvvavelViewModel.Result.Success) {
            EvvavelStateMachine.getInstance()
                .setAssessmentJsonForProcedureID(procedureId, result.data)

            // load TTS info for voice params, if it exists
            val ttsParams = EvvavelStateMachine.getInstance().getTTSParamsForProcedureID(procedureId)
            // The voice is changed only when voice_id, voice_engine and language_id are all
            // present. This happens before setupAvatar, so the avatar starts with that voice.
            if (ttsParams?.containsKey("voice_id") == true && ttsParams.containsKey("voice_engine") && ttsParams.containsKey(
                    "language_id"
                )
            )
                AvatarSettings.setAvatarVoice(
                    "${ttsParams["voice_engine"]}", "${ttsParams["language_id"]}",
                    "${ttsParams["voice_id"]}"
                )

            setupStateMachine()
            setupAvatar()
        } else if (result is EvvavelViewModel.Result.Error) {
            finishActivityAnimated()
        }
    }

    private fun onGetDynamicStateFailed(params: ArrayList<String>) {
        val title = Localization.getString("CONNECTION_ERROR")
        val message = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val btnNegative = Localization.getString("EXIT_HEADER")
        val btnPositive = Localization.getString("RETRY")

        val builder = createAlertDialogBuilder(title, message)
        // As in the audio prompt, the positive slot holds "exit" and the negative slot holds
        // "retry". Retry requests the dynamic state again with the same params.
        builder.setPositiveButton(btnNegative) { dialogInterface: DialogInterface, which: Int ->
            stopAssessmentByButtonOrMenu()
        }
        builder.setNegativeButton(btnPositive) { dialogInterface: DialogInterface, which: Int ->
            viewModel.getDynamicState(params)
        }
        builder.setCancelable(false)
        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    private fun onSessionExpired() {
        // The device operation is cancelled before the activity finishes with the session-expired
        // flag.
        evvavelDeviceManager?.handleCancel()

        val result = Intent()
        result.putExtra("SESSION_EXPIRED_EXTRA", true)
        setResult(Activity.RESULT_OK, result)

        finishActivityWithResult()
    }

    override fun finishActivityAnimated() {
        // The executors on the shared singletons are cleared before the activity finishes, so they
        // are not invoked after it has gone.
        EvvavelStateMachine.getInstance().actionExecutor = null
        KeywordManager.setDataExecutor(null)
        super.finishActivityAnimated()
    }

    private fun applyThemeColors() {
        binding.avatarSpeakText.setTextColor(Themes.getPrimaryTextColor())
        binding.previousAnswerAvatarSpeakText.setTextColor(Themes.getPrimaryTextColor())

        Themes.stylizeImageViewTint(binding.progressBar)
        Themes.stylizeImageViewTint(binding.conversationPauseOverlay.findViewWithTag("button_icon"))
        Themes.stylizeImageViewTint(binding.inputTextSendButton)

        Themes.stylizeTextColor(binding.inputTextField)
        Themes.stylizePreviousAnswerButton(binding.previousAnswerButton)
        Themes.stylizeAssessmentButton(binding.inputDateButton)
        Themes.stylizeAssessmentButton(binding.multiselectContinueButtonContainer.submitButton)

        Themes.stylizeTextColor(binding.deviceWaitingLayout.cancelButton)

        Themes.stylizeAvatarBackground(binding.avatarViewBackground)
    }

    internal fun muteAvatar() {
        val function: () -> Unit = {
            isMuteMode = true
            switchAvatarMode()
        }

        // A paused avatar has its overlay hidden first, and the mute is applied only after that.
        if (isAvatarPaused) {
            hidePauseOverlay(function)
        } else {
            function.invoke()
        }
    }

    private fun unmuteAvatar() {
        // With the volume at zero, the avatar stays muted and the menu is shown again in its
        // unchanged mute state.
        if (volumeChangeHelper.currentVolume == 0) {
            binding.conversationMenu.show(isMuteMode, getMuteModeMenuPosition())

            showSingleButtonDialog(
                Localization.getString("WARNING_VOLUME_OFF"),
                Localization.getString("WARNING_PHONE_SILENT"),
                Localization.getString("OK")
            )
        } else {
            isMuteMode = false
            switchAvatarMode()
        }
    }

    private fun avatarWebViewClicked() {
        // While muted, a tap unmutes the avatar once the menu is hidden. Otherwise the tap asks
        // the avatar to pause.
        if (isMuteMode) {
            binding.conversationMenu.hide { unmuteAvatar() }
        } else {
            binding.avatarView.triggerAvatarPauseRequired()
        }
    }

    companion object {
        /**
         * These are the only audio extras that are honoured. Any other value falls back to the
         * host-app rule.
         */
        private val DEFAULT_AUDIO_ARRAY = arrayOf("ask", "off", "on")
    }
}
