package com.evvavel.sdk.api

import android.graphics.Color
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.PermissionChecker
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.extensions.stripHtmlTags
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.EvvavelAvatarView
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.AvatarAnimation
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.MarshMallowPermission
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.utils.VolumeChangeHelper
import com.stfalcon.imageviewer.StfalconImageViewer
import java.util.concurrent.atomic.AtomicBoolean

class EvvavelActivity : EvvavelBaseActivity() {
    private lateinit var volumeChangeHelper: VolumeChangeHelper
    private var speechRecognizer = SpeechRecognizer()
    private var isAvatarAnimating = false
    var isMuteMode = true

    lateinit var binding: ActivityEvvavelBinding

    var isAssessmentStarted = AtomicBoolean(false)
    private var marshMallowPermission: MarshMallowPermission? = null

    private var currentTTSPath: String = ""

    var stateImageLoaded = false

    private var stateImageUrl = ""

    private val avatarAnim  = AvatarAnimation()

    private val muteModeDisplayTextTimer = Handler(Looper.getMainLooper())

    /**
     * Only opens once the image URL is set and loaded; the viewer reuses the drawable already
     * shown rather than loading the URL again.
     */
    private fun openZoomImageView() {
// Ensure conditions are met before proceeding
        if (stateImageUrl.isEmpty() || !stateImageLoaded) return

        val imageView = binding.roundedCornersImage.imageView

        val zoomViewer = StfalconImageViewer.Builder(
            this,
            arrayOf(stateImageUrl)
        ) { zoomImageView, _ ->
            zoomImageView.setImageDrawable(imageView.drawable)
        }

        zoomViewer.withBackgroundColor(Color.WHITE)
            .withTransitionFrom(imageView)
            .show()
    }


    private fun stopMuteModeDisplayTextTimer() {
        muteModeDisplayTextTimer.removeCallbacksAndMessages(null)
    }

    /**
     * A single-choice image state counts as a skip state, the same as SKIP.
     */
    private fun isSkipState(): Boolean {
        val currentStateType = EvvavelStateMachine.getInstance().currentState.type
        return currentStateType == StateType.SKIP ||
                (currentStateType == StateType.IMAGE_WITH_BUTTONS
                        && EvvavelStateMachine.getInstance().currentState.choices.size == 1)
    }

    /**
     * The delay is the read time for the plain text with HTML tags stripped, so the text moves up
     * once the user has had time to read it.
     */
    private fun startMuteModeDisplayTextTimer() {
        muteModeDisplayTextTimer.postDelayed( {
            moveAvatarTextAndAnswerUp("") {}
        }, EvvavelAvatarView.getTextReadWaitTime(binding.avatarSpeakText.htmlText.stripHtmlTags()).toLong())
    }

    /**
     * Saves the mode and applies the avatar size before the mute-specific steps run.
     */
    private fun switchAvatarMode() {
        // save mute mode
        LibUtils.saveIsMuteMode(isMuteMode)
        val currentState = EvvavelStateMachine.getInstance()
        currentState.setAvatarSize(if (isMuteMode) "small" else "big")

        setAvatarSize(true)

        // Cancels any pending display-text timer so that only the one started below can fire.
        stopMuteModeDisplayTextTimer()
        // Muting stops speech, recognition and downloads. Anything already said is then either
        // timed out for reading or reported as spoken, so the state machine still advances without
        // audio.
        if (isMuteMode) {
            currentTTSPath = ""
            stopRecognition()
            stopAvatarSpeechDownloadTimer()

            binding.avatarView.stopAudio()

            if (lastAvatarSpeechText.isNotEmpty()) {
                if (isSkipState()) {
                    startMuteModeDisplayTextTimer()
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("__avatar_spoken_status", "success")
                }
            }
        }
    }

    internal fun setAvatarSize(withAnimation: Boolean) {

        binding.inputVoicePanel.setShouldHideInputTypeControls(isMuteMode)

        if (isMuteMode) {
            binding.previousAnswerContainer.elevation = 0.0f
            onAvatarZoomOut(withAnimation)
        } else {
            onAvatarZoomIn(withAnimation)
            // Negative elevation and INVISIBLE keep the previous answer hidden behind the large
            // avatar.
            binding.previousAnswerContainer.elevation = -1.0f
            binding.previousAnswerContainer.visibility = View.INVISIBLE
            binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
        }

        updateAvatarBlinkingAndMovement()
    }

    private fun onAvatarZoomIn(withAnimation: Boolean) {
        // A non-zero locale_mirror_flip value means RTL layout.
        val isRtl = resources.getInteger(R.integer.locale_mirror_flip) != 0
        isAvatarAnimating = true
        avatarAnim.avatarZoomIn(this,  binding.avatarViewContainer, isRtl,
            object : AvatarAnimation.IAnimation {
                override fun onAnimationEnd() {
                    isAvatarAnimating = false
                    // The conversation menu appears 250 ms after the zoom ends, and only when the
                    // change was animated.
                    Handler(mainLooper).postDelayed({
                        if (withAnimation) {
                            binding.conversationMenu.show(false)
                        }
                    }, 250)

                    binding.avatarViewMask.startAnimation(avatarAnim.animFadeOut)
                    // Back in voice mode, voice input states resume the microphone; otherwise the
                    // last avatar text is spoken again.
                    if (EvvavelStateMachine.getInstance().isCurrentStateVoiceInput) {
                        binding.inputVoicePanel.switchToMicrophone()
                    } else if (lastAvatarSpeechText.isNotEmpty()) {
                        avatarSayText(lastAvatarSpeechText)
                    }
                }
            }, withAnimation)
    }

    private fun onAvatarZoomOut(withAnimation: Boolean) {
        val isRtl = resources.getInteger(R.integer.locale_mirror_flip) != 0
        isAvatarAnimating = true
        avatarAnim.avatarZoomOut(
            this, binding.avatarViewContainer, binding.avatarViewMask,
            isRtl, object : AvatarAnimation.IAnimation {
                override fun onAnimationEnd() {
                    isAvatarAnimating = false
                    if (withAnimation) {
                        binding.conversationMenu.show(true, getMuteModeMenuPosition())
                    }
                    // The previous question and answer are filled only for an animated change.
                    if (withAnimation) {
                        fillPrevQuestionAndResponse()
                    }

                    if (EvvavelStateMachine.getInstance().isCurrentStateVoiceInput) {
                        binding.inputVoicePanel.switchToKeyboard()
                    }
                }
            }, withAnimation
        )
    }

    /**
     * Returns a point in scroll-content coordinates. For example, avatar at screen (100, 400),
     * width 300, height 200, scale 0.5, scroll view top 100 and scrollY 50 gives x = 100 + 150 ×
     * 0.67 = 200.5 and y = 300 + 50 + 80 = 430.
     */
    private fun getMuteModeMenuPosition(): PointF {
        val isRtl = resources.getInteger(R.integer.locale_mirror_flip) != 0

        val avatarLocation = IntArray(2)
        binding.avatarViewContainer.getLocationOnScreen(avatarLocation)

        val mainScrollLocation = IntArray(2)
        binding.mainScrollView.getLocationOnScreen(mainScrollLocation)

        var x = 0f
        // RTL anchors at 33% of the scaled width instead of 67%.
        if (isRtl) {
            x = (avatarLocation[0] + binding.avatarViewContainer.width * binding.avatarViewContainer.scaleX * 0.33f)
        } else {
            x = (avatarLocation[0] + binding.avatarViewContainer.width * binding.avatarViewContainer.scaleX * 0.67f)
        }
        val y: Float = ((avatarLocation[1] - mainScrollLocation[1]) + binding.mainScrollView.scrollY + binding.avatarViewContainer.height * binding.avatarViewContainer.scaleY * 0.8f)

        return PointF(x, y)
    }

    private fun updateAvatarBlinkingAndMovement() {
        if (isMuteMode) {
            binding.avatarView.makeAvatarStatic()
        } else {
            binding.avatarView.clearAvatarToDefault()
        }
    }

    private fun showAvatarFailedDialog() {
        binding.avatarView.stopAudio()

        val avatarFailedDialog = createAlertDialogBuilder(
            Localization.getString("AVATAR_SPEAK_ERROR"),
            Localization.getString("AVATAR_FAILED_DIALOG_MESSAGE"))

        // Continue hides the menu first, then reports the speech as failed.
        avatarFailedDialog.setPositiveButton(
            Localization.getString("CONTINUE"), { _, _ ->
                binding.conversationMenu.hide {
                    EvvavelStateMachine.getInstance().receivedResult("__avatar_spoken_status", "failure")
                }
            })

        avatarFailedDialog.setNegativeButton(
            Localization.getString("RETRY"), { dialog, i ->
                if (isAssessmentStarted.get()) {
                    EvvavelStateMachine.getInstance().resetToBeginOfCurrentState()
                }
            })

        // Not cancelable, so the user has to pick Continue or Retry.
        avatarFailedDialog.setCancelable(false)
        val avatarFailedDialogView = avatarFailedDialog.show()
        Themes.stylizeDialogButtons(avatarFailedDialogView)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            7 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                    makeCall(phoneNumber)
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("__phone_call_result", "failure")
                }
        }
    }

    var phoneNumber: String? = null
    /**
     * Requires marshMallowPermission to be set first, or this throws.
     */
    internal fun tryAskPermissionAndMakeCall(phoneNumber: String?) {
        if (!marshMallowPermission!!.checkCallPhonePermission()) {
            marshMallowPermission!!.requestPermissionCallPhone()
        } else {
            makeCall(phoneNumber)
        }
    }

    private fun makeCall(phoneNumber: String?) {
        // Success is reported before the call is started.
        EvvavelStateMachine.getInstance().receivedResult("__phone_call_result", "success")
        LibUtils.makeCall(phoneNumber, this)
    }

    private var lastAvatarSpeechText: String = ""

    internal companion object

    override fun onDestroy() {
        super.onDestroy()

        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        // volumeChangeHelper must have been initialised before this point, or this throws.
        volumeChangeHelper.unregisterReceiver()
        speechRecognizer.disconnect()
        KeyboardUtils.hideKeyboard(this)
        isAssessmentStarted.set(false)
    }

    override fun onBackPressed() {
        // Back goes through the exit flow instead of finishing the activity directly.
        onExitButtonClick()
    }
}
