/*
 * Runs one conversation screen against the shared EvvavelStateMachine singleton. onCreate reads
 * the intent extras and wires the views; when online with conversations present, it creates a
 * session ID, data executor and TTS file cache, then settles the audio mode. When the view model
 * delivers the conversation JSON, setupStateMachine installs an ActionExecutor whose callbacks
 * draw prompts, lists, inputs and device screens, and setupAvatar starts the avatar, whose load
 * starts the procedure. Each answer is animated upward by moveAvatarTextAndAnswerUp and then sent
 * through receivedResult, which drives the next callback. Mute mode, the current adapter and the
 * pending TTS path are shared by most of these paths.
 */
package com.evvavel.sdk.api

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.DatePicker
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.content.PermissionChecker
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.sdk.BuildConfig
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.dataexecutor.EvvavelDataExecutor
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.dpToPx
import com.evvavel.sdk.extensions.fromHtml
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.extensions.startHeartBeatAnimation
import com.evvavel.sdk.extensions.stopAllAnimations
import com.evvavel.sdk.extensions.stripHtmlTags
import com.evvavel.sdk.logic.ActionExecutor
import com.evvavel.sdk.logic.KeywordManager
import com.evvavel.sdk.logic.StateMachineErrorType
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.EvvavelAvatarView
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.PdfViewActivity
import com.evvavel.sdk.ui.VoiceTextInputControl
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.ui.recyclerview.ButtonStateAdapter
import com.evvavel.sdk.ui.recyclerview.MultiselectItem
import com.evvavel.sdk.ui.recyclerview.SpinnerMultiselectStateAdapter
import com.evvavel.sdk.ui.recyclerview.SpinnerStateAdapter
import com.evvavel.sdk.utils.AvatarAnimation
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.ExtendedDataHolder
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.MarshMallowPermission
import com.evvavel.sdk.utils.ScreenUtils
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.utils.URLFileCache
import com.evvavel.sdk.utils.VolumeChangeHelper
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.extension.send
import com.fondesa.kpermissions.request.PermissionRequest
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse
import com.google.api.client.googleapis.util.Utils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Subclass of EvvavelBaseActivity which displays state information to the user, and
 * allows them to answer prompts by selecting buttons, spinner items and multiselect items.
 */
class EvvavelActivity : EvvavelBaseActivity() {
    /**
     * Holds the intent extra keys read in onCreate, the result extra keys set before finishing,
     * the request codes matched in onActivityResult, and animation timings in milliseconds. The
     * init block loads the native library when the class is first initialized, before any instance
     * exists.
     */
    companion object {
        // GLOBAL_CONSTANTS
        const val ASSESSMENT_INDEX = "com.evvavel.sdk.ASSESSMENT_INDEX"
        /**
         * A procedure ID passed here is used as is; only when it is absent or empty does onCreate
         * ask the state machine for the procedure at ASSESSMENT_INDEX.
         */
        const val ASSESSMENT_PROCEDURE_ID = "com.evvavel.sdk.ASSESSMENT_PROCEDURE_ID"
        /**
         * Result extra set to true by onSymptomCheckerOutcomeResult when the view model reports
         * shouldUpdateConversationsList; that method writes the same key as a string literal, so
         * both must stay equal.
         */
        const val UPDATE_CONVERSATIONS_LIST_EXTRA = "UPDATE_CONVERSATIONS_LIST_EXTRA"
        /**
         * Result extra set to true by onSessionExpired, after any device work is cancelled and
         * before the activity finishes.
         */
        const val SESSION_EXPIRED_EXTRA = "SESSION_EXPIRED_EXTRA"
        /**
         * Result extra set to true when onCreate finds the stored conversations JSON empty and
         * finishes at once with RESULT_OK.
         */
        const val ASSESSMENT_IS_EMPTY_EXTRA = "ASSESSMENT_IS_EMPTY_EXTRA"
        /**
         * Read as an input extra with -1 as default, where any value not above 0 means no avatar
         * choice; it is also written back into the outcome result, so a caller sees an avatar
         * switched by setAvatarType.
         */
        const val AVATAR_ID_EXTRA = "AVATAR_ID_EXTRA"
        const val ASSESSMENT_REQUEST = 1021

        /**
         * Boolean extra, false when absent, handed straight to the state machine's
         * setAnonymousMode when the session is created.
         */
        const val ANONYMOUS_MODE = "com.evvavel.sdk.ANONYMOUS_MODE"
        /**
         * Optional JSON string given to KeywordManager in setupStateMachine; null or empty values
         * are not passed on.
         */
        const val USER_INFO = "com.evvavel.sdk.USER_INFO"
        /**
         * When true, the menu back button is hidden and goPreviousState ignores every request, so
         * the conversation can only go forward or exit.
         */
        const val DISABLE_BACK_BUTTON = "com.evvavel.sdk.DISABLE_BACK_BUTTON"

        /**
         * The three accepted values of DEFAULT_AUDIO_EXTRA; checkAudioMode matches the same
         * literals inside processDefaultAudioParam.
         */
        const val DEFAULT_AUDIO_ON = "on"
        const val DEFAULT_AUDIO_ASK = "ask"
        const val DEFAULT_AUDIO_OFF = "off"

        /**
         * Membership list that decides whether the audio extra overrides the host-app default; a
         * value outside it is ignored entirely.
         */
        private val DEFAULT_AUDIO_ARRAY = arrayOf(DEFAULT_AUDIO_ASK, DEFAULT_AUDIO_OFF, DEFAULT_AUDIO_ON)

        /**
         * Per-launch audio mode hint; it only applies when no mute choice has been saved by an
         * earlier launch or dialog answer.
         */
        const val DEFAULT_AUDIO_EXTRA = "com.evvavel.sdk.DEFAULT_AUDIO_EXTRA"
        /**
         * Names the host app; onCreate defaults it to HOST_APP_SDK, and checkAudioMode unmutes for
         * the SDK and EVVAVEL hosts and asks the user for ASKFIRST.
         */
        const val HOST_APP_EXTRA = "com.evvavel.sdk.HOST_APP_EXTRA"
        const val HOST_APP_EVVAVEL = "HOST_APP_EVVAVEL"
        const val HOST_APP_SDK = "HOST_APP_SDK"
        const val HOST_APP_ASKFIRST = "HOST_APP_ASKFIRST"

        // CONSTANTS
        private const val AVATAR_FRACTIONAL_HEIGHT = 0.45
        /**
         * A getter, so the URL follows the API base URL at the time of each read; openNHSViewer
         * appends the symptom and section as raw path segments.
         */
        private val NHS_SELF_CARE_URL: String get() = "${EvvavelApi.baseUrl}self-care/"

        /**
         * Target alpha of the scroll indicator fade-in; hideScrollHint fades it back to 0 and only
         * then makes it invisible.
         */
        private const val SCROLL_HINT_ALPHA = 0.7f
        /**
         * Request code for the system Bluetooth-enable prompt; on RESULT_OK onActivityResult moves
         * on to the location and storage permission check, otherwise it reports device failure.
         */
        private const val REQUEST_ENABLE_BT = 1121
        private const val APP_SETTINGS_REQUEST_FOR_BT = 1201
        /**
         * Request code used when returning from app settings after a permanent camera denial; its
         * result re-runs the whole camera permission check.
         */
        private const val APP_SETTINGS_REQUEST_FOR_CAM = 1202
        /**
         * Request code for the external video player; on return, link and skip-link states report
         * web view success.
         */
        private const val VIDEO_VIEW_ACTIVITY = 1221
        /**
         * Request code of the camera capture started by takePicture; RESULT_OK reports capture
         * success, anything else reports failure.
         */
        private const val IMAGE_CAPTURE_REQUEST = 1222
        /**
         * Delay after the HTML prompt is set before addDisplayText slides it in and reports the
         * prompt as displayed.
         */
        private const val HTML_PREPARATION_TIME = 200L
        /**
         * Duration of the previous-answer container moving to its top position in
         * moveAvatarTextAndAnswerUp.
         */
        private const val TOP_LOCATION_ANIMATION_TIME = 300L
        /**
         * Used both as the start delay and as the duration in animateInputControls, so a control
         * is fully shown about 500 ms after it is requested.
         */
        private const val INPUT_CONTROLS_ANIMATION_TIME = 250L
        /**
         * Duration of the slide-in of a new prompt from the right screen edge in addDisplayText.
         */
        private const val MOVE_TEXT_APPEAR_ANIMATION_TIME = 250L
        /**
         * Fade-in duration shared by the previous answer button and the refilled previous-answer
         * container.
         */
        private const val ANSWERS_ALPHA_ANIMATION_TIME = 250L
        private const val SCROLL_HINT_ANIMATION_TIME = 250L
        /**
         * How long an item chosen by voice stays pressed before the lists hide and the answer
         * moves up.
         */
        private const val VOICE_SELECTION_HIGHLIGHT_TIME = 150L
        /**
         * Target offset in pixels: the previous-answer container is translated to this value minus
         * the height of its text and button, so taller content ends higher. For example, 100 px of
         * text and 50 px of button give a translation of 100.
         */
        private const val TOP_POSITION_OF_PREVIOUS_ANSWER = 250
        /**
         * Request code for the service finder; any result code is reported to the state machine as
         * map locator success.
         */
        private const val SERVICE_FINDER_ACTIVITY = 1013
        /**
         * Alpha given to the previous prompt as it is copied into the previous-answer area,
         * dimming it below the new prompt.
         */
        private const val ALPHA_ANIMATION_MOVE_TEXT_UP = 0.3f
        /**
         * Delay before showDosLocatorWithMap opens the service finder or, without a service finder
         * manager, reports success.
         */
        private const val DOS_LOCATOR_DELAY = 500L
        /**
         * If the avatar has not started speaking within this many milliseconds of avatarSayText,
         * the failure dialog appears; onSpeechStarted cancels the timer.
         */
        private const val DOWNLOAD_FAILED_TIMEOUT = 8000L

        /**
         * Request code used when returning from app settings after a permanent location or storage
         * denial; onActivityResult re-reads both permissions.
         */
        private const val PERMISSION_REQ_CODE_APP_SETTINGS = 1201

        /**
         * Scope requested during Google sign-in so that the server auth code can be exchanged for
         * an access token with fitness read access.
         */
        private const val FITNESS_ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read"

        private val TAG = EvvavelActivity::class.java.simpleName

        /**
         * Runs in the companion's static initializer, so the native state machine library is
         * loaded before any activity instance exists; a failed load makes class initialization
         * fail.
         */
        init {
            System.loadLibrary("nativestatemachine")
        }
    }

    /**
     * Set in onCreate before any listener is attached; every view access in this class goes
     * through it, so no callback may run before setContentView.
     */
    internal lateinit var binding: ActivityEvvavelBinding
    /**
     * Activity-scoped view model; it survives configuration changes, and its LiveData events are
     * handled in setViewModelObservers.
     */
    internal lateinit var viewModel: EvvavelViewModel
    /**
     * Handed to KeywordManager in setupStateMachine and asked to save state records when the
     * assessment ends by exit or by finishAssessment.
     */
    private var evvavelDataExecutor: EvvavelDataExecutor? = null
    /**
     * The adapter of the current list state. Its runtime type decides how clicks and voice
     * selections map to labels, and the init methods for buttons and multiselect reuse it only
     * when the type already matches.
     */
    private var currentStateAdapter: RecyclerView.Adapter<*>? = null
    /**
     * Layout manager paired with currentStateAdapter; voice selection uses it to find the item
     * view to show as pressed.
     */
    private var currentLayoutManager: RecyclerView.LayoutManager? = null
    private lateinit var marshMallowPermission: MarshMallowPermission
    /**
     * Taken from LibUtils.deviceManager; when null, every device callback of the action executor
     * reports its incompatible or invalid result instead of doing device work.
     */
    private var evvavelDeviceManager: IDeviceManager? = null
    /**
     * Builds and caches TTS audio files for the avatar; avatarSayText and the avatar error handler
     * dereference it with !!, so both require the online setup path of onCreate.
     */
    private var urlFileCache: URLFileCache? = null

    /**
     * Latches true once the content has been at the bottom; while true, updateScrollHintVisibility
     * never shows the hint. animateInputControls resets it for every new control.
     */
    private var scrollViewWasAtTheBottom = false
    private var isAvatarAnimating = false
    /**
     * True while the pause overlay is up; muting, back and exit first fade the overlay out, and
     * onStop and onStart skip their audio handling while it is set.
     */
    private var isAvatarPaused = false
    /**
     * Set by goPreviousState and cleared by the next addDisplayText, which then closes the input
     * panels; while set, further back requests are ignored.
     */
    private var transitionToPrevious = false
    /**
     * Absolute path of the file handed to the camera app; cleared when a capture fails.
     */
    private var currentPhotoPath: String? = null
    /**
     * Set only by the image load success callback and reset when a new image is requested;
     * openZoomImageView refuses to open until it is true.
     */
    internal var stateImageLoaded = false
    /**
     * Set when the avatar finishes loading while the activity is stopped; onStart then starts the
     * procedure instead of onAvatarLoaded.
     */
    private var readyToLoadAssessment = AtomicBoolean(false)
    private lateinit var volumeChangeHelper: VolumeChangeHelper
    /**
     * Index from ASSESSMENT_INDEX, used only when no procedure ID was passed in the intent.
     */
    private var assessmentIndex = 0
    /**
     * Procedure to run; passed to startWithProcedureID and used as the key for the per-procedure
     * conversation JSON and TTS parameters.
     */
    internal var procedureId = ""
    /**
     * True while a voice-chosen item is shown pressed; further voice selections are ignored until
     * the highlight ends.
     */
    private var itemInPressedStateByVoice = false
    /**
     * Starts true and is settled by checkAudioMode; true means the avatar is shown small and
     * silent, and prompts are read as text instead of spoken.
     */
    internal var isMuteMode = true
    /**
     * URL of the current state image, empty when there is none; button states show it as a list
     * header and the zoom viewer needs it.
     */
    private var stateImageUrl = ""
    /**
     * A value not above 0 makes onPageLoaded fall back to the state machine's avatar code and then
     * to the default avatar URL.
     */
    private var avatarId = -1
    internal var phoneNumber: String? = null
    private var anonymousMode = false
    private var userInfo: String? = null
    private var disableBackButton = false
    /**
     * Last text given to addAvatarSpeakText, kept even in mute mode so that unmuting, resuming
     * after exit and avatar zoom-in can speak it again.
     */
    private var lastAvatarSpeechText = ""
    /**
     * Position of the tapped button or spinner item, sent later as __selected_option_index.
     */
    private var selectedPosition = -1
    /**
     * Comma-separated indices of the submitted multiselect items, for example "0,3", sent as
     * __selected_indices_array.
     */
    private var selectIndicesStr = ""

    /**
     * Set when setAvatarType loads a different avatar; onAvatarLoaded clears it and sends an empty
     * result to the state machine.
     */
    private var avatarIsChanging = false

    private val avatarAnim = AvatarAnimation()
    /**
     * Becomes true on the first onAvatarLoaded; avatar errors reported before that are ignored by
     * the error handler.
     */
    private val isAvatarLoaded = AtomicBoolean(false)
    /**
     * Mirrors the progress bar state; goPreviousState refuses to go back while it is true.
     */
    private val loadingProgressFlag = AtomicBoolean(false)
    /**
     * Connected only in setupSpeechRecognizer, which runs when microphone permission is granted;
     * startRecognition checks isConnected before listening.
     */
    private var speechRecognizer = SpeechRecognizer()
    /**
     * Current answer labels, passed to the recognizer as phrase hints; reset to an empty list when
     * lists or speech input are removed.
     */
    private var phrases = ArrayList<String>()
    /**
     * Main-thread handler holding the speech download timeout; stopping it removes all its pending
     * callbacks at once.
     */
    private val avatarSpeechDownloadTimer = Handler(Looper.getMainLooper())
    /**
     * Path of the TTS file the avatar should speak now; a cache callback for any other path is
     * ignored, so clearing it drops playback of a pending download.
     */
    private var currentTTSPath = ""
    /**
     * Name generated for the current recording and sent as __audio_data; empty when the recognizer
     * is not connected.
     */
    private var audioFilename = ""
    /**
     * Main-thread handler for the mute-mode reading delay that moves a skip-state prompt up.
     */
    private val muteModeDisplayTextTimer = Handler(Looper.getMainLooper())

    // Read from intent extra
    private var defaultAudioExtra = ""
    private var hostApp = ""

    /**
     * Set when startWithProcedureID is called and cleared in onDestroy; speech stopping, state
     * resets and the final report only act while it is true.
     */
    internal val isAssessmentStarted = AtomicBoolean(false)
    /**
     * True between onStop and onStart; lets onAvatarLoaded defer starting the procedure to
     * onStart.
     */
    private var isAssessmentPaused = AtomicBoolean(false)

    /**
     * Screen height available to content, read once when the activity object is constructed.
     */
    private val availableScreenHeight = ScreenUtils.availableScreenHeight
    /**
     * Avatar area height, 45% of the available height, for example 900 px out of 2000 px; also
     * used for the pause button area and the spinner avatar header.
     */
    private var avatarHeight = (availableScreenHeight * AVATAR_FRACTIONAL_HEIGHT).toInt()
    /**
     * The remaining 55% of the height; animateInputControls starts each control this far down, so
     * with 2000 px a control slides up from y = 1100.
     */
    private val contentHeight = (availableScreenHeight * 0.55).toInt()

    /**
     * Order matters here: the view model observers are attached before the session exists, and the
     * audio mode is decided only after the microphone permission answer, so the speech recognizer
     * is connected before the audio-mode callback runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflating and setting the content view must come before any binding access below.
        binding = ActivityEvvavelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(EvvavelViewModel::class.java)
        setViewModelObservers()

        // Keeps the screen on for the whole conversation; pan mode shifts the window instead of
        // resizing it when the keyboard opens.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        assessmentIndex = intent.getIntExtra(ASSESSMENT_INDEX, 0)
        procedureId = intent.getStringExtra(ASSESSMENT_PROCEDURE_ID) ?: ""
        defaultAudioExtra = intent.getStringExtra(DEFAULT_AUDIO_EXTRA) ?: ""
        // A missing host defaults to the SDK host, which checkAudioMode treats as unmuted when
        // nothing else decides.
        hostApp = intent.getStringExtra(HOST_APP_EXTRA) ?: HOST_APP_SDK
        avatarId = intent.getIntExtra(AVATAR_ID_EXTRA, -1)
        anonymousMode = intent.getBooleanExtra(ANONYMOUS_MODE, false)
        userInfo = intent.getStringExtra(USER_INFO)
        disableBackButton = intent.getBooleanExtra(DISABLE_BACK_BUTTON, false)

        volumeChangeHelper = VolumeChangeHelper(this)
        // Dropping the system volume to zero forces mute mode, but raising it again never unmutes
        // on its own.
        volumeChangeHelper.registerVolumeChangeListener { volume ->
            if (volume == 0) {
                if (!isMuteMode) {
                    muteAvatar()
                }
            }
        }

        marshMallowPermission = MarshMallowPermission(this)

        // The keyboard starts hidden; text and voice panels request focus only once they are
        // shown.
        KeyboardUtils.hideKeyboard(this)

        // The date picker starts at today and its Done button is wired here, even for
        // conversations with no date state.
        setupDatePicker()

        // Both listening pulse views start hidden and stopped.
        pulsatorOff()

        // Scrolling the main view and scrolling the alternative list both re-evaluate the scroll
        // hint and the multiselect continue button.
        binding.mainScrollView.setOnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            onScrollChanged(view as NestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY)
        }

        binding.alternativeRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateScrollHintVisibility()
            }
        })


        binding.mainScrollableContainer.setMinHeight(availableScreenHeight)
        binding.avatarSpeakText.htmlText = ""
        // The previous-answer area starts hidden; tapping it goes back one state through
        // goPreviousState.
        binding.previousAnswerContainer.visibility = View.INVISIBLE
        binding.previousAnswerContainer.setOnClickListener { view ->
            onBackClicked(view)
        }
        // Tapping the state image opens the zoom viewer, which does nothing until the image has
        // loaded.
        binding.roundedCornersImage.root.setOnClickListener { view ->
            onZoomClicked(view)
        }
        binding.scrollIndicator.setOnClickListener { view ->
            onScrollIndicatorClicked(view)
        }
        // Keyboard actions of the text field are filtered by onEditorAction before any answer is
        // sent.
        binding.inputTextField.setOnEditorActionListener { view, actionId, event ->
            onEditorAction(view, actionId, event)
        }

        binding.inputVoicePanel.setOnSubmitListener(SubmitAction(this))
        binding.inputVoicePanel.setOnSwitchedToKeyboardListener(SwitchToKeyboardAction(this))
        // Switching the voice panel to microphone starts listening only when recording permission
        // is already held; no permission request is made here.
        binding.inputVoicePanel.setOnSwitchedToMicrophoneListener {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startRecognition()
            }
        }

        // The fixed continue button below multiselect lists submits through the current adapter
        // when it is a multiselect adapter.
        binding.multiselectContinueButtonContainer.submitButton.setText(Localization.getString("CONTINUE"))
        binding.multiselectContinueButtonContainer.submitButton.setOnClickListener { view ->
            onSubmitClicked(view)
        }

        // The touch listener returns false, so the avatar view still receives the event after the
        // hit test.
        binding.avatarView.setOnTouchListener { view, event ->
            onAvatarTouched(view, event)
        }

        // The avatar container height is fixed from the value computed at construction.
        binding.avatarViewContainer.layoutParams.height = avatarHeight

        // The back button is hidden when the caller disabled back navigation; goPreviousState
        // checks the same flag.
        binding.conversationMenu.setBackButtonVisibility(!disableBackButton)
        binding.conversationMenu.setVersionText("Evvavel Android 3.13.1")
        // When paused, the overlay fades out first and speech is stopped and the state reversed
        // only in its end action, about 200 ms later.
        binding.conversationMenu.onBackListener {
            if (isAvatarPaused) {
                hidePauseOverlay {
                    stopAvatarSpeech()
                    goPreviousState()
                }
            } else {
                stopAvatarSpeech()
                goPreviousState()
            }
        }
        // Exit from the menu asks for confirmation in the same way as the system back key.
        binding.conversationMenu.onExitListener { onExitButtonClick() }

        binding.conversationMenu.onMuteListener {
            muteAvatar()
        }

        binding.conversationMenu.onUnmuteListener {
            unmuteAvatar()
        }

        // Tapping anywhere on the pause overlay fades it out and then resumes the paused audio.
        binding.conversationPauseOverlay.setOnClickListener { view ->
            onResumeClicked(view)
        }

        // The overlay's button area matches the avatar height.
        binding.conversationPauseOverlayButtonContainer.layoutParams.height = avatarHeight


        binding.deviceWaitingLayout.cancelButton.setOnClickListener { view ->
            onDeviceCancelClicked(view)
        }
        // Offline or with empty conversations, none of the session setup below runs.
        // evvavelDataExecutor and urlFileCache stay null on those paths.
        if (!LibUtils.isInternetOnline()) {
            // Network error
            showSingleButtonDialog(
                Localization.getString("CONNECTION_ERROR"),
                Localization.getString("ERROR_NO_NETWORK_MESSAGE"),
                Localization.getString("OK"),
                NoNetworkAction(this)
            )
        } else {
            // An empty conversations JSON ends the activity at once, returning RESULT_OK with
            // ASSESSMENT_IS_EMPTY_EXTRA.
            if (TextUtils.isEmpty(ConversationsAndSettings.conversationsJSON)) {
                val backIntent = Intent()
                backIntent.putExtra(ASSESSMENT_IS_EMPTY_EXTRA, true)
                setResult(Activity.RESULT_OK, backIntent)
                finishActivityAnimated()
            } else {
                // A fresh random ID per launch; the same ID is given to LibUtils, the state
                // machine and the data executor.
                val sessionID = UUID.randomUUID().toString()
                LibUtils.conversationSessionID = sessionID
                EvvavelStateMachine.instance.sessionID = sessionID
                EvvavelStateMachine.instance.setAnonymousMode(anonymousMode)
                evvavelDataExecutor = EvvavelDataExecutor(sessionID, this)

                // A caller-supplied procedure ID wins; the index lookup only runs when it is
                // empty.
                if (procedureId.isEmpty()) {
                    procedureId =
                        EvvavelStateMachine.instance.getProcedureIdAtIndex(assessmentIndex)
                }

                // The TTS endpoint comes from the state machine's endpoint URL parameter plus an
                // optional suffix when that URL is non-empty; otherwise it falls back to the API
                // base URL followed by "tts?".
                val urlFromStateMachine =
                    EvvavelStateMachine.instance.oddcastEndpointParams.get("__oddcast_endpoint_url") as String?
                val urlSuffix =
                    EvvavelStateMachine.instance.oddcastEndpointParams.get("__oddcast_suffix") as String?

                val oddcastEndpoint = if (urlFromStateMachine.isNullOrEmpty()) {
                    "${EvvavelApi.baseUrl}tts?"
                } else {
                    "$urlFromStateMachine${urlSuffix ?: ""}"
                }

                urlFileCache = URLFileCache(oddcastEndpoint, LibUtils.applicationContext, null)
                evvavelDeviceManager = LibUtils.deviceManager
                // The device manager is optional; when present it is bound to the state machine
                // and this activity before setupStateMachine can route device callbacks to it.
                if (evvavelDeviceManager != null) {
                    evvavelDeviceManager!!.initialize(EvvavelStateMachine.instance, this)
                }

                // The pluggable widget is preloaded here, before any addPluggabbleWidget callback
                // can open it.
                binding.pluggableWidgetControl.preload()
                // The recognizer is set up only when microphone permission is granted, but the
                // audio-mode decision runs on both outcomes, after the permission answer.
                checkRecordAudioPermission { isGranted ->
                    if (isGranted) {
                        setupSpeechRecognizer()
                    }
                    checkAudioMode(AudioModeResultAction(this))
                }
            }
        }

        // Theme colors are applied on every path, including the offline and empty-conversation
        // ones.
        applyThemeColors()
    }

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

    /**
     * Done and unspecified IME actions submit the typed text and return true to consume the event;
     * other actions return false and keep their default handling.
     */
    private fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
            onInputTextClick(null)
            true
        } else
            false
    }

    /**
     * Only a multiselect adapter can submit; with any other adapter the click does nothing.
     */
    private fun onSubmitClicked(view: View) {
        (currentStateAdapter as? SpinnerMultiselectStateAdapter)?.triggerSubmit()
    }

    /**
     * Raw screen coordinates are used because the hit rectangle comes from getLocationOnScreen;
     * only ACTION_UP inside the rectangle counts as a tap.
     */
    private fun onAvatarTouched(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if (isInsideAvatarBounds(event.rawX.toInt(), event.rawY.toInt())) {
                avatarWebViewClicked()
            }
        }
        return false
    }

    private fun onResumeClicked(v: View) {
        hidePauseOverlay(::resumeAvatarSpeech)
    }

    private fun onDeviceCancelClicked(v: View) {
        handleDeviceCancel()
    }

    /**
     * Decides mute mode in priority order: a saved choice, then the intent extra, then the host
     * app; a silent device volume overrides all of them. onResult runs once on every path, after
     * the dialog answer when the dialog is shown.
     */
    private fun checkAudioMode(onResult: () -> Unit) {
        var askDialog = false

        // Maps the three accepted values; it is only called with a value already found in
        // DEFAULT_AUDIO_ARRAY.
        fun processDefaultAudioParam(defaultAudioExtra: String) {
            when (defaultAudioExtra) {
                "on" -> isMuteMode = false
                "off" -> isMuteMode = true
                "ask" -> askDialog = true
            }
        }

        // A previously saved choice always wins over the extra and the host app.
        if (LibUtils.hasIsMuteMode()) {
            isMuteMode = LibUtils.readIsMuteMode()
        } else {
            if (defaultAudioExtra in DEFAULT_AUDIO_ARRAY) {
                processDefaultAudioParam(defaultAudioExtra)
            } else {
                // Unknown host names leave mute mode at its initial true without asking.
                when (hostApp) {
                    "HOST_APP_SDK", "HOST_APP_EVVAVEL" -> isMuteMode =
                        false
                    "HOST_APP_ASKFIRST" -> askDialog = true
                }
            }
        }

        // Silent volume forces mute without saving it, so any saved choice is left untouched.
        if (volumeChangeHelper.currentVolume == 0) {
            isMuteMode = true
            onResult.invoke()
        } else if (askDialog) {
            val message = Localization.getString("AUDIO_ASK_PROMPT")
            val withoutAudioLabel =
                Localization.getString("AUDIO_ASK_WITHOUT")
            val withAudioLabel =
                Localization.getString("AUDIO_ASK_WITH")

            // The dialog has an empty title; its positive button means without audio and its
            // negative button means with audio.
            val builder = createAlertDialogBuilder("", message)

            // Both buttons save the choice, so later launches take the saved branch and skip the
            // dialog.
            builder.setPositiveButton(withoutAudioLabel) { dialogInterface: DialogInterface, which: Int ->
                isMuteMode = true
                LibUtils.saveIsMuteMode(isMuteMode)
                onResult.invoke()
            }

            builder.setNegativeButton(withAudioLabel) { dialogInterface: DialogInterface, which: Int ->
                isMuteMode = false
                LibUtils.saveIsMuteMode(isMuteMode)
                onResult.invoke()
            }

            // Not cancellable, so onResult only runs after one of the two buttons is pressed.
            builder.setCancelable(false)
            val dialog = builder.show()
            Themes.stylizeDialogButtons(dialog)
        } else
            onResult.invoke()
    }

    /**
     * Each LiveData event is observed with this activity as lifecycle owner, so the handlers run
     * on the main thread only while the activity is active.
     */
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
        // The interim report reply is copied before procedure_name is added, so the observed map
        // is not modified; the copy is stored as data of the visible state and the state machine
        // jumps to the actions tag.
        viewModel.onInterimReportSuccess.observe(this) {
            val map = HashMap(it)
            map["procedure_name"] =
                "symptom_checker_result"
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

    /**
     * Runs when the view model posts the outcome after an exit or finish: it sets the result
     * intent, composes the result JSON and finishes the activity.
     */
    private fun onSymptomCheckerOutcomeResult(outcomeResult: String) {
        val result = Intent()
        result.putExtra("AVATAR_ID_EXTRA", avatarId)
        if (viewModel.shouldUpdateConversationsList) {
            result.putExtra("UPDATE_CONVERSATIONS_LIST_EXTRA", true)
        }
        setResult(Activity.RESULT_OK, result)

        // No full result is composed if the assessment never started, so the caller then gets no
        // result JSON.
        var resultJson = if (isAssessmentStarted.get())
            EvvavelStateMachine.getInstance().composeFullAssessmentResultJson(false)
        else
            ""

        // The outcome JSON is nested under outcomeResult; if either string fails to parse, the
        // plain result JSON is kept unchanged.
        if (resultJson.isNotEmpty() && outcomeResult.isNotEmpty()) {
            try {
                val json = JSONObject(resultJson)
                json.put("outcomeResult", JSONObject(outcomeResult))
                resultJson = json.toString()
            } catch (ignored: Exception) {}
        }

        // The result JSON is handed over through ExtendedDataHolder under "result" rather than
        // inside the result intent.
        if (resultJson.isNotEmpty()) {
            ExtendedDataHolder.getInstance().putExtra("result", resultJson)
        }

        finishActivityAnimated()
    }

    /**
     * On success the conversation JSON is stored for this procedure, voice settings are applied if
     * present, and the action executor is installed before the avatar starts, since the avatar
     * load starts the procedure. An error result finishes the activity.
     */
    private fun onGetConversationResult(result: EvvavelViewModel.Result<String>) {
        if (result is EvvavelViewModel.Result.Success) {
            EvvavelStateMachine.getInstance()
                .setAssessmentJsonForProcedureID(procedureId, result.data)

            // load TTS info for voice params, if it exists
            val ttsParams = EvvavelStateMachine.getInstance().getTTSParamsForProcedureID(procedureId)
            // The voice is changed only when all three of voice_id, voice_engine and language_id
            // are present; otherwise current voice settings stay.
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

    /**
     * Offers exit or retry; retry sends the same parameters again, and the dialog cannot be
     * dismissed by any other means.
     */
    private fun onGetDynamicStateFailed(params: ArrayList<String>) {
        val title = Localization.getString("CONNECTION_ERROR")
        val message = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val exitLabel = Localization.getString("EXIT_HEADER")
        val retryLabel = Localization.getString("RETRY")

        val builder = createAlertDialogBuilder(title, message)
        builder.setPositiveButton(exitLabel) { dialogInterface: DialogInterface, which: Int ->
            stopAssessmentByButtonOrMenu()
        }
        builder.setNegativeButton(retryLabel) { dialogInterface: DialogInterface, which: Int ->
            viewModel.getDynamicState(params)
        }
        builder.setCancelable(false)
        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    /**
     * Any device operation is cancelled first, then the caller receives SESSION_EXPIRED_EXTRA with
     * RESULT_OK.
     */
    private fun onSessionExpired() {
        evvavelDeviceManager?.handleCancel()

        val result = Intent()
        result.putExtra("SESSION_EXPIRED_EXTRA", true)
        setResult(Activity.RESULT_OK, result)

        finishActivityAnimated()
    }

    /**
     * The finishing paths of this class go through this override, which detaches the action
     * executor and the data executor from the shared singletons before finishing.
     */
    override fun finishActivityAnimated() {
        EvvavelStateMachine.getInstance().actionExecutor = null
        KeywordManager.setDataExecutor(null)
        super.finishActivityAnimated()
    }

    /**
     * Applies the theme's colors and tints to the prompt texts, icons, buttons and avatar
     * background once at creation.
     */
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

    /**
     * When paused, the overlay is faded out first and mute is applied in its end action; otherwise
     * mute applies at once.
     */
    internal fun muteAvatar() {
        val applyMute: () -> Unit = {
            isMuteMode = true
            switchAvatarMode()
        }

        if (isAvatarPaused) {
            hidePauseOverlay(applyMute)
        } else {
            applyMute.invoke()
        }
    }

    /**
     * With volume at zero, the menu is shown again in its mute position and a warning dialog
     * appears; mute mode stays unchanged.
     */
    private fun unmuteAvatar() {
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

    /**
     * Tapping the avatar unmutes in mute mode after the menu hides, and otherwise asks the avatar
     * view to pause, which arrives back through onAvatarPauseRequired.
     */
    private fun avatarWebViewClicked() {
        if (isMuteMode) {
            binding.conversationMenu.hide { unmuteAvatar() }
        } else {
            binding.avatarView.triggerAvatarPauseRequired()
        }
    }

    // Remove the fullscreen pause overlay and reset avatar pause state
    private fun hidePauseOverlay(complete: (() -> Unit)? = null) {
        // The overlay stays in layout while fading; every state change, including clearing
        // isAvatarPaused, waits for the end action after 200 ms.
        val overlay: ConstraintLayout = binding.conversationPauseOverlay
        overlay
            .animate()
            .alpha(0f)
            .setDuration(200)
            .withLayer()
            .withEndAction {
                overlay.visibility = View.INVISIBLE
                isAvatarPaused = false
                // Drop the menu elevation back to normal.
                binding.conversationMenu.elevation = 0f
                updateScrollHintVisibility()
                complete?.invoke()
            }
            .start()
    }

    private fun showPauseOverlay() {
        // The flag is set before the fade-in, so updateScrollHintVisibility hides the hint and the
        // continue button at once.
        isAvatarPaused = true
        // Raise the menu while the pause overlay is up.
        binding.conversationMenu.elevation = 1f
        updateScrollHintVisibility()
        val overlay: ConstraintLayout = binding.conversationPauseOverlay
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
        // Only the audio is paused; the avatar keeps rendering, and resumeAvatarSpeech continues
        // from the same point.
        binding.avatarView.pauseAudio()
    }
    // Resume avatar speech audio
    private fun resumeAvatarSpeech() {
        binding.avatarView.resumeAudio()
    }
    //tests both avatar only mode and conversation mode
    private fun isInsideAvatarBounds(x: Int, y: Int): Boolean {
        // In mute mode the container is scaled down, so the hit area is a square centred on it
        // whose half-side is 75% of half the scaled height; for example, a 400×400 container at
        // (100, 100) scaled by 0.5 gives centre (200, 200), half-side 75 and bounds 125 to 275.
        // Otherwise the whole unscaled container counts.
        val avatarLocation = IntArray(2)
        binding.avatarViewContainer.getLocationOnScreen(avatarLocation)

        //avatar only mode bounds
        val avatarHitRect = if (isMuteMode) {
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
            Rect(
                avatarLocation[0],
                avatarLocation[1],
                avatarLocation[0] + binding.avatarViewContainer.width,
                avatarLocation[1] + binding.avatarViewContainer.height
            )
        }
        return avatarHitRect.contains(x, y)
    }

    // Restart avatar speech from the beginning
    private fun restartAvatarSpeech() {
        // Replays only when unmuted, with a remembered text, and outside pluggable widget states;
        // the state machine is not notified from here.
        val stateType = EvvavelStateMachine.instance.currentState?.type
        if (!isMuteMode && lastAvatarSpeechText.isNotEmpty() && stateType != StateType.PLUGGABLE_WIDGET) {
            // Replays the exact previous text.
            avatarSayText(lastAvatarSpeechText)
        }
    }

    /**
     * Posted with runOnUiThread so it works from any calling thread; both pulse views are hidden,
     * reset and stopped.
     */
    private fun pulsatorOff() {
        runOnUiThread {
            binding.pulsatorBottom.visibility = View.GONE
            binding.pulsatorBottom.reset()
            binding.pulsatorBottom.stop()
            binding.pulsatorMiddle.visibility = View.GONE
            binding.pulsatorMiddle.reset()
            binding.pulsatorMiddle.stop()
        }
    }

    /**
     * The bottom pulse is used in voice select and speech input states, and the middle pulse in
     * every other state, including a null state.
     */
    private fun pulsatorOn() {
        runOnUiThread {
            val stateType = EvvavelStateMachine.instance.currentState?.type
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
            view.reset()
            view.start()
        }
    }

    /**
     * When the recognizer is not connected nothing listens, and audioFilename is cleared so no
     * stale recording name is sent.
     */
    private fun startRecognition() {

        if (speechRecognizer.isConnected) {
            pulsatorOn()
            val stateType = EvvavelStateMachine.instance.currentState?.type

            // Transcription is off for speech input and voice select and on for every other state,
            // including a null state.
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
            // A new file name is generated on each start, so each listening pass gets its own
            // recording name.
            audioFilename = EvvavelStateMachine.instance.generateAudioFilename(userName)
        } else {
            audioFilename = "" // no audio recording
        }
    }

    /**
     * Also called from other classes; hides the pulse views before stopping the recognizer.
     */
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

        // Other state types ignore the timeout or error, leaving their panels as they were.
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

    /**
     * Registers every recognizer callback before connecting. Interim results go to the state
     * machine as they arrive; only end-of-speech, error or no-speech events close the panel, and
     * only in speech input and voice select states.
     */
    private fun setupSpeechRecognizer() {

        // The state type is read when the callback fires, before the hop to the UI thread.
        speechRecognizer.onInterimResult { text: String, canAdvance: Boolean ->
            val stateType = EvvavelStateMachine.instance.currentState?.type

            Timber.d("Recognizer Interim: $text")
            runOnUiThread {
                // Only set text if allowed to advance.
                if (canAdvance) {
                    // The interim text is shown in the voice panel only for speech input and voice
                    // select, but it is sent to the state machine in every state.
                    when (stateType) {
                        StateType.SPEECH_INPUT,
                        StateType.VOICE_SELECT -> {
                            binding.inputVoicePanel.setInterimText(text)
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

        // Errors and start-of-speech timeouts are handled alike: the pulse stops and
        // voiceWasNotRecognized decides what to send.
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

        // A final result only refreshes the panel's base text; the answer itself is sent on the
        // end-of-speech timeout.
        speechRecognizer.onFinalResult {
            Timber.d("Recognizer final")
            runOnUiThread {
                binding.inputVoicePanel.updateBaseText()
            }
        }

        // End of speech submits whatever text the panel holds, together with the recording name,
        // and hides the panel.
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

        speechRecognizer.connect()
    }


    /**
     * Calls onResult(true) at once when already granted; otherwise it requests the permission,
     * shows a toast on denial and passes on whether it was granted.
     */
    private fun checkRecordAudioPermission(onResult: (Boolean) -> Unit) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            onResult(true)
        } else {
            val request = permissionsBuilder(Manifest.permission.RECORD_AUDIO)
                .build()
            request.send { result ->
                val isGranted = result.allGranted()
                if (!isGranted) {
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

    /**
     * Calendar months are zero-based, which is also what DatePicker.updateDate expects, so the
     * values pass through unchanged.
     */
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

    /**
     * The picker values are formatted as yyyy-MM-dd, so month index 0 with day 5 gives "-01-05"
     * after the year. The string is shown as the answer and sent as the result after the move-up
     * animation.
     */
    private fun onInputDateClick() {
        val picker: DatePicker = binding.inputDatePicker

        val day = picker.dayOfMonth
        val month = picker.month
        val year = picker.year
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val cal = Calendar.getInstance()
        cal.set(year, month, day)
        val dateStr = sdf.format(cal.time)

        binding.inputDatePanel.visibility = View.GONE
        moveAvatarTextAndAnswerUp(dateStr) {
            EvvavelStateMachine.instance.receivedResult(dateStr)
        }
    }

    /**
     * Opens only after the image loaded; the viewer reuses the drawable already shown instead of
     * loading the URL again.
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
     * SKIP states, and IMAGE_WITH_BUTTONS states with exactly one choice, are the states that
     * advance by the reading timer in mute mode.
     */
    private fun isSkipState(): Boolean {
        val currentStateType = EvvavelStateMachine.getInstance().currentState.type
        return currentStateType == StateType.SKIP ||
                (currentStateType == StateType.IMAGE_WITH_BUTTONS
                        && EvvavelStateMachine.getInstance().currentState.choices.size == 1)
    }

    /**
     * The delay is the reading time for the prompt's plain text; when it ends the prompt moves up
     * with an empty answer, and nothing is sent to the state machine from here.
     */
    private fun startMuteModeDisplayTextTimer() {
        muteModeDisplayTextTimer.postDelayed( {
            moveAvatarTextAndAnswerUp("") {}
        }, EvvavelAvatarView.getTextReadWaitTime(binding.avatarSpeakText.htmlText.stripHtmlTags()).toLong())
    }

    /**
     * Saves the choice, tells the state machine the avatar size and animates the avatar,
     * cancelling any pending reading timer. Entering mute drops current speech, download and
     * listening; if a prompt was being spoken, skip states start the reading timer and other
     * states report the speech as finished.
     */
    private fun switchAvatarMode() {
        // save mute mode
        LibUtils.saveIsMuteMode(isMuteMode)
        val stateMachine = EvvavelStateMachine.getInstance()
        stateMachine.setAvatarSize(if (isMuteMode) "small" else "big")

        setAvatarSize(true)

        stopMuteModeDisplayTextTimer()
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

    /**
     * Also called from other classes with withAnimation false; the voice panel's input-type
     * buttons are hidden in mute mode.
     */
    internal fun setAvatarSize(withAnimation: Boolean) {

        binding.inputVoicePanel.shouldHideInputTypeControls = isMuteMode

        if (isMuteMode) {
            // In mute mode the previous-answer container sits at elevation 0; otherwise it goes
            // below at -1 and is hidden together with its button.
            binding.previousAnswerContainer.elevation = 0.0f
            onAvatarZoomOut(withAnimation)
        } else {
            onAvatarZoomIn(withAnimation)
            binding.previousAnswerContainer.elevation = -1.0f
            binding.previousAnswerContainer.visibility = View.INVISIBLE
            binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
        }

        updateAvatarBlinkingAndMovement()
    }

    /**
     * After zoom-in ends, animated runs show the menu 250 ms later, the mask fades, and either the
     * microphone is selected in voice input states or the last prompt is spoken again.
     */
    private fun onAvatarZoomIn(withAnimation: Boolean) {
        val isRtl = resources.getInteger(R.integer.locale_mirror_flip) != 0
        isAvatarAnimating = true
        avatarAnim.avatarZoomIn(this,  binding.avatarViewContainer, isRtl,
            object : AvatarAnimation.IAnimation {
                override fun onAnimationEnd() {
                    isAvatarAnimating = false
                    Handler(mainLooper).postDelayed({
                        if (withAnimation) {
                            binding.conversationMenu.show(false)
                        }
                    }, 250)

                    binding.avatarViewMask.startAnimation(avatarAnim.animFadeOut)
                    if (EvvavelStateMachine.getInstance().isCurrentStateVoiceInput) {
                        binding.inputVoicePanel.switchToMicrophone()
                    } else if (lastAvatarSpeechText.isNotEmpty()) {
                        avatarSayText(lastAvatarSpeechText)
                    }
                }
            }, withAnimation)
    }

    /**
     * After zoom-out ends, animated runs show the menu beside the small avatar and refill the
     * previous question and answer; voice input states switch to the keyboard.
     */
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
     * x lies a third or two thirds across the scaled avatar depending on layout direction, and y
     * lies 80% down it, measured inside the scroll view plus its scroll offset. For example, an
     * avatar at x 100 with width 400 scaled by 0.5 in left-to-right layout gives x = 100 + 200 ×
     * 0.67 = 234.
     */
    private fun getMuteModeMenuPosition(): PointF {
        val isRtl = resources.getInteger(R.integer.locale_mirror_flip) != 0

        val avatarLocation = IntArray(2)
        binding.avatarViewContainer.getLocationOnScreen(avatarLocation)

        val mainScrollLocation = IntArray(2)
        binding.mainScrollView.getLocationOnScreen(mainScrollLocation)

        var x = 0f
        if (isRtl) {
            x = (avatarLocation[0] + binding.avatarViewContainer.width * binding.avatarViewContainer.scaleX * 0.33f)
        } else {
            x = (avatarLocation[0] + binding.avatarViewContainer.width * binding.avatarViewContainer.scaleX * 0.67f)
        }
        val y: Float = ((avatarLocation[1] - mainScrollLocation[1]) + binding.mainScrollView.scrollY + binding.avatarViewContainer.height * binding.avatarViewContainer.scaleY * 0.8f)

        return PointF(x, y)
    }

    /**
     * The avatar is kept static in mute mode and returns to its default movement otherwise.
     */
    private fun updateAvatarBlinkingAndMovement() {
        if (isMuteMode) {
            binding.avatarView.makeAvatarStatic()
        } else {
            binding.avatarView.clearAvatarToDefault()
        }
    }

    /**
     * Shown by the download timeout and by avatar errors after load. Continue reports speech
     * failure once the menu hides; retry restarts the current state only when the assessment has
     * started. The dialog cannot be dismissed otherwise.
     */
    private fun showAvatarFailedDialog() {
        binding.avatarView.stopAudio()

        val avatarFailedDialogBuilder = createAlertDialogBuilder(
            Localization.getString("AVATAR_SPEAK_ERROR"),
            Localization.getString("AVATAR_FAILED_DIALOG_MESSAGE"))

        avatarFailedDialogBuilder.setPositiveButton(
            Localization.getString("CONTINUE"), { _, _ ->
                binding.conversationMenu.hide {
                    EvvavelStateMachine.getInstance().receivedResult("__avatar_spoken_status", "failure")
                }
            })

        avatarFailedDialogBuilder.setNegativeButton(
            Localization.getString("RETRY"), { dialog, i ->
                if (isAssessmentStarted.get()) {
                    EvvavelStateMachine.getInstance().resetToBeginOfCurrentState()
                }
            })

        avatarFailedDialogBuilder.setCancelable(false)
        val avatarFailedDialog = avatarFailedDialogBuilder.show()
        Themes.stylizeDialogButtons(avatarFailedDialog)
    }

    /**
     * Only the call permission request code is handled here; an empty or denied result reports the
     * call as failed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MarshMallowPermission.CALL_PHONE_PERMISSION_REQUEST_CODE ->
                if (grantResults.isNotEmpty() && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                    makeCall(phoneNumber)
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("__phone_call_result", "failure")
                }
        }
    }

    /**
     * Without the permission, the call waits for onRequestPermissionsResult, which dials the
     * phoneNumber field rather than this parameter.
     */
    internal fun tryAskPermissionAndMakeCall(phoneNumber: String?) {
        if (!marshMallowPermission.checkCallPhonePermission()) {
            marshMallowPermission.requestPermissionCallPhone()
        } else {
            makeCall(phoneNumber)
        }
    }

    /**
     * Success is reported to the state machine before the dial is attempted.
     */
    private fun makeCall(phoneNumber: String?) {
        EvvavelStateMachine.getInstance().receivedResult("__phone_call_result", "success")
        LibUtils.makeCall(phoneNumber, this)
    }


    /**
     * Clearing currentTTSPath first makes any late cache callback skip playback; the recognizer is
     * disconnected and the volume receiver removed.
     */
    override fun onDestroy() {
        super.onDestroy()

        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        volumeChangeHelper.unregisterReceiver()
        speechRecognizer.disconnect()
        KeyboardUtils.hideKeyboard(this)
        isAssessmentStarted.set(false)
    }

    /**
     * The system back key never steps back a state; it opens the exit confirmation.
     */
    override fun onBackPressed() {
        onExitButtonClick()
    }

    /**
     * Pauses the state machine and speech unless the overlay already paused things; yes ends the
     * assessment, while cancel, back or an outside tap resume it.
     */
    private fun onExitButtonClick() {
        KeyboardUtils.hideKeyboard(this)

        val yesButtonListener = DialogInterface.OnClickListener { _, _ ->
            stopAssessmentByButtonOrMenu()
        }

        val negativeButtonListener = DialogInterface.OnClickListener { _, _ ->
            resumeAssessment()
        }

        if (!isAvatarPaused) {
            pauseAssessment()
        }

        val builder =
            createAlertDialogBuilder(Localization.getString("EXIT_HEADER"), Localization.getString("EXIT_MSG"))
        builder.setPositiveButton(Localization.getString("YES"), yesButtonListener)
        builder.setNegativeButton(Localization.getString("CANCEL"), negativeButtonListener)
        builder.setCancelable(true)

        builder.setOnCancelListener {
            resumeAssessment()
        }

        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    /**
     * Mirrors onExitButtonClick: when the overlay pause was active no pause was applied, so
     * nothing is resumed here.
     */
    private fun resumeAssessment() {
        if (!isAvatarPaused) {
            restartAvatarSpeech()
            EvvavelStateMachine.getInstance().resumeStateMachine()
        }
    }

    private fun pauseAssessment() {
        EvvavelStateMachine.getInstance().pauseStateMachine()
        stopAvatarSpeech()
    }

    /**
     * Has no effect in mute mode or before the assessment starts.
     */
    internal fun stopAvatarSpeech() {
        if (isAssessmentStarted.get() && !isMuteMode) {
            binding.avatarView.stopAudio()

            stopAvatarSpeechDownloadTimer()
            stopRecognition()
        }
    }


    /**
     * Restarting cancels any earlier timeout, so only the latest speech request can show the
     * failure dialog.
     */
    private fun startAvatarSpeechDownloadTimer() {
        stopAvatarSpeechDownloadTimer()
        avatarSpeechDownloadTimer.postDelayed({ showAvatarFailedDialog() }, DOWNLOAD_FAILED_TIMEOUT)
    }

    private fun stopAvatarSpeechDownloadTimer() {
        avatarSpeechDownloadTimer.removeCallbacksAndMessages(null)
    }

    /**
     * A started assessment is force-finished, detached and its current result sent as the final
     * report; then state records are saved, device work cancelled and the outcome requested, which
     * leads to onSymptomCheckerOutcomeResult finishing the activity.
     */
    private fun stopAssessmentByButtonOrMenu() {
        if (isAssessmentStarted.get()) {
            EvvavelStateMachine.getInstance().forceFinish()
            EvvavelStateMachine.getInstance().setActionExecutor(null)

            viewModel.sendAssessmentFinalReport(
                EvvavelStateMachine.getInstance().composeAssessmentResultJson(false)
            )
        }
        evvavelDataExecutor?.saveStateRecords()
        evvavelDeviceManager?.handleCancel()
        finishActivityWithResult()
    }

    /**
     * Does not finish directly; the activity finishes when onSymptomCheckerOutcomeResult observes
     * the outcome posted by the view model.
     */
    private fun finishActivityWithResult() {
        viewModel.getSymptomCheckerOutcomeResult()
    }

    /**
     * Unless the overlay paused things, a started avatar is silenced at host level and its audio
     * and download timer stopped; recognition stops in every case.
     */
    override fun onStop() {
        super.onStop()
        isAssessmentPaused.set(true)
        if (!isAvatarPaused && isAssessmentStarted.get()) {
            stopAvatarSpeechDownloadTimer()
            binding.avatarView.setHostVolume(0)
            binding.avatarView.stopAudio()
        }
        speechRecognizer.stop()
    }

    /**
     * A started, unpaused assessment gets its host volume back and replays the current state from
     * its beginning; an assessment whose avatar loaded during the stop is started here instead of
     * in onAvatarLoaded.
     */
    override fun onStart() {
        super.onStart()
        isAssessmentPaused.set(false)
        if (isAssessmentStarted.get()) {
            if (!isAvatarPaused) {
                binding.avatarView.setHostVolume(10)

                // Map, pluggable widget and auth token states keep their progress
                val stateType = EvvavelStateMachine.getInstance().getCurrentState().getType()
                if (stateType != StateType.DOS_LOCATOR_WITH_MAP
                        && stateType != StateType.PLUGGABLE_WIDGET
                        && stateType != StateType.GOOGLE_AUTH_TOKEN) // This will restart the same flow
                    EvvavelStateMachine.getInstance().resetToBeginOfCurrentState()
            }
        } else if (readyToLoadAssessment.get()) {
            EvvavelStateMachine.getInstance().startWithProcedureID(procedureId)
            isAssessmentStarted.set(true)
        }
    }


    /**
     * Both location and storage must already be granted to report success at once; otherwise both
     * are requested together and the listener reports the outcome.
     */
    private fun requestPermissionsForBluetoothDeviceUsage() {
        val locationPermissionGranted =
                ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

        val permissionWriteGranted =
                ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED

        if (locationPermissionGranted && permissionWriteGranted) {
            EvvavelStateMachine.getInstance().receivedResult("__device_status", "success")
        } else {
            val request = permissionsBuilder(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).build()
            request.addListener(EvvavelActivityBluetoothPermissionListener(request, this))
            request.send()
        }
    }

    /**
     * Open settings returns through onActivityResult with the code that re-reads both permissions;
     * cancel or dismissal calls exitNow on the state machine.
     */
    internal fun showBluetoothPermissionsDialog() {
        val builder =
                createAlertDialogBuilder(
                        Localization.getString("PERMISSIONS"),
                        "Both Location and Storage permissions are required. Please give this app access in App Settings > Permissions."
                )
        builder.setPositiveButton(Localization.getString("OPEN_SETTINGS"))
        { _, _ ->
            startAppSettingsActivityForResult(PERMISSION_REQ_CODE_APP_SETTINGS)
        }
        builder.setNegativeButton(Localization.getString("CANCEL"), NegativeButtonListener())
        builder.setCancelable(true)

        builder.setOnCancelListener(CancelListener())

        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    /**
     * Judges the answers as a whole: all granted reports device success, any permanent denial
     * shows the settings dialog, and otherwise a rationale denial sends the same request again.
     */
    private class PermissionResultListener internal constructor(private val request: PermissionRequest, private val activity: EvvavelActivity) : PermissionRequest.Listener {
        override fun onPermissionsResult(result: List<PermissionStatus>) {
            // Checks whether all the permissions are granted, denied or permanently denied.
            // This method is invoked when all the permissions specified in the request were answered by the user.
            val allGranted = result.all { it is PermissionStatus.Granted }
            if (allGranted) {
                EvvavelStateMachine.getInstance().receivedResult("__device_status", "success")
            } else {
                val hardDenied = result.any { it is PermissionStatus.Denied.Permanently }
                val softDenied = result.any { it is PermissionStatus.Denied.ShouldShowRationale }
                when {
                    hardDenied -> activity.showBluetoothPermissionsDialog()
                    softDenied -> request.send()
                }
            }
        }
    }

    /**
     * Both this listener and CancelListener call exitNow on the state machine, so declining and
     * dismissing the settings dialog end in the same way.
     */
    private class NegativeButtonListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            EvvavelStateMachine.getInstance().exitNow()
        }
    }

    private class CancelListener : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            EvvavelStateMachine.getInstance().exitNow()
        }
    }

    /**
     * Opens this app's system details page; the result comes back to onActivityResult with the
     * given code whatever the user changed there.
     */
    private fun startAppSettingsActivityForResult(requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", this.packageName, null)
        intent.data = uri
        startActivityForResult(intent, requestCode)
    }

// Installs the state-machine action executor: it routes each callback to the device manager,
// the views, the viewmodel and the dialogs.
    private fun setupStateMachine() {
        // Set Json for user info
        if (userInfo.isNullOrEmpty().not()) {
            // Null or empty user info is not passed to KeywordManager.
            KeywordManager.setJsonForUserInfo(userInfo)
        }

        // Set data executor
        KeywordManager.setDataExecutor(evvavelDataExecutor)

        // Set callback action executor
        EvvavelStateMachine.getInstance().setActionExecutor(object: ActionExecutor {
            // Capture type and quality are not used; the permission check leads to a full camera
            // capture with its own result handling.
            override fun startCapture(captureType: String?, captureQuality: String?) {
                checkCameraPermissionAndTakePicture()
            }

            override fun sendCaptureDataToServer(fileName: String?) {
                Timber.d("%s : %s", TAG, "Unsupported callback sendCaptureDataToServer")
            }

            // Null widget data is opened as an empty string.
            override fun addPluggabbleWidget(withData: String?) {
                binding.pluggableWidgetControl.open(withData?: "", EvvavelStateMachine.getInstance())
            }

            override fun removePluggableWidget() {
                binding.pluggableWidgetControl.close()
            }

            // Each device callback registers the device first; a false or null result, which
            // includes having no device manager, reports an error instead of calling the manager.
            override fun devicePrepare(
                deviceModel: String?,
                deviceType: String?,
                preparationsType: String?,
            ) {
                // Register the device with the device manager
                val isOk = evvavelDeviceManager?.addDevice(deviceModel, deviceType)
                if (isOk == true) {
                    // Prepare the device
                    evvavelDeviceManager?.devicePrepare(deviceModel, deviceType, preparationsType)
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("__device_status", "PREPARE_NOT_COMPATIBLE")
                }
            }

            // The waiting UI is shown before the scan starts, so its cancel button is available
            // during the scan.
            override fun deviceScan(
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

            // Unlike scan, pair and read, starting a device shows no waiting UI.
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

            // With Bluetooth off, the system enable prompt is shown and onActivityResult continues
            // the flow; with it on, permissions are checked straight away.
            override fun requestBluetoothPermissions() {
                val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                if (!bluetoothAdapter.isEnabled) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
                } else {
                    requestPermissionsForBluetoothDeviceUsage()
                }
            }

            // No content library is shown; success is reported at once.
            override fun addContentLibrary(buttonLabels: ArrayList<String>?, urlParamsJson: String?) {
                EvvavelStateMachine.getInstance().receivedResult("__content_library_finish", "success")
            }

            override fun removeContentLibrary() {

            }

            // The labels also become recognizer phrases, and the loading indicator stops once the
            // list is set up.
            override fun addButtons(buttonLabels: ArrayList<String>) {
                Timber.d("%s : addButtons : %s", TAG, buttonLabels.toTypedArray().contentToString())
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

            // Ignored for index -1, while an item is already highlighted, and in voice select or
            // speech input states. Otherwise the label comes from the adapter and the view
            // position is offset by its header count, so index 2 with one image header presses
            // view 3.
            override fun didSelectItemAtIndexOnVoiceSelection(index: Int) {
                Timber.d("%s : %s", TAG, "didSelectItemAtIndexOnVoiceSelection : $index")
                val stateType = EvvavelStateMachine.getInstance().currentState.type

                if (index == -1 || itemInPressedStateByVoice || stateType == StateType.VOICE_SELECT || stateType == StateType.SPEECH_INPUT) {
                    return
                }

                stopRecognition()

                var labelKey = ""
                var recyclerViewPosition = index

                // Multiselect adapters have no label lookup here, so their answer text stays
                // empty.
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

                // The item view is null when off-screen; then nothing is highlighted, but the
                // answer is still sent.
                val selectedItem = currentLayoutManager?.findViewByPosition(recyclerViewPosition)
                selectedItem?.isPressed = true
                itemInPressedStateByVoice = true
                val handler = Handler(mainLooper)
                // After the highlight, all lists hide, the label moves up, and only then is the
                // index sent with voice as input mode.
                handler.postDelayed({
                    selectedItem?.isPressed = false
                    itemInPressedStateByVoice = false

                    binding.recyclerView.visibility = View.GONE
                    binding.alternativeRecyclerView.visibility = View.GONE
                    binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
                    binding.previousAnswerContainer.visibility = View.INVISIBLE
                    hideScrollHint()

                    moveAvatarTextAndAnswerUp(labelKey) {
                        EvvavelStateMachine.getInstance().receivedResult(
                            "__selected_option_index" to index.toString(),
                            "__input_mode" to "voice"
                        )
                    }
                }, VOICE_SELECTION_HIGHLIGHT_TIME)
            }

            // Ends loading, shows the previous-answer area and completes a pending back
            // transition. An empty prompt is acknowledged at once; otherwise an interim report is
            // sent, the prompt slides in from the right edge, and the display is acknowledged
            // after HTML_PREPARATION_TIME.
            override fun addDisplayText(text: String) {
                // Loading is over
                loadingInProgress(false)

                binding.previousAnswerContainer.visibility = View.VISIBLE
                if (transitionToPrevious) {
                    transitionToPrevious = false
                    this@EvvavelActivity.returnToPreviousState()
                }

                if (text.isEmpty()) {
                    EvvavelStateMachine.getInstance().receivedResult("__displayed_prompt_text", "success")
                    return
                }

                // Store the interim state
                sendAssessmentInterimReport(false)

                this@EvvavelActivity.stopMuteModeDisplayTextTimer()

                // Place the avatar text off-screen to the right before sliding it in
                binding.avatarSpeakText.x = ScreenUtils.getScreenWidth()

                binding.avatarSpeakText.visibility = View.VISIBLE

                binding.avatarSpeakText.htmlText = text
                binding.avatarSpeakText.postDelayed({
                    // Start translate animation
                    binding.avatarSpeakText.animate()
                        .translationX(0f)
                        .setDuration(MOVE_TEXT_APPEAR_ANIMATION_TIME)
                        .start()

                    EvvavelStateMachine.getInstance().receivedResult("__displayed_prompt_text", "success")

                    // When speaking, the previous answer is hidden; in mute mode, skip states
                    // start the reading timer that moves the prompt up.
                    if (!isMuteMode) {
                        binding.previousAnswerContainer.visibility = View.INVISIBLE
                        binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
                    } else if (this@EvvavelActivity.isSkipState()) {
                        this@EvvavelActivity.startMuteModeDisplayTextTimer()
                    }
                }, HTML_PREPARATION_TIME)
            }

            override fun removeDisplayText() {
                Timber.d("%s : %s", TAG, "removeDisplayText")
            }

            // The text is remembered even when not spoken. Blank text, or mute mode outside skip
            // states, reports speech done at once; mute mode in a skip state reports nothing here;
            // otherwise the avatar speaks.
            override fun addAvatarSpeakText(text: String) {
                currentTTSPath = ""
                lastAvatarSpeechText = text
                val textLength = text.trim { it <= ' ' }.length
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

            // Only Email, PhoneNumber and PostCode change the keyboard type; any other value keeps
            // the type from the previous text state.
            override fun addTextInputField(defaultText: String, inputType: String) {
                Timber.d("%s : addTextInputField : %s : %s", TAG, defaultText, inputType)

                loadingInProgress(false)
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

            // Microphone mode needs unmuted audio and recording permission; otherwise the panel
            // opens keyboard-only, with its input-type buttons hidden and focus requested after
            // the slide-in.
            override fun openSpeechInputStream(matchList: ArrayList<String>) {
                // Loading is over
                loadingInProgress(false)

                phrases = matchList

                binding.inputVoicePanel.clearText()
                if (!isMuteMode && ActivityCompat.checkSelfPermission(this@EvvavelActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecognition()
                    binding.inputVoicePanel.showKeyboardButton()
                    binding.inputVoicePanel.inputType = VoiceTextInputControl.InputType.Microphone
                    animateInputControls(binding.inputVoicePanel)
                } else {
                    binding.inputVoicePanel.hideInputTypeButtons()
                    binding.inputVoicePanel.inputType = VoiceTextInputControl.InputType.Keyboard
                    animateInputControls(binding.inputVoicePanel) {
                        // Focus the input once it is shown
                        binding.inputVoicePanel.requestFocus()
                    }
                }
            }

            // Clears the phrase hints, stops listening and hides both the keyboard and the voice
            // panel.
            override fun closeSpeechInputStream() {
                Timber.d("%s : %s", TAG, "closeSpeechInputStream")

                phrases = ArrayList()
                stopRecognition()
                KeyboardUtils.hideKeyboard(this@EvvavelActivity)
                binding.inputVoicePanel.visibility = View.GONE
            }

            // The symptom and section are appended as raw path segments without encoding.
            override fun openNHSViewer(symptom: String, section: String) {
                val url = NHS_SELF_CARE_URL + symptom + "/" + section
                WebViewActivity.startForResult(this@EvvavelActivity, url, "", true)
            }

            // The viewer is chosen by substring, checked in order: a URL containing ".pdf" opens
            // the PDF viewer, one containing ".mp4" an external video player, and anything else
            // the web view.
            override fun openWebView(url: String, transparency: Float) {
                if (url.contains(".pdf")) {
                    PdfViewActivity.startForResult(this@EvvavelActivity, url)
                } else if (url.contains(".mp4")) {
                    // Video file ".mp4"
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.parse(url), "video/*")
                    startActivityForResult(intent, VIDEO_VIEW_ACTIVITY)
                } else {
                    WebViewActivity.startForResult(this@EvvavelActivity, url, "", true)
                }
            }

            // A failed request comes back through onGetDynamicStateFailed with the same
            // parameters, so its retry button can resend them.
            override fun askServerForDynamicState(params: ArrayList<String>) {
                viewModel.getDynamicState(params)
            }

            override fun doDynamicState() {
                EvvavelStateMachine.getInstance().receivedResult("__server_response", "success")
            }

            override fun invokeCallback(params: HashMap<String, String>) {
                Timber.d("%s : %s", TAG, "Unsupported callback invokeCallback")
            }

            // Audio is stored only when a file name is given and the recognizer holds recorded
            // data.
            override fun sendAudioDataToServer(fileName: String?) {
                val audioBytes = speechRecognizer.audioData
                if (fileName.isNullOrEmpty().not() && audioBytes != null) {
                    viewModel.storeAudioBinary(fileName, audioBytes)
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

            // Marked as requested by the assessment, unlike the save made for each displayed
            // prompt.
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

            // Same cleanup as a user exit, without force-finishing the state machine or sending a
            // final report.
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

            // Without a service finder manager, success is reported straight after the delay.
            override fun showDosLocatorWithMap() {
                val handler = Handler(mainLooper)
                handler.postDelayed({
                    val serviceFinderManager = LibUtils.serviceFinderManager
                    if (serviceFinderManager != null) {
                        serviceFinderManager.startServiceFinderActivity(this@EvvavelActivity, SERVICE_FINDER_ACTIVITY)
                    } else {
                        EvvavelStateMachine.getInstance().receivedResult("__dos_locator_with_map_result", "success")
                    }
                }, DOS_LOCATOR_DELAY)
            }

            // The number goes to the system dialer after confirmation, so no call permission is
            // needed; without telephony only a message is shown. Neither path reports a result to
            // the state machine.
            override fun makePhoneCall(phoneNumber: String) {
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

            // Resets the picker to today each time the calendar is shown, then slides the date
            // panel in.
            override fun addCalendar() {
                val currentDate = Calendar.getInstance()
                val year = currentDate.get(Calendar.YEAR)
                val month = currentDate.get(Calendar.MONTH)
                val day = currentDate.get(Calendar.DAY_OF_MONTH)
                binding.inputDatePicker.updateDate(year, month, day)
                animateInputControls(binding.inputDatePanel)
            }

            override fun removeCalendar() {
                binding.inputDatePanel.visibility = View.GONE
            }

            // The rating prompt appears only when params exist and LibUtils allows a review;
            // otherwise APPREVIEW_LATER is reported. Empty title or message fall back to localized
            // text, and neither dialog button reports a result.
            override fun showRateDialog(params: HashMap<String, String>?) {
                if (params != null) {
                    if (LibUtils.readShowAppReview()) {
                        var title = params["ReviewTitle"] ?: ""
                        var message = params["ReviewMessage"] ?: ""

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

            // Success is reported as soon as loading starts, not when the image arrives; an empty
            // URL only reports success.
            override fun showImage(imageUrl: String) {
                stateImageUrl = imageUrl
                stateImageLoaded = false

                if (stateImageUrl.isNotEmpty()) {
                    Themes.stylizeCircularProgressBar(binding.roundedCornersImage.progressIndicator)
                    binding.roundedCornersImage.root.visibility = View.VISIBLE
                    val errorImage = getDrawable(R.drawable.image_not_available)
                    errorImage?.setTint(Themes.getPrimaryColor())
                    // The error drawable, tinted with the theme color, is attached only when the
                    // resource could be loaded.
                    var imageRequest = Picasso.get().load(stateImageUrl)
                    if (errorImage != null) {
                        imageRequest = imageRequest.error(errorImage)
                    }
                    imageRequest = imageRequest.fit().centerInside()
                    imageRequest.into(binding.roundedCornersImage.imageView, object : Callback {
                        override fun onSuccess() {
                            stateImageLoaded = true
                            binding.roundedCornersImage.progressIndicator.visibility = View.GONE
                        }

                        override fun onError(e: Exception?) {
                            binding.roundedCornersImage.progressIndicator.visibility = View.GONE
                        }
                    })
                }

                EvvavelStateMachine.getInstance().receivedResult("__image_display", "success")
            }

            // Clearing the URL also stops the next button state from adding the image as a list
            // header.
            override fun removeImage() {
                binding.roundedCornersImage.root.visibility = View.GONE
                binding.roundedCornersImage.imageView.setImageResource(android.R.color.transparent)
                hideScrollHint()
                stateImageUrl = ""
            }

            // No video is played; success is reported at once.
            override fun playVideo(videoUrl: String) {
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

            // Voice settings are always applied. A different avatar is loaded and its result is
            // sent from onAvatarLoaded; the same avatar gets an empty result at once.
            override fun setAvatarType(avatarID: Int, voiceID: Int, languageID: Int, voiceEngine: Int) {
                AvatarSettings.setAvatarVoice(voiceEngine.toString(), languageID.toString(), voiceID.toString())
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

            // Hides both lists, clears the phrase hints, hides the scroll hint and stops
            // listening.
            override fun removeButtons() {
                Timber.d("%s : %s", TAG, "removeButtons")

                binding.recyclerView.visibility = View.GONE
                binding.alternativeRecyclerView.visibility = View.GONE
                phrases = ArrayList()
                hideScrollHint()
                stopRecognition()
            }

            // Same as removeButtons, plus hiding the fixed multiselect continue button.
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

    /**
     * Registered in a property initializer, which runs during construction, before the activity is
     * started, as the activity result API requires.
     */
    private val signInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            onGoogleSignInComplete(GoogleSignIn.getSignedInAccountFromIntent(intent))
        } else {
            sendGoogleAuthTokenFailedResult()
        }
    }
    /**
     * Release builds use the release client ID and secret resources; every other build type uses
     * the test ones.
     */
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

    /**
     * Signs out any cached account before launching, so each token request goes through a fresh
     * sign-in.
     */
    private fun signInGoogleAccount() {
        val accountScopeFit = Scope(FITNESS_ACTIVITY_READ)
        val evvavelGoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(accountScopeFit)
                .requestServerAuthCode(googleFitServerClientId)
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(this, evvavelGoogleSignInOptions)
        // Sign out first, then launch the sign-in flow
        googleSignInClient.signOut().addOnCompleteListener {
            val signInIntent = googleSignInClient.signInIntent
            signInLauncher.launch(signInIntent)
        }
    }

    /**
     * Any failure, including an empty server auth code, reports auth token failure.
     */
    private fun onGoogleSignInComplete(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account: GoogleSignInAccount = completedTask.getResult(ApiException::class.java)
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

    /**
     * Exchanges the server auth code for an access token on the IO dispatcher and reports on the
     * main thread. A network error leaves the response null, which reports failure; nothing is
     * reported once the activity is finishing or destroyed.
     */
    private fun getGoogleAccessToken(serverAuthCode: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val httpTransport = Utils.getDefaultTransport()
            val jsonFactory = Utils.getDefaultJsonFactory()
            var response: GoogleTokenResponse? = null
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
        EvvavelStateMachine.instance.receivedResult("__auth_token_status" to "success", "__auth_token_value" to accessToken)
    }

    internal fun sendGoogleAuthTokenFailedResult() {
        EvvavelStateMachine.instance.receivedResult("__auth_token_status", "failure")
    }

    /**
     * All avatar view callbacks are registered before start, and isAvatarLoaded is reset first so
     * that errors before the first load are ignored.
     */
    private fun setupAvatar() {
        binding.avatarView.onAvatarError {
            if (!isAvatarLoaded.get()) {
                return@onAvatarError
            }
            // A failed avatar clears the TTS cache and the download timer before the failure
            // dialog appears.
            urlFileCache!!.deleteCache()
            stopAvatarSpeechDownloadTimer()
            showAvatarFailedDialog()
        }
        // Avatar choice order: the intent avatar ID when positive, then the state machine's avatar
        // code when positive, then the default URL.
        binding.avatarView.onPageLoaded {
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
        // The procedure starts once, either here or in onStart when the activity was stopped at
        // load time.
        binding.avatarView.onAvatarLoaded {
            isAvatarLoaded.set(true)
            if (avatarIsChanging) {
                avatarIsChanging = false
                EvvavelStateMachine.instance.receivedResult(HashMap())
            }
            binding.avatarViewWhiteOverlay.visibility = View.GONE
            binding.conversationMenu.show(isMuteMode, getMuteModeMenuPosition())
            if (isAssessmentPaused.get()) {
                readyToLoadAssessment.set(true)
            } else {
                binding.avatarView.setHostVolume(10)
                if (!isAssessmentStarted.get()) {
                    EvvavelStateMachine.instance.startWithProcedureID(procedureId)
                    isAssessmentStarted.set(true)
                }
            }
            updateAvatarBlinkingAndMovement()
        }
        binding.avatarView.onSpeechStarted { stopAvatarSpeechDownloadTimer() }
        // When speech ends and the microphone is allowed, listening starts for states waiting on
        // voice, and voice input states resume listening or show the keyboard. Speech completion
        // is reported in every case.
        binding.avatarView.onSpeechFinished {
            val permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            if (!isMuteMode && isAssessmentStarted.get() && permissionCheck == PackageManager.PERMISSION_GRANTED) {
                if (EvvavelStateMachine.instance.shouldWaitForVoiceInput()) {
                    startRecognition()
                } else if (EvvavelStateMachine.instance.isCurrentStateVoiceInput) {
                    if (binding.inputVoicePanel.visibility == View.VISIBLE) {
                        binding.inputVoicePanel.updateBaseText()
                        when (binding.inputVoicePanel.inputType) {
                            VoiceTextInputControl.InputType.Microphone -> startRecognition()
                            // The keyboard is shown on the next main-loop pass.
                            VoiceTextInputControl.InputType.Keyboard -> Handler(mainLooper).post { binding.inputVoicePanel.showKeyboard() }
                            else -> {}
                        }
                    }
                }
            }
            EvvavelStateMachine.instance.receivedResult("__avatar_spoken_status", "success")
        }
        binding.avatarView.onAvatarPauseRequired {
            pauseAvatarSpeech()
            showPauseOverlay()
        }
        isAvatarLoaded.set(false)
        binding.avatarView.start()
    }

    /**
     * calledByAssessment is true when the state machine asked for the save and false for the save
     * made on each displayed prompt.
     */
    private fun sendAssessmentInterimReport(calledByAssessment: Boolean) {
        val json = EvvavelStateMachine.instance.composeAssessmentResultJson(false)
        viewModel.sendAssessmentInterimReport(json, calledByAssessment)
    }

    /**
     * Ignored while loading, when back is disabled, or while a back transition is already pending;
     * both input fields are cleared before the state machine steps back.
     */
    internal fun goPreviousState() {
        if (!loadingProgressFlag.get() && !disableBackButton && !transitionToPrevious) {
            transitionToPrevious = true
            binding.inputTextField.setText("")
            binding.inputVoicePanel.clearText()
            EvvavelStateMachine.instance.goPreviousState()
        }
    }

    /**
     * Synchronized on the activity instance; the flag set last mirrors the bar for
     * goPreviousState.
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

    /**
     * Runs when the first prompt after a back request arrives: mute mode redraws the previous
     * question and answer, otherwise they are hidden, and every input panel, the widget and any
     * device wait are closed.
     */
    private fun returnToPreviousState() {
        if (isMuteMode) {
            fillPrevQuestionAndResponse()
        } else {
            binding.previousAnswerContainer.visibility = View.INVISIBLE
        }
        phrases = ArrayList()
        evvavelDeviceManager?.handleCancel()
        binding.inputTextPanel.visibility = View.GONE
        binding.inputVoicePanel.visibility = View.GONE
        binding.inputDatePanel.visibility = View.GONE
        binding.pluggableWidgetControl.close()
        KeyboardUtils.hideKeyboard(this)
    }

    /**
     * Uses the chat prompt when present, else the spoken text, after keyword expansion. The
     * container is placed after two posts so the text and button have real heights; heights 120
     * and 60 give translationY 250 - 180 = 70.
     */
    private fun fillPrevQuestionAndResponse() {
        val previousState = EvvavelStateMachine.instance.getPreviousStateWithAvatarText()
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
            binding.previousAnswerContainer.visibility = View.INVISIBLE
            // Fade the container in once the text and button have been measured
            binding.previousAnswerAvatarSpeakText.post {
                binding.previousAnswerContainer.post {
                    val offsetHeight =
                        binding.previousAnswerAvatarSpeakText.height + binding.previousAnswerButton.height
                    binding.previousAnswerContainer.translationY =
                        (TOP_POSITION_OF_PREVIOUS_ANSWER - offsetHeight).toFloat()
                    binding.previousAnswerContainer.alpha = 0f
                    binding.previousAnswerContainer.visibility = View.VISIBLE
                    binding.previousAnswerContainer.animate().alpha(1f)
                        .setDuration(ANSWERS_ALPHA_ANIMATION_TIME)
                        .withEndAction {
                            binding.previousAnswerContainer.isClickable = true
                        }.withLayer().start()
                }
            }
        }
    }

    /**
     * Requires urlFileCache from onCreate. Starts caching this text's audio, remembers its path so
     * only the latest request plays, arms the failure timeout, and caches the speech texts the
     * assessment returns for this state. A download failure still reports success, so the
     * conversation continues without audio.
     */
    fun avatarSayText(textToSay: String) {
        val stateID = EvvavelStateMachine.instance.getCurrentState().stateID
        val speechTexts =
            EvvavelStateMachine.instance.assessment.getAvatarSpeechTexts(stateID, 2)

        val ttsLocalPath = urlFileCache!!.getTTSFilePath(
            AvatarSettings.engineId,
            AvatarSettings.languageId,
            AvatarSettings.voiceId, textToSay
        )
        currentTTSPath = ttsLocalPath
        urlFileCache!!.cacheFile(
            AvatarSettings.engineId,
            AvatarSettings.languageId,
            AvatarSettings.voiceId, textToSay,
            object : URLFileCache.IFileCacheCallBack {
                override fun onCacheSuccess(filePath: String) {
                    // A result for an older request is dropped because currentTTSPath has since
                    // changed or been cleared.
                    if (currentTTSPath == filePath) {
                        runOnUiThread { binding.avatarView.sayByUrl(filePath) }
                    }
                }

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
            AvatarSettings.engineId,
            AvatarSettings.languageId,
            AvatarSettings.voiceId, speechTexts
        )
    }

    /**
     * The current state type decides the result key for viewer returns, since several states share
     * one viewer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val currentState = EvvavelStateMachine.instance.currentState
        val stateType = currentState?.type

        // Results are mapped by request code. APP_SETTINGS_REQUEST_FOR_CAM is sent when returning
        // from app settings after a camera denial. IMAGE_CAPTURE_REQUEST is the capture started by
        // takePicture.
        when (requestCode) {
            PdfViewActivity.PDF_VIEW_ACTIVITY -> if (stateType === StateType.LINK_BUTTON || stateType === StateType.SKIP_LINK) {
                EvvavelStateMachine.instance.receivedResult(
                    "__web_view_result",
                    "success"
                )
            }

            // WEB_VIEW_ACTIVITY_ASK serves both the NHS viewer and web links, so the current state
            // type decides which result key is reported.
            WebViewActivity.WEB_VIEW_ACTIVITY_ASK -> if (stateType === StateType.NHS_CHOICES) {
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

            // Any result code counts as success.
            SERVICE_FINDER_ACTIVITY -> EvvavelStateMachine.instance.receivedResult(
                "__dos_locator_with_map_result",
                "success"
            )

            IMAGE_CAPTURE_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                imageCaptureSucceeded()
            } else {
                imageCaptureFailed()
            }

            VIDEO_VIEW_ACTIVITY -> if (stateType === StateType.LINK_BUTTON || stateType === StateType.SKIP_LINK) {
                EvvavelStateMachine.instance.receivedResult(
                    "__web_view_result",
                    "success"
                )
            }

            // Returning from settings re-runs the full camera check, which takes the picture if
            // the permission is now granted.
            APP_SETTINGS_REQUEST_FOR_CAM -> checkCameraPermissionAndTakePicture()
            REQUEST_ENABLE_BT -> if (resultCode == Activity.RESULT_OK) {
                requestPermissionsForBluetoothDeviceUsage()
            } else {
                EvvavelStateMachine.instance.receivedResult(
                    "__device_status",
                    "failure"
                )
            }

            // Whatever happened in settings, both permissions are read again to report success or
            // failure.
            PERMISSION_REQ_CODE_APP_SETTINGS -> {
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

    /**
     * A permanent denial leads to the settings dialog; a plain denial reports capture failure.
     */
    private fun checkCameraPermissionAndTakePicture() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePicture()
        } else {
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
                APP_SETTINGS_REQUEST_FOR_CAM
            )
        }
        builder.setNegativeButton(cancelMessage) { _, _ -> imageCaptureFailed() }
        builder.setCancelable(true)
        builder.setOnCancelListener { imageCaptureFailed() }
        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    /**
     * __capture_data is sent empty; the photo itself stays in the file created by takePicture.
     */
    private fun imageCaptureSucceeded() {
        val captureResult = Pair(
            "__capture_result",
            "success"
        )
        val captureData = Pair("__capture_data", "")
        EvvavelStateMachine.instance.receivedResult(captureResult, captureData)
    }

    internal fun imageCaptureFailed() {
        currentPhotoPath = null
        EvvavelStateMachine.instance.receivedResult(
            "__capture_result",
            "failure"
        )
    }

    /**
     * If no camera app resolves the intent, nothing is launched and no result is reported; a
     * failure to create the file reports capture failure. The FileProvider authority is the
     * package name plus ".fileprovider", which must match the app's declared provider.
     */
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
                    // Stored before launching so the file location is known when the
                    // IMAGE_CAPTURE_REQUEST result arrives.
                    currentPhotoPath = it.absolutePath
                    val photoURI: Uri = FileProvider.getUriForFile(
                        this,
                        "$packageName.fileprovider",
                        it
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, IMAGE_CAPTURE_REQUEST)
                }
            }
        }
    }

    /**
     * Public entry point for the text field; the field is cleared after handling even when
     * validation fails.
     */
    fun onInputTextClick(view: View?) {
        handleTextOrVoiceInput(binding.inputTextField.getText().toString()) {
            showSingleButtonDialog(
                Localization.getString("REQUIREDFIELDTITLE"),
                Localization.getString("REQUIREDFIELDMESSAGE"), Localization.getString("OK")
            ) {
                EvvavelActivityInputTextClickAction(this).invoke()
            }
        }
        binding.inputTextField.setText("")
    }

    /**
     * Validates the voice panel text the same way as the text field, without clearing it
     * afterwards.
     */
    internal fun onVoiceTextInputSendClick() {
        handleTextOrVoiceInput(binding.inputVoicePanel.text) {
            showSingleButtonDialog(
                Localization.getString("REQUIREDFIELDTITLE"),
                Localization.getString("REQUIREDFIELDMESSAGE"), Localization.getString("OK")
            ) {
                EvvavelActivityVoiceTextInputSendAction(this).invoke()
            }
        }
    }

    /**
     * Trims, collapses inner whitespace and routes by state type; "  hello   world " becomes
     * "hello world". Empty input only triggers onValidationError and leaves the panels open.
     * States other than speech input, voice select and text input hide the panels but send
     * nothing.
     */
    private fun handleTextOrVoiceInput(text: String, onValidationError: () -> Unit) {
        KeyboardUtils.hideKeyboard(this)

        // Trim spaces and control characters at the beginning and end of the string
        var inputText = text.trim { it <= ' ' }
        // Trim repeated whitespace between words
        inputText = inputText.replace("\\s{2,}".toRegex(), " ")

        // If input is empty, do nothing, just show error message
        if (inputText.isEmpty()) {
            onValidationError.invoke()
            return
        }

        val currentStateType =
                EvvavelStateMachine.getInstance().currentState.type

        // Disable input panel
        binding.inputTextPanel.visibility = View.GONE
        binding.inputVoicePanel.visibility = View.GONE
        binding.previousAnswerButtonContainer.visibility = View.INVISIBLE

        // Show selected text
        if (currentStateType == StateType.SPEECH_INPUT ||
                currentStateType == StateType.VOICE_SELECT) {

            moveAvatarTextAndAnswerUp(inputText) {

                // In mute mode no recording name is attached even if one was made.
                if (isMuteMode) {
                    // Send text without speech
                    EvvavelStateMachine.getInstance().receivedResult(
                            "__input_mode" to "voice",
                            "__final_speech_result" to inputText,
                            "__audio_data" to "")
                } else {
                    // Attach the recording only when the answer came from the microphone
                    val audioData =
                            if (binding.inputVoicePanel.inputType == VoiceTextInputControl.InputType.Microphone)
                                audioFilename
                            else
                                ""
                    EvvavelStateMachine.getInstance().receivedResult(
                            "__input_mode" to "voice",
                            "__final_speech_result" to inputText,
                            "__audio_data" to audioData)
                }
            }
        }
        else if (currentStateType == StateType.TEXT_INPUT) {
            moveAvatarTextAndAnswerUp(inputText) {
                EvvavelStateMachine.getInstance().receivedResult(
                        "__input_mode" to "text",
                        "__final_speech_result" to inputText)
            }
        }
    }

    /**
     * Reuses the button adapter and flex layout when the previous list was also buttons; data and
     * headers are replaced each time, and a state image moves from the image view into the list
     * header.
     */
    private fun initRecyclerViewForButtonState(itemsList: ArrayList<String>) {
        //Init on the first time of usage
        if (currentStateAdapter == null || currentStateAdapter !is ButtonStateAdapter) {

            // Center the child view
            val flexboxLayoutManager = FlexboxLayoutManager(this).apply {
                flexDirection = FlexDirection.ROW
                flexWrap = FlexWrap.WRAP
                alignItems = AlignItems.CENTER
                justifyContent = JustifyContent.CENTER
            }

            currentLayoutManager = flexboxLayoutManager

            binding.recyclerView.layoutManager = currentLayoutManager

            currentStateAdapter = ButtonStateAdapter(ButtonStateAdapter.ItemClickListener { itemPosition ->
                onButtonOrSpinnerItemClick(itemPosition)
            })

            binding.recyclerView.adapter = currentStateAdapter
        }

        currentLayoutManager?.scrollToPosition(0)

        val currentAdapter = currentStateAdapter as ButtonStateAdapter

        currentAdapter.setData(itemsList)
        // Clear header items
        currentAdapter.clearHeaders()

        if (stateImageUrl.isNotEmpty()) {
            // Show the state image as a list header instead of RoundedCornersImage
            binding.roundedCornersImage.root.visibility = View.GONE
            currentAdapter.addImageHeaderItem(stateImageUrl)
        }
        animateInputControls(binding.recyclerView)
    }

    /**
     * At the bottom means the alternative list cannot scroll down, or the scroll offset equals
     * content minus view height, for example 3000 - 2000 = 1000. A paused avatar hides both hint
     * and button. Not at the bottom and never there shows the hint and moves the submit button
     * into the list; otherwise the hint hides and multiselect states show the fixed continue
     * button.
     */
    private fun updateScrollHintVisibility() {
        // If the view is part of a scrollable view
        var scrollViewIsAtTheBottom = when (binding.alternativeRecyclerView.visibility) {
            View.VISIBLE -> !binding.alternativeRecyclerView.canScrollVertically(1)
            else ->
                (binding.mainScrollView.scrollY == binding.mainScrollView.getChildAt(0)
                        .measuredHeight - binding.mainScrollView.measuredHeight)
        }
        //do not bring scroll indicator if avatar is paused
        if (isAvatarPaused) {
            hideScrollHint()
            binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
        }
            // Show hint if the scroll view was not always at the bottom
        else if (!scrollViewIsAtTheBottom && !scrollViewWasAtTheBottom) {
            //when we show scroll indicator, hide the button from layout for state with multi select spinner
            binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
            (currentStateAdapter as? SpinnerMultiselectStateAdapter)?.setSubmitButtonVisibility(View.VISIBLE)

            showScrollHint()
        } else {
            //in case if user completed the spinner, we will hide the scrollIndicator nad bring the button
            hideScrollHint()

            scrollViewWasAtTheBottom = true

            val currentStateType = EvvavelStateMachine.getInstance().currentState.type

            //only if state of spinner was complete/hide the scroll indicator and display submit button
            if ((currentStateType == StateType.SPINNER_MULTI_SELECT_WITH_ID ||
                            currentStateType == StateType.SPINNER_MULTI_SELECT) &&
                    binding.recyclerView.visibility == View.VISIBLE) {
                binding.multiselectContinueButtonContainer.root.visibility = View.VISIBLE
                (currentStateAdapter as? SpinnerMultiselectStateAdapter)?.setSubmitButtonVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * Fades in only when not already visible, so repeated calls do not restart the animation.
     */
    private fun showScrollHint() {
        if (binding.scrollIndicator.visibility != View.VISIBLE) {
            binding.scrollIndicator.visibility = View.VISIBLE
            binding.scrollIndicator.animate()
                    .alpha(SCROLL_HINT_ALPHA)
                    .setDuration(SCROLL_HINT_ANIMATION_TIME)
                    .withLayer()
                    .start()
        }
    }

    /**
     * Always runs the fade, even when the hint is already hidden.
     */
    private fun hideScrollHint() {
        binding.scrollIndicator.animate()
                .alpha(0f)
                .setDuration(SCROLL_HINT_ANIMATION_TIME)
                .withEndAction { binding.scrollIndicator.visibility = View.INVISIBLE }
                .withLayer()
                .start()
    }

    /**
     * Scrolls the available height minus 60 dp; at density 3 that is 2000 - 180 = 1820 px.
     */
    private fun scrollIndicatorClick() {
        // Scroll by almost a whole screen
        val scrollDistance = availableScreenHeight - 60.dpToPx

        if (binding.alternativeRecyclerView.visibility == View.VISIBLE) {
            binding.alternativeRecyclerView.smoothScrollBy(0, scrollDistance)
        } else {
            binding.mainScrollView.smoothScrollBy(0, scrollDistance)
        }
    }

    /**
     * Always builds a new adapter. When isAskNHSApp is true and there are more than 20 items, the
     * list moves to the alternative view, with the avatar space and a copy of the prompt added as
     * headers and the original prompt hidden.
     */
    private fun initRecyclerViewForSpinnerState(itemsList: ArrayList<String>) {
        val context: Context = this

        currentLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        currentLayoutManager?.scrollToPosition(0)

        currentStateAdapter = SpinnerStateAdapter(SpinnerStateAdapter.ItemClickListener { itemPosition ->
            onButtonOrSpinnerItemClick(itemPosition)
        })

        // if there are more than 20 items in the list, show avatar and text inside scrollable area
        val isSpinner20Plus = LibUtils.isAskNHSApp() && itemsList.size > 20

        val recyclerView = if (isSpinner20Plus) binding.alternativeRecyclerView else
            binding.recyclerView

        recyclerView.layoutManager = currentLayoutManager
        recyclerView.adapter = currentStateAdapter

        if (isSpinner20Plus) {

            val currentAdapter = currentStateAdapter as SpinnerStateAdapter

            // Add avatar item header
            currentAdapter.addHeader(avatarHeight)

            // Add text item header
            val avatarText = binding.avatarSpeakText.htmlText
            binding.avatarSpeakText.visibility = View.INVISIBLE
            val textView = LayoutInflater.from(context)
                    .inflate(R.layout.spinner_list_header_text, null) as TextView
            textView.fromHtml(avatarText)
            currentAdapter.addHeader(textView)
        }

        val currentAdapter = currentStateAdapter as SpinnerStateAdapter
        currentAdapter.setData(itemsList)

        animateInputControls(recyclerView)

    }

    /**
     * Reuses the multiselect adapter when possible; each item records its index and whether it is
     * exclusive. The fixed continue button starts disabled and the selection listener enables it
     * once anything is selected.
     */
    private fun initRecyclerViewForSpinnerMultiselectState(itemsList: ArrayList<String>, exclusiveRows: List<Int>) {
        if (currentStateAdapter == null || currentStateAdapter !is SpinnerMultiselectStateAdapter) {
            currentLayoutManager = androidx.recyclerview.widget.LinearLayoutManager(this, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
            binding.recyclerView.layoutManager = currentLayoutManager
            currentStateAdapter = SpinnerMultiselectStateAdapter(SpinnerMultiselectStateAdapter.SelectionChangedListener { selectedItems ->
                binding.multiselectContinueButtonContainer.submitButton.isEnabled = selectedItems.isNotEmpty()
            }, SpinnerMultiselectStateAdapter.SubmitListener { selectedItems -> onSpinnerMultiselectSubmit(selectedItems) })
            binding.recyclerView.adapter = currentStateAdapter
        }

        currentLayoutManager?.scrollToPosition(0)
        (currentStateAdapter as SpinnerMultiselectStateAdapter).setData(itemsList.mapIndexed { index, text -> MultiselectItem(index, text, exclusiveRows.contains(index)) }, Localization.getString("CONTINUE"))
        (currentStateAdapter as SpinnerMultiselectStateAdapter).setSubmitButtonVisibility(View.INVISIBLE)
        binding.multiselectContinueButtonContainer.submitButton.isEnabled = false

        animateInputControls(binding.recyclerView)
    }

    /**
     * Waits INPUT_CONTROLS_ANIMATION_TIME, then fades the view in while sliding it from
     * contentHeight to y 0; at the end the bottom latch resets, the hint is re-evaluated and
     * endAction runs.
     */
    private fun animateInputControls(viewToAnimate : View, endAction : (() -> Unit)? = null) {
        Handler(mainLooper).postDelayed({
            viewToAnimate.alpha = 0f
            viewToAnimate.visibility = View.VISIBLE
            viewToAnimate.y = contentHeight.toFloat()
            viewToAnimate.animate().alpha(1f).y(0f).setDuration(INPUT_CONTROLS_ANIMATION_TIME).withEndAction {
                scrollViewWasAtTheBottom = false
                updateScrollHintVisibility()
                endAction?.invoke()
            }.withLayer().start()
        }, INPUT_CONTROLS_ANIMATION_TIME)

    }

    /**
     * Hides the lists, stops speech and listening, reports the avatar speech as finished, records
     * the position, and moves the label up before the result is sent.
     */
    private fun onButtonOrSpinnerItemClick(position: Int) {
        binding.recyclerView.visibility = View.GONE
        binding.alternativeRecyclerView.visibility = View.GONE
        binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
        hideScrollHint()
        stopRecognition()
        var title = ""
        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        runOnUiThread {
            EvvavelStateMachine.instance.receivedResult("__avatar_spoken_status", "success")
        }

        this.selectedPosition = position
        binding.previousAnswerContainer.visibility = View.INVISIBLE
        if (currentStateAdapter is ButtonStateAdapter)
            title = (currentStateAdapter as ButtonStateAdapter).getItemData(position)
        else if (currentStateAdapter is SpinnerStateAdapter)
            title = (currentStateAdapter as SpinnerStateAdapter).getItemData(position)
        moveAvatarTextAndAnswerUp(title) { sendSpinnerOrButtonResultToStateMachine() }

    }

    /**
     * The answer label is the first selected text plus a count of the others, so three items give
     * "First +2"; an empty selection gives an empty label.
     */
    private fun onSpinnerMultiselectSubmit(selectedItems : List<MultiselectItem>) {
        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        runOnUiThread {
            EvvavelStateMachine.instance.receivedResult("__avatar_spoken_status", "success")
        }
        binding.recyclerView.visibility = View.GONE
        binding.alternativeRecyclerView.visibility = View.GONE
        binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE

        selectIndicesStr = selectedItems.joinToString(",") { it.index.toString() }

        var selectedTitle = ""
        if (selectedItems.isNotEmpty()) {
            selectedTitle = selectedItems.first().text
            if (selectedItems.size > 1)
                selectedTitle += " +${selectedItems.size-1}"
        }
        moveAvatarTextAndAnswerUp(selectedTitle) { sendSpinnerOrButtonResultToStateMachine() }
    }

    /**
     * With neither cancel text nor image, the waiting UI is hidden entirely. The height is set 200
     * ms later, filling from the prompt's bottom to the available height.
     */
    private fun showDeviceWaitingUI(cancelText: String?, progressImageUrl: String?) {
        if (cancelText.isNullOrEmpty() && progressImageUrl.isNullOrEmpty()) {
            binding.deviceWaitingLayout.root.visibility = View.GONE
            return
        }

        if (cancelText.isNullOrEmpty()) {
            binding.deviceWaitingLayout.cancelButton.visibility = View.GONE
        } else {
            binding.deviceWaitingLayout.cancelButton.visibility = View.VISIBLE
            binding.deviceWaitingLayout.cancelButton.text = cancelText
        }

        if (progressImageUrl.isNullOrEmpty()) {
            binding.deviceWaitingLayout.waitingImage.visibility = View.GONE
        } else {
            binding.deviceWaitingLayout.waitingImage.visibility = View.VISIBLE
            binding.deviceWaitingLayout.waitingImage.setImageResource(android.R.color.transparent)
            Picasso.get().load(progressImageUrl).into(binding.deviceWaitingLayout.waitingImage)
        }
        // Let the waiting layout fill the space below the avatar text once it is laid out
        Handler(mainLooper).postDelayed({
            val height = availableScreenHeight - binding.avatarSpeakText.bottom
            binding.deviceWaitingLayout.root.layoutParams.height = height
        }, 200)

        animateInputControls(binding.deviceWaitingLayout.root)
    }

    /**
     * The cancel button's text becomes the shown answer; the device manager is told only after the
     * move-up animation ends.
     */
    private fun handleDeviceCancel() {
        binding.deviceWaitingLayout.root.visibility = View.GONE
        moveAvatarTextAndAnswerUp(binding.deviceWaitingLayout.cancelButton.text.toString()) {
            evvavelDeviceManager?.userCancelledDeviceWait()
        }
    }

    // A URL answer is shown as the part after '#', or as nothing if there is none
    private fun parseAnswerText(answerText : String) : String {
        // A valid URL ending in "#Yes" shows "Yes", one without '#' shows nothing, and other text
        // passes through; with several '#', only the part between the first two is kept.
        var parsedString = answerText

        if (URLUtil.isValidUrl(answerText)) {
            parsedString = if (answerText.contains("#")) {
                val parts = answerText.split("#")
                if (parts.size>1)
                    parts[1]
                else
                    ""
            } else {
                ""
            }
        }

        return parsedString
    }


    /**
     * Scrolls to the top, copies the current prompt dimmed into the previous-answer area, clears
     * the live prompt on the next layout pass and animates the container up. onAnimationEnd runs
     * only when that animation ends, after which the container becomes clickable.
     */
    private fun moveAvatarTextAndAnswerUp(answerText : String, onAnimationEnd : () -> Unit) {
        hideScrollHint()
        binding.mainScrollView.smoothScrollTo(0,0)

        val avatarText = binding.avatarSpeakText.htmlText
        binding.previousAnswerButton.text = parseAnswerText(answerText)

        if (answerText.isEmpty()) {
            binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
        } else {
            binding.previousAnswerButtonContainer.visibility = View.VISIBLE
            binding.previousAnswerButtonContainer.alpha = 0f
            binding.previousAnswerButtonContainer.animate().alpha(1f).setDuration(ANSWERS_ALPHA_ANIMATION_TIME).withLayer().start()
        }

        binding.previousAnswerContainer.visibility = View.INVISIBLE
        binding.previousAnswerContainer.isClickable = false
        binding.previousAnswerAvatarSpeakText.alpha = ALPHA_ANIMATION_MOVE_TEXT_UP
        binding.previousAnswerAvatarSpeakText.visibility = View.VISIBLE
        binding.previousAnswerAvatarSpeakText.fromHtml(avatarText)


        binding.previousAnswerAvatarSpeakText.post {
            binding.avatarSpeakText.htmlText =  ""
            binding.avatarSpeakText.visibility = View.INVISIBLE
            binding.previousAnswerContainer.visibility = View.VISIBLE
            binding.previousAnswerContainer.y = binding.avatarSpeakText.y
            val height = binding.previousAnswerAvatarSpeakText.height + binding.previousAnswerButton.height
            binding.previousAnswerContainer.animate().translationY((TOP_POSITION_OF_PREVIOUS_ANSWER - height).toFloat()).setDuration(TOP_LOCATION_ANIMATION_TIME).withEndAction {
                binding.previousAnswerContainer.isClickable = true
                onAnimationEnd()
            }.withLayer().start()
        }
    }

    /**
     * Multiselect states send the joined indices and every other state sends the single position,
     * always with manual input mode.
     */
    internal fun sendSpinnerOrButtonResultToStateMachine() {
        val currentState = EvvavelStateMachine.instance.currentState
        val resultMap = HashMap<String, String>()
        if (currentState.type == StateType.SPINNER_MULTI_SELECT_WITH_ID || currentState.type == StateType.SPINNER_MULTI_SELECT ) {
            resultMap["__selected_indices_array"] = selectIndicesStr
        } else {
            resultMap["__selected_option_index"] = "$selectedPosition"
        }
        resultMap["__input_mode"] = "manual"
        EvvavelStateMachine.instance.receivedResult(resultMap)
    }

}
