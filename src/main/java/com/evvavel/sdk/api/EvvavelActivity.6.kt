package com.evvavel.sdk.api

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.text.InputType
import android.text.TextUtils
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.dataexecutor.EvvavelDataExecutor
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.logic.ActionExecutor
import com.evvavel.sdk.logic.KeywordManager
import com.evvavel.sdk.logic.StateMachineErrorType
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.PdfViewActivity
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.VoiceTextInputControl
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.ui.recyclerview.ButtonStateAdapter
import com.evvavel.sdk.ui.recyclerview.SpinnerStateAdapter
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.ScreenUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.Calendar
import timber.log.Timber

// Installs the state-machine action executor: it routes each callback to the device manager,
// the views, the viewmodel and the dialogs.
class EvvavelActivity : EvvavelBaseActivity() {

    companion object {
        private val TAG: String = EvvavelActivity::class.java.simpleName
    }

    lateinit var viewModel: EvvavelViewModel
    lateinit var binding: ActivityEvvavelBinding
    var stateImageLoaded = false
    var phoneNumber: String? = null
    var isMuteMode = true

    private var currentLayoutManager: RecyclerView.LayoutManager? = null
    private var currentStateAdapter: RecyclerView.Adapter<*>? = null
    private var itemInPressedStateByVoice = false
    private var evvavelDataExecutor: EvvavelDataExecutor? = null
    private var evvavelDeviceManager: IDeviceManager? = null
    private var transitionToPrevious = false
    private var userInfo: String? = null

    private var currentTTSPath = ""
    private var phrases = ArrayList<String>()
    private var speechRecognizer = SpeechRecognizer()
    private var stateImageUrl = ""
    private var avatarId = -1
    private var avatarIsChanging = false
    private var lastAvatarSpeechText = ""

    private fun setupStateMachine() {
        // Set Json for user info
        if (userInfo.isNullOrEmpty().not()) {
            KeywordManager.setJsonForUserInfo(userInfo)
        }

        // Set data executor
        KeywordManager.setDataExecutor(evvavelDataExecutor)

        // Set callback action executor
        EvvavelStateMachine.getInstance().setActionExecutor(object: ActionExecutor {
            override fun startCapture(captureType: String?, captureQuality: String?) {
                checkCameraPermissionAndTakePicture()
            }

            override fun sendCaptureDataToServer(fileName: String?) {
                Timber.d("%s : %s", TAG, "Unsupported callback sendCaptureDataToServer")
            }

            override fun addPluggabbleWidget(withData: String?) {
                // Null widget data is passed on as an empty string.
                binding.pluggableWidgetControl.open(withData?: "", EvvavelStateMachine.getInstance())
            }

            override fun removePluggableWidget() {
                binding.pluggableWidgetControl.close()
            }

            override fun devicePrepare(
                deviceModel: String?,
                deviceType: String?,
                preparationsType: String?,
            ) {
                // Register the device with the device manager
                val isOk = evvavelDeviceManager?.addDevice(deviceModel, deviceType)
                // The device must be registered first. If the device manager is null, isOk is null
                // and the device is treated as not compatible.
                if (isOk == true) {
                    // Prepare the device
                    evvavelDeviceManager?.devicePrepare(deviceModel, deviceType, preparationsType)
                } else {
                    // A prepare failure is reported under "__device_status", while the other
                    // device calls report under "failure".
                    EvvavelStateMachine.getInstance().receivedResult("__device_status", "PREPARE_NOT_COMPATIBLE")
                }
            }

            override fun deviceScan(
                deviceModel: String?,
                deviceType: String?,
                cancelText: String?,
                timeout: Int,
                progressImageUrl: String?,
            ) {
                // Register the device with the device manager
                val isOk = evvavelDeviceManager?.addDevice(deviceModel, deviceType)
                // The waiting UI is shown before the scan starts. removeDeviceAwait hides it
                // again.
                if (isOk == true) {
                    // Show the device waiting UI
                    showDeviceWaitingUI(cancelText, progressImageUrl)

                    // Scan the device
                    evvavelDeviceManager?.deviceScan(deviceModel, deviceType, cancelText, timeout)
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("failure", "SCAN_INVALID_DEVICE_MODEL_OR_TYPE")
                }
            }

            override fun devicePair(
                deviceModel: String?,
                deviceType: String?,
                cancelText: String?,
                timeout: Int,
                progressImageUrl: String?,
            ) {
                // Register the device with the device manager
                val isOk = evvavelDeviceManager?.addDevice(deviceModel, deviceType)
                if (isOk == true) {
                    // Show the device waiting UI
                    showDeviceWaitingUI(cancelText, progressImageUrl)

                    // Pair the device
                    evvavelDeviceManager?.devicePair(deviceModel, deviceType, cancelText, timeout)
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("failure", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
                }
            }

            override fun deviceStart(
                deviceModel: String?,
                deviceType: String?,
                cancelText: String?,
                timeout: Int,
                progressImageUrl: String?,
            ) {
                // Register the device with the device manager
                val isOk = evvavelDeviceManager?.addDevice(deviceModel, deviceType)
                if (isOk == true) {
                    // Start the device
                    evvavelDeviceManager?.deviceStart(deviceModel, deviceType, cancelText, timeout)
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("failure", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
                }
            }

            override fun deviceRead(
                deviceModel: String?,
                deviceType: String?,
                cancelText: String?,
                timeout: Int,
                progressImageUrl: String?,
            ) {
                // Register the device with the device manager
                val isOk = evvavelDeviceManager?.addDevice(deviceModel, deviceType)
                if (isOk == true) {
                    // Show the device waiting UI
                    showDeviceWaitingUI(cancelText, progressImageUrl)

                    // Reading data from the device
                    evvavelDeviceManager?.deviceRead(deviceModel, deviceType, cancelText, timeout)
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("failure", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
                }
            }

            override fun deviceReset(deviceModel: String?, deviceType: String?) {
                // Register the device with the device manager
                val isOk = evvavelDeviceManager?.addDevice(deviceModel, deviceType)
                if (isOk == true) {
                    // Reset the device
                    evvavelDeviceManager?.deviceReset(deviceModel, deviceType)
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("failure", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
                }
            }

            override fun removeDeviceAwait() {
                // Hide the device waiting or progress UI
                binding.deviceWaitingLayout.root.visibility = View.GONE
            }

            override fun requestBluetoothPermissions() {
                val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                // If Bluetooth is off, the user is asked to turn it on first. The result returns
                // through onActivityResult with this request code. Permissions are requested right
                // away only when the adapter is already on.
                if (!bluetoothAdapter.isEnabled) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableBtIntent, 1121)
                } else {
                    requestPermissionsForBluetoothDeviceUsage()
                }
            }

            override fun addContentLibrary(buttonLabels: ArrayList<String>?, urlParamsJson: String?) {
                // The content library is reported as finished at once, without showing any
                // content.
                EvvavelStateMachine.getInstance().receivedResult("__content_library_finish", "success")
            }

            override fun removeContentLibrary() {

            }

            override fun addButtons(buttonLabels: ArrayList<String>) {
                Timber.d("%s : addButtons : %s", TAG, buttonLabels.toTypedArray().contentToString())
                // phrases is replaced with the labels that are now shown, so it always matches the
                // current list.
                phrases = buttonLabels
                initRecyclerViewForButtonState(buttonLabels)
                loadingInProgress(false)
            }

            override fun addSpinner(spinnerValues: ArrayList<String>) {
                Timber.d("%s : addSpinner : %s", TAG, spinnerValues.toTypedArray().contentToString())
                phrases = spinnerValues
                initRecyclerViewForSpinnerState(spinnerValues)
                loadingInProgress(false)
            }

            override fun addSpinnerMultiselect(
                spinnerValues: ArrayList<String>,
                exclusiveRows: ArrayList<Int>,
            ) {
                Timber.d("%s : addSpinnerMultiselect : %s", TAG, spinnerValues.toTypedArray().contentToString())
                phrases = spinnerValues
                initRecyclerViewForSpinnerMultiselectState(spinnerValues, exclusiveRows)
                loadingInProgress(false)
            }

            override fun didSelectItemAtIndexOnVoiceSelection(index: Int) {
                Timber.d("%s : %s", TAG, "didSelectItemAtIndexOnVoiceSelection : $index")
                val stateType = EvvavelStateMachine.getInstance().currentState.type

                // Voice selections are ignored when nothing matched (-1), while an earlier voice
                // selection is still showing its pressed highlight, or when the current state is
                // VOICE_SELECT or SPEECH_INPUT.
                if (index == -1 || itemInPressedStateByVoice || stateType == StateType.VOICE_SELECT || stateType == StateType.SPEECH_INPUT) {
                    return
                }

                stopRecognition()

                var labelKey = ""
                // The adapters put header rows before the data rows, so the view position is the
                // data index plus the header count. For example, index 2 with one header row is
                // view position 3.
                var recyclerViewPosition = index

                // Any other adapter leaves labelKey empty and uses the index as the view position
                // unchanged.
                when(currentStateAdapter) {
                    is ButtonStateAdapter -> {
                        labelKey = (currentStateAdapter as ButtonStateAdapter).getItemData(index)
                        recyclerViewPosition += (currentStateAdapter as ButtonStateAdapter).getHeadersSize()
                    }
                    is SpinnerStateAdapter -> {
                        labelKey = (currentStateAdapter as SpinnerStateAdapter).getItemData(index)
                        recyclerViewPosition += (currentStateAdapter as SpinnerStateAdapter).getHeadersSize()
                    }
                }

                val selectedItem = currentLayoutManager?.findViewByPosition(recyclerViewPosition)
                selectedItem?.isPressed = true
                // The flag is set before the delay and cleared inside the posted block. This
                // blocks a second voice selection during the 150 ms highlight.
                itemInPressedStateByVoice = true
                val handler = Handler(mainLooper)
                // The 150 ms delay keeps the pressed highlight visible before the lists are
                // hidden.
                handler.postDelayed({
                    selectedItem?.isPressed = false
                    itemInPressedStateByVoice = false

                    binding.recyclerView.visibility = View.GONE
                    binding.alternativeRecyclerView.visibility = View.GONE
                    binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
                    binding.previousAnswerContainer.visibility = View.INVISIBLE
                    hideScrollHint()

                    // The selected index goes back to the state machine only after the answer has
                    // moved up. It is tagged as voice input.
                    moveAvatarTextAndAnswerUp(labelKey) {
                        EvvavelStateMachine.getInstance().receivedResult(
                            "__selected_option_index" to index.toString(),
                            "__input_mode" to "voice"
                        )
                    }
                }, 150)
            }

            override fun addDisplayText(text: String) {
                // Loading is over
                loadingInProgress(false)

                binding.previousAnswerContainer.visibility = View.VISIBLE
                // This is a one-shot flag. It is cleared before returnToPreviousState runs, so a
                // later prompt does not go back again.
                if (transitionToPrevious) {
                    transitionToPrevious = false
                    this@EvvavelActivity.returnToPreviousState()
                }

                // Empty text is still acknowledged so the flow continues. The interim report and
                // the slide-in animation are skipped.
                if (text.isEmpty()) {
                    EvvavelStateMachine.getInstance().receivedResult("__displayed_prompt_text", "success")
                    return
                }

                // Store the interim state
                sendAssessmentInterimReport(false)

                // Any timer left from the previous prompt is stopped before this prompt can start
                // a new one.
                this@EvvavelActivity.stopMuteModeDisplayTextTimer()

                // Place the avatar text off-screen to the right before sliding it in
                binding.avatarSpeakText.x = ScreenUtils.getScreenWidth()

                binding.avatarSpeakText.visibility = View.VISIBLE

                binding.avatarSpeakText.setHtmlText(text)
                // The prompt is acknowledged 200 ms after the text is set, as the 250 ms slide
                // starts, without waiting for the slide to end.
                binding.avatarSpeakText.postDelayed({
                    // Start translate animation
                    binding.avatarSpeakText.animate()
                        .translationX(0f)
                        .setDuration(250)
                        .start()

                    EvvavelStateMachine.getInstance().receivedResult("__displayed_prompt_text", "success")

                    // When not muted, the previous answer controls are hidden once the prompt
                    // shows. When muted, only skip states start the display-text timer.
                    if (!isMuteMode) {
                        binding.previousAnswerContainer.visibility = View.INVISIBLE
                        binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
                    } else if (this@EvvavelActivity.isSkipState()) {
                        this@EvvavelActivity.startMuteModeDisplayTextTimer()
                    }
                }, 200)
            }

            override fun removeDisplayText() {
                Timber.d("%s : %s", TAG, "removeDisplayText")
            }

            override fun addAvatarSpeakText(text: String) {
                // The TTS path is reset for every new speech text.
                currentTTSPath = ""
                lastAvatarSpeechText = text
                // The trim drops every character up to the space character, control characters
                // included, so whitespace-only text counts as empty.
                val textLength = text.trim { it <= ' ' }.length
                // Blank text, or mute mode outside a skip state, is acknowledged at once so the
                // state machine moves on without speech. Mute mode inside a skip state matches
                // neither branch and sends no result from here.
                if (textLength == 0 || (isMuteMode && !this@EvvavelActivity.isSkipState())) {
                    EvvavelStateMachine.getInstance().receivedResult("__avatar_spoken_status", "success")
                } else if (!isMuteMode) {
                    this@EvvavelActivity.avatarSayText(text)
                    // Loading is over
                    loadingInProgress(false)
                }
            }

            override fun stopAvatarSpeaking() {
                Timber.d("%s : %s", TAG, "stopAvatarSpeaking")
            }

            override fun addTextInputField(defaultText: String, inputType: String) {
                Timber.d("%s : addTextInputField : %s : %s", TAG, defaultText, inputType)

                loadingInProgress(false)
                // Input types other than these three keep whatever input type the field had
                // before.
                when(inputType) {
                    "Email" -> binding.inputTextField.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
                    "PhoneNumber" -> binding.inputTextField.inputType = InputType.TYPE_CLASS_PHONE
                    "PostCode" -> binding.inputTextField.inputType = InputType.TYPE_CLASS_TEXT
                }
                binding.inputTextField.setText(defaultText)

                animateInputControls(binding.inputTextPanel) {
                    // Focus the input once it is shown
                    binding.inputTextField.requestFocus()
                }
            }

            override fun removeTextInputField() {
                Timber.d("%s : %s", TAG, "removeTextInputField")
            }

            override fun onTextFieldValidationError(errorMessage: String) {
                Timber.d("%s : %s", TAG, "Unsupported callback onTextFieldValidationError")
            }

            override fun didReceiveDiagnosisData(assetID: String, urgency: String) {
                Timber.d("%s : %s", TAG, "Unsupported callback didReceiveDiagnosisData")
            }

            override fun openSpeechInputStream(matchList: ArrayList<String>) {
                // Loading is over
                loadingInProgress(false)

                phrases = matchList

                binding.inputVoicePanel.clearText()
                // Speech recognition starts only when not muted and the microphone permission is
                // granted. Otherwise the panel is keyboard-only and the input-type buttons are
                // hidden.
                if (!isMuteMode && ActivityCompat.checkSelfPermission(this@EvvavelActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecognition()
                    binding.inputVoicePanel.showKeyboardButton()
                    binding.inputVoicePanel.setInputType(VoiceTextInputControl.InputType.Microphone)
                    animateInputControls(binding.inputVoicePanel)
                } else {
                    binding.inputVoicePanel.hideInputTypeButtons()
                    binding.inputVoicePanel.setInputType(VoiceTextInputControl.InputType.Keyboard)
                    animateInputControls(binding.inputVoicePanel) {
                        // Focus the input once it is shown
                        binding.inputVoicePanel.requestFocus()
                    }
                }
            }

            override fun closeSpeechInputStream() {
                Timber.d("%s : %s", TAG, "closeSpeechInputStream")

                // Clearing phrases here and in removeButtons and removeSpinner leaves no options
                // from a closed input.
                phrases = ArrayList()
                stopRecognition()
                KeyboardUtils.hideKeyboard(this@EvvavelActivity)
                binding.inputVoicePanel.visibility = View.GONE
            }

            override fun openNHSViewer(symptom: String, section: String) {
                // Symptom and section are added as path segments exactly as given. For example,
                // "cough" and "overview" give /self-care/cough/overview.
                val url = "http://self-care.example/self-care/" + symptom + "/" + section
                WebViewActivity.startForResult(this@EvvavelActivity, url, null, true)
            }

            override fun openWebView(url: String, transparency: Float) {
                // The URL is checked for a substring, not an ending. Any URL containing ".pdf"
                // goes to the PDF viewer, and ".pdf" is checked before ".mp4".
                if (url.contains(".pdf")) {
                    PdfViewActivity.startForResult(this@EvvavelActivity, url)
                } else if (url.contains(".mp4")) {
                    // Video file ".mp4"
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.parse(url), "video/*")
                    startActivityForResult(intent, 1221)
                } else {
                    WebViewActivity.startForResult(this@EvvavelActivity, url, null, true)
                }
            }

            override fun askServerForDynamicState(params: ArrayList<String>) {
                viewModel.getDynamicState(params)
            }

            override fun doDynamicState() {
                EvvavelStateMachine.getInstance().receivedResult("__server_response", "success")
            }

            override fun invokeCallback(params: HashMap<String, String>) {
                Timber.d("%s : %s", TAG, "Unsupported callback invokeCallback")
            }

            override fun sendAudioDataToServer(fileName: String?) {
                val byteStream = speechRecognizer.getAudioData()
                // Audio is stored only when a file name is given and the recognizer holds data. If
                // not, nothing is stored and no result is sent.
                if (fileName.isNullOrEmpty().not() && byteStream != null) {
                    viewModel.storeAudioBinary(fileName, byteStream)
                }
            }

            override fun didReceiveErrorInStateMachine(
                errorType: StateMachineErrorType,
                methodName: String,
                errorMessage: String,
            ) {
                Timber.d("%s : %s : %s : %s", TAG, "Unsupported callback didReceiveErrorInStateMachine", methodName, errorMessage)
            }

            override fun saveFinalAssessmentResults(jsonString: String) {
                viewModel.sendAssessmentFinalReport(jsonString)
            }

            override fun doInterimSave() {
                sendAssessmentInterimReport(true)
            }

            override fun doContentLibrarySave(userJson: String?) {

            }

            override fun requestForInnerConversation(conversationID: String) {
                viewModel.requestForInnerConversation(conversationID)
            }

            override fun readHealthData(params: ArrayList<HashMap<String, String>>?) {
                Timber.d("%s : %s", TAG, "Unsupported callback readHealthData")
            }

            override fun finishAssessment() {
                // Save state records
                evvavelDataExecutor?.saveStateRecords()
                evvavelDeviceManager?.handleCancel()
                finishActivityWithResult()
            }

            override fun requestGoogleAuthToken() {
                signInGoogleAccount()
            }

            override fun getCurrentLocation() {
                Timber.d("%s : %s", TAG, "Unsupported callback getCurrentLocation")
            }

            override fun showDosLocatorWithMap() {
                val handler = Handler(mainLooper)
                // The 500 ms delay runs before the service finder opens. If no service finder
                // manager is set, success is reported instead.
                handler.postDelayed({
                    val serviceFinderManager = LibUtils.serviceFinderManager
                    if (serviceFinderManager != null) {
                        serviceFinderManager.startServiceFinderActivity(this@EvvavelActivity, 1013)
                    } else {
                        EvvavelStateMachine.getInstance().receivedResult("__dos_locator_with_map_result", "success")
                    }
                }, 500)
            }

            override fun makePhoneCall(phoneNumber: String) {
                // Devices without telephony get a dialog showing the number instead of the dial
                // prompt.
                if (this@EvvavelActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    val title = "Phone call"
                    val message = "Make call $phoneNumber ?"
                    val buttonYesText = Localization.getString("YES")
                    val buttonNoText = Localization.getString("NO")

                    val dialog = this@EvvavelActivity.createAlertDialogBuilder(title, message).apply {
                        setPositiveButton(buttonYesText) { _, _ ->
                            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
                        }
                        setNegativeButton(buttonNoText) { _, _ -> }
                        setCancelable(true)
                        setOnCancelListener { }
                    }.show()

                    Themes.stylizeDialogButtons(dialog)
                } else {
                    val title = "Phone call"
                    val message = "This device cannot make calls. Please call $phoneNumber"
                    val buttonOk = Localization.getString("OK")

                    this@EvvavelActivity.showSingleButtonDialog(title, message, buttonOk) { }
                }
            }

            override fun addCalendar() {
                val currentDate = Calendar.getInstance()
                val year = currentDate.get(Calendar.YEAR)
                // Calendar.MONTH is zero-based, and DatePicker.updateDate expects a zero-based
                // month, so March is passed as 2.
                val month = currentDate.get(Calendar.MONTH)
                val day = currentDate.get(Calendar.DAY_OF_MONTH)
                binding.inputDatePicker.updateDate(year, month, day)
                animateInputControls(binding.inputDatePanel)
            }

            override fun removeCalendar() {
                binding.inputDatePanel.visibility = View.GONE
            }

            override fun showRateDialog(params: HashMap<String, String>?) {
                // Null params, or app reviews turned off, report APPREVIEW_LATER straight away.
                // When the dialog is shown, this method sends no result.
                if (params != null) {
                    if (LibUtils.readShowAppReview()) {
                        var title = params["ReviewTitle"] ?: ""
                        var message = params["ReviewMessage"] ?: ""

                        // An empty or missing title or message falls back to the localized default
                        // text.
                        if (TextUtils.isEmpty(title)) {
                            title = Localization.getString("RATE_OUR_APP")
                        }
                        if (TextUtils.isEmpty(message)) {
                            message = Localization.getString("IF_YOU_ARE_ENJOYING_OUR_APP")
                        }

                        val buttonNo = Localization.getString("NO_THANKS")
                        val buttonYes = Localization.getString("RATE_NOW")

                        val dialog = this@EvvavelActivity.createAlertDialogBuilder(title, message).apply {
                            setPositiveButton(buttonYes) { _, _ ->
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                            }
                            setNegativeButton(buttonNo) { _, _ -> }
                            // The dialog cannot be cancelled, so it closes only through one of its
                            // two buttons.
                            setCancelable(false)
                        }.show()

                        Themes.stylizeDialogButtons(dialog)
                    } else {
                        EvvavelStateMachine.getInstance().receivedResult("__rate_dialog_result", "APPREVIEW_LATER")
                    }
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("__rate_dialog_result", "APPREVIEW_LATER")
                }
            }

            override fun showImage(imageUrl: String) {
                stateImageUrl = imageUrl
                // stateImageLoaded becomes true only in onSuccess. A failed load leaves it false
                // and shows the tinted error drawable.
                stateImageLoaded = false

                if (stateImageUrl.isNotEmpty()) {
                    Themes.stylizeCircularProgressBar(binding.roundedCornersImage.progressIndicator)
                    binding.roundedCornersImage.root.visibility = View.VISIBLE
                    val errorImage = getDrawable(R.drawable.image_not_available)
                    errorImage?.setTint(Themes.getPrimaryColor())
                    var picasso = Picasso.get().load(stateImageUrl)
                    if (errorImage != null) {
                        picasso = picasso.error(errorImage)
                    }
                    picasso = picasso.fit().centerInside()
                    picasso.into(binding.roundedCornersImage.imageView, object : Callback {
                        override fun onSuccess() {
                            stateImageLoaded = true
                            binding.roundedCornersImage.progressIndicator.visibility = View.GONE
                        }

                        override fun onError(e: Exception?) {
                            binding.roundedCornersImage.progressIndicator.visibility = View.GONE
                        }
                    })
                }

                // The image state is acknowledged right away, without waiting for the load, and
                // also when the URL is empty.
                EvvavelStateMachine.getInstance().receivedResult("__image_display", "success")
            }

            override fun removeImage() {
                binding.roundedCornersImage.root.visibility = View.GONE
                binding.roundedCornersImage.imageView.setImageResource(android.R.color.transparent)
                hideScrollHint()
                stateImageUrl = ""
            }

            override fun playVideo(videoUrl: String) {
                // Video states are acknowledged at once, without playback.
                EvvavelStateMachine.getInstance().receivedResult("__video_display", "success")
            }

            override fun stopPlayingVideo() {

            }

            override fun updateProgressBar(progress: Float) {
                Timber.d("%s : %s", TAG, "Unsupported callback updateProgressBar")
            }

            override fun updateLiveTranscript(
                liveTranscript: String,
                match: String,
                matchedWords: ArrayList<String>,
            ) {
                Timber.d("%s : %s", TAG, "Unsupported callback updateLiveTranscript")
            }

            override fun setAvatarType(avatarID: Int, voiceID: Int, languageID: Int, voiceEngine: Int) {
                // The voice settings are updated on every call, even when the avatar id is
                // unchanged.
                AvatarSettings.setAvatarVoice(voiceEngine.toString(), languageID.toString(), voiceID.toString())
                // A new avatar is loaded only when the id changes, and that path sends no result
                // from here. If the id is the same, an empty result map is sent at once.
                if (avatarId != avatarID) {
                    avatarId = avatarID
                    runOnUiThread {
                        avatarIsChanging = true
                        binding.avatarView.loadAvatarByUrl(AvatarSettings.getUrlById(avatarId))
                    }
                } else {
                    EvvavelStateMachine.getInstance().receivedResult(HashMap<String, String>())
                }
            }

            override fun setAvatarSize(avatarSize: String) {
                // Avatar size is not supported, only report an empty result
                EvvavelStateMachine.getInstance().receivedResult(HashMap<String, String>())
            }

            override fun showModalAlert(buttonLabels: ArrayList<String>, message: String) {
                Timber.d("%s : %s", TAG, "Unsupported callback showModalAlert")
            }

            override fun removeButtons() {
                Timber.d("%s : %s", TAG, "removeButtons")

                binding.recyclerView.visibility = View.GONE
                binding.alternativeRecyclerView.visibility = View.GONE
                phrases = ArrayList()
                hideScrollHint()
                stopRecognition()
            }

            override fun removeSpinner() {
                Timber.d("%s : %s", TAG, "removeSpinner")

                binding.recyclerView.visibility = View.GONE
                binding.alternativeRecyclerView.visibility = View.GONE
                binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
                phrases = ArrayList()
                hideScrollHint()
                stopRecognition()
            }
        })
    }
}
