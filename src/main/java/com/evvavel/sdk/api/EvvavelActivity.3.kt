package com.evvavel.sdk.api

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.view.View
import android.widget.DatePicker
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.extension.send
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelStateMachine
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import timber.log.Timber

class EvvavelActivity : EvvavelBaseActivity() {
    /* XML Binding */
    lateinit var binding: ActivityEvvavelBinding

    /* Private properties */
    private var isAvatarPaused: Boolean = false
    private var lastAvatarSpeechText: String = ""
    internal var isMuteMode: Boolean = true

    // Remove the fullscreen pause overlay and reset avatar pause state
    private fun hidePauseOverlay(complete: (() -> Unit)? = null) {
        val overlay: ConstraintLayout = binding.conversationPauseOverlay
        overlay
            .animate()
            .alpha(0f)
            .setDuration(200)
            .withLayer()
            .withEndAction {
                overlay.visibility = View.INVISIBLE
                // The paused flag clears only when the 200 ms fade ends, so isAvatarPaused stays
                // true during the fade-out. complete runs after that.
                isAvatarPaused = false
                // Drop the menu elevation back to normal.
                binding.conversationMenu.elevation = 0f
                updateScrollHintVisibility()
                complete?.invoke()
            }
            .start()
    }

    private fun showPauseOverlay() {
        isAvatarPaused = true
        // Raise the menu while the pause overlay is up.
        binding.conversationMenu.elevation = 1f
        updateScrollHintVisibility()
        val overlay: ConstraintLayout = binding.conversationPauseOverlay
        // Start from fully transparent so a half-faded overlay does not jump before fading in.
        overlay.alpha = 0f
        overlay.visibility = View.VISIBLE
        overlay
            .animate()
            .alpha(1f)
            .setDuration(200)
            .withLayer()
            .start()
    }

    // Pause avatar speech audio (do not stop rendering)
    private fun pauseAvatarSpeech() {
        binding.avatarView.pauseAudio()
    }
    // Resume avatar speech audio
    private fun resumeAvatarSpeech() {
        binding.avatarView.resumeAudio()
    }
    //tests both avatar only mode and conversation mode
    private fun isInsideAvatarBounds(x: Int, y: Int): Boolean {
        val avatarLocation = IntArray(2)
        binding.avatarViewContainer.getLocationOnScreen(avatarLocation)

        //avatar only mode bounds
        val avatarAvatarOnlyModeRect = if (isMuteMode) {
            // In mute mode the hit area is a square centred on the scaled container, with a
            // half-side of 0.75 of half the scaled height. For example, a 400x400 container at
            // scale 0.5 with its screen location at (100, 300) gives centre (200, 400), radius 75
            // and Rect(125, 325, 275, 475).
            val scaledWidth = (binding.avatarViewContainer.width * binding.avatarViewContainer.scaleX)
            val scaledHeight = (binding.avatarViewContainer.height * binding.avatarViewContainer.scaleY)
            val centerX = (avatarLocation[0] + scaledWidth / 2f).toInt()
            val centerY = (avatarLocation[1] + scaledHeight / 2f).toInt()
            val radius = ((scaledHeight / 2f) * 0.75).toInt()
            Rect(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
            )
        } else {
            // Outside mute mode the unscaled width and height are used from the on-screen
            // location.
            Rect(
                avatarLocation[0],
                avatarLocation[1],
                avatarLocation[0] + binding.avatarViewContainer.width,
                avatarLocation[1] + binding.avatarViewContainer.height
            )
        }
        return avatarAvatarOnlyModeRect.contains(x, y)
    }

    // Restart avatar speech from the beginning
    private fun restartAvatarSpeech() {
        val stateType = EvvavelStateMachine.instance.currentState?.type
        // Replay is skipped in mute mode, when nothing has been spoken yet, and while a pluggable
        // widget is active.
        if (!isMuteMode && lastAvatarSpeechText.isNotEmpty() && stateType != StateType.PLUGGABLE_WIDGET) {
            // Replays the exact previous text.
            avatarSayText(lastAvatarSpeechText)
        }
    }

    private fun pulsatorOff() {
        // This posts to the UI thread, so recognizer callbacks can call it directly.
        runOnUiThread {
            binding.pulsatorBottom.visibility = View.GONE
            binding.pulsatorBottom.reset()
            binding.pulsatorBottom.stop()
            binding.pulsatorMiddle.visibility = View.GONE
            binding.pulsatorMiddle.reset()
            binding.pulsatorMiddle.stop()
        }
    }

    private fun pulsatorOn() {
        runOnUiThread {
            val stateType = EvvavelStateMachine.instance.currentState?.type
            // Voice input states use the bottom pulsator, and all other states use the middle one.
            val view = when (stateType) {
                StateType.VOICE_SELECT,
                StateType.SPEECH_INPUT -> {
                    binding.pulsatorBottom
                }
                else -> {
                    binding.pulsatorMiddle
                }
            }
            view.visibility = View.VISIBLE
            // Reset before start so the animation begins from its first frame.
            view.reset()
            view.start()
        }
    }

    private fun startRecognition() {

        if (speechRecognizer.isConnected) {
            pulsatorOn()
            val stateType = EvvavelStateMachine.instance.currentState?.type

            // Transcription is off only in the two states where voice input is the direct answer.
            val isTranscriptionEnabled: Boolean = when (stateType) {
                StateType.SPEECH_INPUT,
                StateType.VOICE_SELECT -> {
                    false
                }
                else -> {
                    true
                }
            }

            val recognitionLanguage = EvvavelStateMachine.instance.speechInputLanguage
            speechRecognizer.start(recognitionLanguage, isTranscriptionEnabled, phrases)

            // Generate audio file
            val userName = LibUtils.readUserName()
            audioFilename = EvvavelStateMachine.instance.generateAudioFilename(userName)
        } else {
            // Reset so a later result does not carry the previous recording's filename.
            audioFilename = "" // no audio recording
        }
    }

    fun stopRecognition() {
        pulsatorOff()
        speechRecognizer.stop()
    }

    private fun voiceWasNotRecognized() {
        /* On start of speech timeout or error.
         * Only doing this for speech_input field and voice select overlay
         * because those are the only two that make sense to automatically advance.
         */
        val stateType = EvvavelStateMachine.instance.currentState?.type

        when (stateType) {
            StateType.SPEECH_INPUT,
            StateType.VOICE_SELECT -> {
                runOnUiThread {
                    // Hide panel
                    binding.inputVoicePanel.visibility = View.GONE
                    // No speech detected. Set final result to empty string.
                    EvvavelStateMachine.instance.receivedResult(
                        "__input_mode" to "voice",
                        "__final_speech_result" to " ",
                        "__audio_data" to audioFilename
                    )
                }
            }
            else -> {}
        }
    }

    private fun setupSpeechRecognizer() {

        speechRecognizer.onInterimResult { text: String, canAdvance: Boolean ->
            val stateType = EvvavelStateMachine.instance.currentState?.type

            Timber.d("Recognizer Interim: $text")
            runOnUiThread {
                // Only set text if allowed to advance.
                if (canAdvance) {
                    when (stateType) {
                        StateType.SPEECH_INPUT,
                        StateType.VOICE_SELECT -> {
                            binding.inputVoicePanel.interimText = text
                        }
                        else -> {}
                    }
                    // Get input mode
                    EvvavelStateMachine.instance.receivedResult(
                        "__input_mode" to "voice",
                        "__user_speech_input" to text,
                        "__audio_data" to audioFilename
                    )
                }
            }
        }

        speechRecognizer.onError {
            Timber.d("Recognizer Error")
            pulsatorOff()
            voiceWasNotRecognized()
        }

        speechRecognizer.onStartOfSpeechTimeout {
            Timber.d("Recognizer Start of speech")
            pulsatorOff()
            voiceWasNotRecognized()
        }

        speechRecognizer.onFinalResult {
            Timber.d("Recognizer final")
            runOnUiThread {
                binding.inputVoicePanel.updateBaseText()
            }
        }

        speechRecognizer.onEndOfSpeechTimeout {
            Timber.d("Recognizer End of speech")

            val stateType = EvvavelStateMachine.instance.currentState?.type

            when (stateType) {
                StateType.SPEECH_INPUT,
                StateType.VOICE_SELECT -> {
                    runOnUiThread {
                        // Hide panel
                        binding.inputVoicePanel.visibility = View.GONE
                        // All finished. pass text result to state machine for processing

                        EvvavelStateMachine.instance.receivedResult(
                            "__input_mode" to "voice",
                            "__final_speech_result" to binding.inputVoicePanel.text,
                            "__audio_data" to audioFilename
                        )
                    }
                }
                else -> {}
            }
        }

        // Handlers are registered first, so no recognizer event can arrive without one.
        speechRecognizer.connect()
    }

    // Speech recognizer properties
    private var speechRecognizer = SpeechRecognizer()
    private var phrases = ArrayList<String>()
    private var audioFilename = ""


    private fun checkRecordAudioPermission(onResult: (Boolean) -> Unit) {
        // If the permission is already held, onResult runs synchronously. Otherwise it runs later,
        // after the user answers the request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            onResult(true)
        } else {
            val request = permissionsBuilder(Manifest.permission.RECORD_AUDIO)
                .build()
            request.send { result ->
                val isGranted = result.allGranted()
                if (!isGranted) {
                    // A denial shows the toast before the caller is told false.
                    microphonePermissionDisableToast()
                }
                onResult(isGranted)
            }
        }
    }
    internal  fun microphonePermissionDisableToast(){

            Toast.makeText(
                this,
                Localization.getString("MICROPHON_PERMISION_DISABLE_TOAST"),
                Toast.LENGTH_SHORT
            ).show()

    }

    private fun setupDatePicker() {
        // Set the date picker to today
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        binding.inputDatePicker.updateDate(
            currentYear ,
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        binding.inputDateButton.text = Localization.getString("DONE")
        binding.inputDateButton.setOnClickListener {
            onInputDateClick()
        }

    }

    private fun onInputDateClick() {
        val picker: DatePicker = binding.inputDatePicker

        val day = picker.dayOfMonth
        // DatePicker months are zero-based, the same as Calendar.set, so the value is passed
        // through unchanged. The "MM" pattern then prints month index 0 as "01".
        val month = picker.month
        val year = picker.year
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // The time of day from getInstance is kept but not formatted.
        val cal = Calendar.getInstance()
        cal.set(year, month, day)
        val dateStr = sdf.format(cal.time)

        binding.inputDatePanel.visibility = View.GONE
        // The date reaches the state machine only after the avatar text has moved up.
        moveAvatarTextAndAnswerUp(dateStr) {
            EvvavelStateMachine.instance.receivedResult(dateStr)
        }
    }
}
