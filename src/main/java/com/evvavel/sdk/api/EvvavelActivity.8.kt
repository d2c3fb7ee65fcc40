package com.evvavel.sdk.api

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.extension.send
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.fromHtml
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.extensions.startHeartBeatAnimation
import com.evvavel.sdk.extensions.stopAllAnimations
import com.evvavel.sdk.logic.KeywordManager
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.utils.URLFileCache
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class EvvavelActivity : EvvavelBaseActivity() {
    internal lateinit var binding: ActivityEvvavelBinding
    private var currentPhotoPath: String? = null
    private var evvavelDeviceManager: IDeviceManager? = null
    private var urlFileCache: URLFileCache? = null
    internal var isMuteMode = true
    private val loadingProgressFlag = AtomicBoolean(false)
    private var phrases: ArrayList<String> = ArrayList()
    private var currentTTSPath = ""

    /**
     * Synchronized so that the view state and the flag change together. INVISIBLE keeps the bar's
     * layout space.
     */
    @Synchronized
    private fun loadingInProgress(status: Boolean) {
        if (status) {
            binding.progressBar.visibility = View.VISIBLE
            binding.progressBar.startHeartBeatAnimation()
        } else {
            binding.progressBar.visibility = View.INVISIBLE
            binding.progressBar.stopAllAnimations()
        }
        loadingProgressFlag.set(status)
    }

    private fun returnToPreviousState() {
        if (isMuteMode) {
            fillPrevQuestionAndResponse()
        } else {
            binding.previousAnswerContainer.visibility = View.INVISIBLE
        }
        // Pending phrases are discarded before any in-progress device action is cancelled.
        phrases = ArrayList()
        evvavelDeviceManager?.handleCancel()
        binding.inputTextPanel.visibility = View.GONE
        binding.inputVoicePanel.visibility = View.GONE
        binding.inputDatePanel.visibility = View.GONE
        binding.pluggableWidgetControl.close()
        KeyboardUtils.hideKeyboard(this)
    }

    private fun fillPrevQuestionAndResponse() {
        val previousState = EvvavelStateMachine.instance.getPreviousStateWithAvatarText()
        // The chat prompt takes precedence. Avatar speech text is the fallback when the prompt is
        // empty.
        val prevSpokenText = if (previousState.textChatPrompt.isNotEmpty()) {
            previousState.textChatPrompt
        } else {
            previousState.avatarSpeechText
        }
        if (TextUtils.isEmpty(prevSpokenText)) {
            binding.previousAnswerAvatarSpeakText.visibility = View.INVISIBLE
            binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
        } else {
            val prevResponse: String = EvvavelStateMachine.instance.getPreviousResponse()
            val parsedPrevSpokenText = KeywordManager.parseKeyExpression(prevSpokenText)
            binding.previousAnswerAvatarSpeakText.visibility = View.VISIBLE
            binding.previousAnswerAvatarSpeakText.fromHtml(parsedPrevSpokenText)
            if (TextUtils.isEmpty(prevResponse)) {
                binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
            } else {
                binding.previousAnswerButtonContainer.visibility = View.VISIBLE
                binding.previousAnswerButton.text = parseAnswerText(prevResponse)
            }
            // Kept hidden until both posted passes have run and the heights below are measured.
            binding.previousAnswerContainer.visibility = View.INVISIBLE
            // Fade the container in once the text and button have been measured
            binding.previousAnswerAvatarSpeakText.post {
                binding.previousAnswerContainer.post {
                    // The offset shrinks as content grows. For example, text 120 px plus button 80
                    // px gives translationY 250 - 200 = 50. Only alpha is animated; the offset
                    // stays.
                    val offsetHeight =
                        binding.previousAnswerAvatarSpeakText.height + binding.previousAnswerButton.height
                    binding.previousAnswerContainer.translationY =
                        (250 - offsetHeight).toFloat()
                    binding.previousAnswerContainer.alpha = 0f
                    binding.previousAnswerContainer.visibility = View.VISIBLE
                    binding.previousAnswerContainer.animate().alpha(1f)
                        .setDuration(250L)
                        .withEndAction {
                            // Taps are accepted only once the fade-in has finished.
                            binding.previousAnswerContainer.isClickable = true
                        }.withLayer().start()
                }
            }
        }
    }

    fun avatarSayText(textToSay: String) {
        val stateID = EvvavelStateMachine.instance.getCurrentState().stateID
        // Speech texts for this state, fetched with a count of 2. They are pre-cached after the
        // current text so later lines play without waiting.
        val speechTexts =
            EvvavelStateMachine.instance.assessment.getAvatarSpeechTexts(stateID, 2)

        val ttsLocalPath = urlFileCache!!.getTTSFilePath(
            AvatarSettings.getEngineId(),
            AvatarSettings.getLanguageId(),
            AvatarSettings.getVoiceId(), textToSay
        )
        // Recorded before caching starts so that onCacheSuccess for an earlier, slower request no
        // longer matches and is not spoken over the current text.
        currentTTSPath = ttsLocalPath
        urlFileCache!!.cacheFile(
            AvatarSettings.getEngineId(),
            AvatarSettings.getLanguageId(),
            AvatarSettings.getVoiceId(), textToSay,
            object : URLFileCache.IFileCacheCallBack {
                override fun onCacheSuccess(filePath: String) {
                    // Only the most recently requested text is played. A download finishing for a
                    // replaced text is dropped.
                    if (currentTTSPath == filePath) {
                        runOnUiThread { binding.avatarView.sayByUrl(filePath) }
                    }
                }

                // A failed download is reported as spoken successfully, so the flow moves on
                // instead of waiting for audio that will never play.
                override fun onCacheFail() {
                    runOnUiThread {
                        EvvavelStateMachine.instance.receivedResult(
                            "__avatar_spoken_status",
                            "success"
                        )
                    }
                }
            })

        startAvatarSpeechDownloadTimer()
        urlFileCache!!.cachingFiles(
            AvatarSettings.getEngineId(),
            AvatarSettings.getLanguageId(),
            AvatarSettings.getVoiceId(), speechTexts
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val currentState = EvvavelStateMachine.instance.currentState
        val stateType = currentState?.type

        // Results are mapped by request code. 1202 is sent when returning from app settings after
        // a camera denial. 1222 is the capture started by takePicture.
        when (requestCode) {
            1011 -> if (stateType === StateType.LINK_BUTTON || stateType === StateType.SKIP_LINK) {
                EvvavelStateMachine.instance.receivedResult(
                    "__web_view_result",
                    "success"
                )
            }

            // 1001 serves both the NHS viewer and web links, so the current state type decides
            // which result key is reported.
            1001 -> if (stateType === StateType.NHS_CHOICES) {
                EvvavelStateMachine.instance.receivedResult(
                    "__nhs_viewer_result",
                    "success"
                )
            } else if (stateType === StateType.LINK_BUTTON || stateType === StateType.SKIP_LINK) {
                EvvavelStateMachine.instance.receivedResult(
                    "__web_view_result",
                    "success"
                )
            }

            // Reported as success whatever resultCode is.
            1013 -> EvvavelStateMachine.instance.receivedResult(
                "__dos_locator_with_map_result",
                "success"
            )

            1222 -> if (resultCode == Activity.RESULT_OK) {
                imageCaptureSucceeded()
            } else {
                imageCaptureFailed()
            }

            1221 -> if (stateType === StateType.LINK_BUTTON || stateType === StateType.SKIP_LINK) {
                EvvavelStateMachine.instance.receivedResult(
                    "__web_view_result",
                    "success"
                )
            }

            1202 -> checkCameraPermissionAndTakePicture()
            1121 -> if (resultCode == Activity.RESULT_OK) {
                requestPermissionsForBluetoothDeviceUsage()
            } else {
                EvvavelStateMachine.instance.receivedResult(
                    "__device_status",
                    "failure"
                )
            }

            // resultCode is ignored here. Both location and storage must be granted at return time
            // to report success.
            1201 -> {
                val locationPermissionsGranted = ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) ==
                    PackageManager.PERMISSION_GRANTED
                val externalStoragePermissionsGranted = ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) ==
                    PackageManager.PERMISSION_GRANTED
                if (locationPermissionsGranted && externalStoragePermissionsGranted) {
                    EvvavelStateMachine.instance.receivedResult(
                        "__device_status",
                        "success"
                    )
                } else {
                    EvvavelStateMachine.instance.receivedResult(
                        "__device_status",
                        "failure"
                    )
                }
            }

            else -> {}
        }
    }

    private fun checkCameraPermissionAndTakePicture() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePicture()
        } else {
            // A permanent denial can only be reversed in app settings, so a dialog leads there.
            // Other denials fail the capture at once.
            val request = permissionsBuilder(Manifest.permission.CAMERA).build()
            request.send { result ->
                if (result.allGranted()) {
                    takePicture()
                } else if (result.anyPermanentlyDenied()) {
                    showCameraPermissionsDialog()
                } else {
                    imageCaptureFailed()
                }
            }
        }
    }

    internal fun showCameraPermissionsDialog() {
        val requiredMessage = Localization.getString("PERMISSIONS")
        val openSettingsMessage = Localization.getString("OPEN_SETTINGS")
        val cancelMessage = Localization.getString("CANCEL")
        val message =
            "Camera is turned off. Please give this app access in App Settings > Permissions."
        val builder = createAlertDialogBuilder(requiredMessage, message)
        builder.setPositiveButton(openSettingsMessage) { _, _ ->
            startAppSettingsActivityForResult(
                1202
            )
        }
        builder.setNegativeButton(cancelMessage) { _, _ -> imageCaptureFailed() }
        // Back or outside-tap cancels also report failure, so every dialog path sends a capture
        // result.
        builder.setCancelable(true)
        builder.setOnCancelListener { imageCaptureFailed() }
        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    private fun imageCaptureSucceeded() {
        val res1 = Pair(
            "__capture_result",
            "success"
        )
        // The capture data value is always empty. Only the success flag is sent.
        val res2 = Pair("__capture_data", "")
        EvvavelStateMachine.instance.receivedResult(res1, res2)
    }

    internal fun imageCaptureFailed() {
        // The path is cleared so a later result does not refer to a stale file.
        currentPhotoPath = null
        EvvavelStateMachine.instance.receivedResult(
            "__capture_result",
            "failure"
        )
    }

    internal fun takePicture() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(packageManager)?.also {
                val photoFile: File? = try {
                    LibUtils.createImageFile()
                } catch (ex: IOException) {
                    imageCaptureFailed()
                    null
                }
                photoFile?.also {
                    // Stored before launching so the file location is known when result 1222
                    // arrives.
                    currentPhotoPath = it.absolutePath
                    val photoURI: Uri = FileProvider.getUriForFile(
                        this,
                        "$packageName.fileprovider",
                        it
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, 1222)
                }
            }
        }
    }

    fun onInputTextClick(view: View) {
        handleTextOrVoiceInput(binding.inputTextField.getText().toString()) {
            showSingleButtonDialog(
                Localization.getString("REQUIREDFIELDTITLE"),
                Localization.getString("REQUIREDFIELDMESSAGE"), Localization.getString("OK")
            ) {
                hideKeyboardOnInputFields()
            }
        }
        // The field is cleared after every click, whatever the handler did with the text.
        binding.inputTextField.setText("")
    }

    internal fun onVoiceTextInputSendClick() {
        handleTextOrVoiceInput(binding.inputVoicePanel.text) {
            showSingleButtonDialog(
                Localization.getString("REQUIREDFIELDTITLE"),
                Localization.getString("REQUIREDFIELDMESSAGE"), Localization.getString("OK")
            ) {
                hideKeyboardOnInputFields()
            }
        }
    }

}
