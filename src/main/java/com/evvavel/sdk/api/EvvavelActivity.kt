package com.evvavel.sdk.api

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.dataexecutor.EvvavelDataExecutor
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.AvatarAnimation
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.MarshMallowPermission
import com.evvavel.sdk.utils.ScreenUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.URLFileCache
import com.evvavel.sdk.utils.VolumeChangeHelper
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class EvvavelActivity : EvvavelBaseActivity() {
    companion object {
        // GLOBAL_CONSTANTS
        const val ASSESSMENT_INDEX = "com.evvavel.sdk.ASSESSMENT_INDEX"
        const val ASSESSMENT_PROCEDURE_ID = "com.evvavel.sdk.ASSESSMENT_PROCEDURE_ID"
        const val UPDATE_CONVERSATIONS_LIST_EXTRA = "UPDATE_CONVERSATIONS_LIST_EXTRA"
        const val SESSION_EXPIRED_EXTRA = "SESSION_EXPIRED_EXTRA"
        const val ASSESSMENT_IS_EMPTY_EXTRA = "ASSESSMENT_IS_EMPTY_EXTRA"
        const val AVATAR_ID_EXTRA = "AVATAR_ID_EXTRA"
        const val ASSESSMENT_REQUEST = 1021

        const val ANONYMOUS_MODE = "com.evvavel.sdk.ANONYMOUS_MODE"
        const val USER_INFO = "com.evvavel.sdk.USER_INFO"
        const val DISABLE_BACK_BUTTON = "com.evvavel.sdk.DISABLE_BACK_BUTTON"

        const val DEFAULT_AUDIO_ON = "on"
        const val DEFAULT_AUDIO_ASK = "ask"
        const val DEFAULT_AUDIO_OFF = "off"

        private val DEFAULT_AUDIO_ARRAY = arrayOf(DEFAULT_AUDIO_ASK, DEFAULT_AUDIO_OFF, DEFAULT_AUDIO_ON)

        const val DEFAULT_AUDIO_EXTRA = "com.evvavel.sdk.DEFAULT_AUDIO_EXTRA"
        const val HOST_APP_EXTRA = "com.evvavel.sdk.HOST_APP_EXTRA"
        const val HOST_APP_EVVAVEL = "HOST_APP_EVVAVEL"
        const val HOST_APP_SDK = "HOST_APP_SDK"
        const val HOST_APP_ASKFIRST = "HOST_APP_ASKFIRST"

        // CONSTANTS
        private const val AVATAR_FRACTIONAL_HEIGHT = 0.45
        private const val NHS_SELF_CARE_URL = "http://self-care.example/self-care/"

        private const val SCROLL_HINT_ALPHA = 0.7f
        private const val REQUEST_ENABLE_BT = 1121
        private const val APP_SETTINGS_REQUEST_FOR_BT = 1201
        private const val APP_SETTINGS_REQUEST_FOR_CAM = 1202
        private const val VIDEO_VIEW_ACTIVITY = 1221
        private const val IMAGE_CAPTURE_REQUEST = 1222
        private const val HTML_PREPARATION_TIME = 200L
        private const val TOP_LOCATION_ANIMATION_TIME = 300L
        private const val INPUT_CONTROLS_ANIMATION_TIME = 250L
        private const val MOVE_TEXT_APPEAR_ANIMATION_TIME = 250L
        private const val ANSWERS_ALPHA_ANIMATION_TIME = 250L
        private const val SCROLL_HINT_ANIMATION_TIME = 250L
        private const val VOICE_SELECTION_HIGHLIGHT_TIME = 150L
        private const val TOP_POSITION_OF_PREVIOUS_ANSWER = 250
        private const val SERVICE_FINDER_ACTIVITY = 1013
        private const val ALPHA_ANIMATION_MOVE_TEXT_UP = 0.3f
        private const val DOS_LOCATOR_DELAY = 500L

        private const val FITNESS_ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read"

        private val TAG = EvvavelActivity::class.java.simpleName

        init {
            // Runs once, when the class is first loaded and before any instance exists. If the
            // native library is missing, class initialisation fails and the activity cannot be
            // created.
            System.loadLibrary("nativestatemachine")
        }
    }

    internal lateinit var binding: ActivityEvvavelBinding
    internal lateinit var viewModel: EvvavelViewModel
    private lateinit var evvavelDataExecutor: EvvavelDataExecutor
    private var currentStateAdapter: RecyclerView.Adapter<*>? = null
    private var currentLayoutManager: RecyclerView.LayoutManager? = null
    private var googleSignInClient: GoogleSignInClient? = null
    private lateinit var marshMallowPermission: MarshMallowPermission
    private var evvavelDeviceManager: IDeviceManager? = null
    private var urlFileCache: URLFileCache? = null

    private var scrollViewWasAtTheBottom = false
    private var isAvatarAnimating = false
    private var isAvatarPaused = false
    private var transitionToPrevious = false
    private var currentPhotoPath: String? = null
    internal var stateImageLoaded = false
    private var readyToLoadAssessment = AtomicBoolean(false)
    private lateinit var volumeChangeHelper: VolumeChangeHelper
    private var assessmentIndex = 0
    internal var procedureId = ""
    private var itemInPressedStateByVoice = false
    internal var isMuteMode = true
    private var stateImageUrl = ""
    private var avatarId = -1
    internal var phoneNumber: String? = null
    private var anonymousMode = false
    private var userInfo: String? = null
    private var disableBackButton = false
    private var lastAvatarSpeechText = ""
    private var selectedPosition = -1
    private var selectIndicesStr = ""

    private var avatarIsChanging = false

    private val avatarAnim = AvatarAnimation()
    private val isAvatarLoaded = AtomicBoolean(false)
    private var loadingProgressFlag = AtomicBoolean(false)
    private var speechRecognizer = SpeechRecognizer()
    private var phrases = ArrayList<String>()
    /**
     * Both timers post to the main looper, so their callbacks run on the UI thread.
     */
    private val avatarSpeechDownloadTimer = Handler(Looper.getMainLooper())
    private var currentTTSPath = ""
    private var audioFilename = ""
    private val muteModeDisplayTextTimer = Handler(Looper.getMainLooper())

    // Read from intent extra
    private var defaultAudioExtra = ""
    private var hostApp = ""

    internal var isAssessmentStarted = AtomicBoolean(false)
    private var isAssessmentPaused = AtomicBoolean(false)

    /**
     * Read once, when the instance is constructed, before onCreate runs.
     */
    private val availableScreenHeight = ScreenUtils.availableScreenHeight
    /**
     * Avatar and content split the available height 45/55. For example, 2000 px gives 900 px for
     * the avatar and 1100 px for the content.
     */
    private var avatarHeight = (availableScreenHeight * AVATAR_FRACTIONAL_HEIGHT).toInt()
    private val contentHeight = (availableScreenHeight * 0.55).toInt()

    /**
     * Registered as a property initialiser because activity result launchers must be registered
     * before the activity is started.
     */
    private val signInLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            onGoogleSignInComplete(task)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEvvavelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(EvvavelViewModel::class.java)
        // Observers are attached before the intent is read, so callbacks can arrive before the
        // extra fields below are set.
        setViewModelObservers()

        // The screen stays on for the whole conversation, even without touch input.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The soft keyboard pans the window instead of resizing it, so the fixed avatar and
        // container heights set below are not shrunk.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Defaults when extras are absent: index 0, empty procedure ID, host HOST_APP_SDK, avatar
        // -1, and anonymous mode and back-button disabling both off.
        assessmentIndex = intent.getIntExtra(ASSESSMENT_INDEX, 0)
        procedureId = intent.getStringExtra(ASSESSMENT_PROCEDURE_ID) ?: ""
        defaultAudioExtra = intent.getStringExtra(DEFAULT_AUDIO_EXTRA) ?: ""
        hostApp = intent.getStringExtra(HOST_APP_EXTRA) ?: HOST_APP_SDK
        avatarId = intent.getIntExtra(AVATAR_ID_EXTRA, -1)
        anonymousMode = intent.getBooleanExtra(ANONYMOUS_MODE, false)
        userInfo = intent.getStringExtra(USER_INFO)
        disableBackButton = intent.getBooleanExtra(DISABLE_BACK_BUTTON, false)

        volumeChangeHelper = VolumeChangeHelper(this)
        volumeChangeHelper.registerVolumeChangeListener { volume ->
            if (volume == 0) {
                if (!isMuteMode) {
                    muteAvatar()
                }
            }
        }

        marshMallowPermission = MarshMallowPermission(this)

        KeyboardUtils.hideKeyboard(this)

        setupDatePicker()

        pulsatorOff()

        binding.mainScrollView.setOnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            onMainScrollChange(this, view, scrollX, scrollY, oldScrollX, oldScrollY)
        }

        binding.alternativeRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateScrollHintVisibility()
            }
        })


        // The container is at least one full screen tall, so it fills the screen even when the
        // content is short.
        binding.mainScrollableContainer.setMinHeight(availableScreenHeight)
        binding.avatarSpeakText.setHtmlText("")
        binding.previousAnswerContainer.visibility = View.INVISIBLE
        binding.previousAnswerContainer.setOnClickListener { view ->
            onPreviousAnswerClick(this, view)
        }
        binding.roundedCornersImage.root.setOnClickListener { view ->
            onRoundedCornersClick(this, view)
        }
        binding.scrollIndicator.setOnClickListener { view ->
            onScrollIndicatorClick(this, view)
        }
        binding.inputTextField.setOnEditorActionListener { view, actionId, event ->
            onInputEditorAction(this, view, actionId, event)
        }

        binding.inputVoicePanel.setOnSubmitListener(SubmitAction(this))
        binding.inputVoicePanel.setOnSwitchedToKeyboardListener(SwitchToKeyboardAction(this))
        binding.inputVoicePanel.setOnSwitchedToMicrophoneListener {
            // Switching to the microphone starts recognition only if RECORD_AUDIO is already
            // granted. Otherwise the switch does nothing here.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startRecognition()
            }
        }

        binding.multiselectContinueButtonContainer.submitButton.setText(Localization.getString("CONTINUE"))
        binding.multiselectContinueButtonContainer.submitButton.setOnClickListener { view ->
            onMultiselectSubmitClick(this, view)
        }

        binding.avatarView.setOnTouchListener { view, event ->
            onAvatarTouch(this, view, event)
        }

        binding.avatarViewContainer.layoutParams.height = avatarHeight

        binding.conversationMenu.setBackButtonVisibility(!disableBackButton)
        binding.conversationMenu.setVersionText("Evvavel Android 3.13.1")
        binding.conversationMenu.onBackListener {
            // While paused, the overlay is hidden first. Speech is stopped and the previous state
            // is loaded only in the hide callback.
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
        binding.conversationMenu.onExitListener { onExitButtonClick() }

        binding.conversationMenu.onMuteListener {
            muteAvatar()
        }

        binding.conversationMenu.onUnmuteListener {
            unmuteAvatar()
        }

        binding.conversationPauseOverlay.setOnClickListener { view ->
            onPauseOverlayClick(this, view)
        }

        // Given the same height as the avatar container, computed from the same fraction of the
        // screen.
        binding.conversationPauseOverlayButtonContainer.layoutParams.height = avatarHeight


        binding.deviceWaitingLayout.cancelButton.setOnClickListener { view ->
            onDeviceCancelClick(this, view)
        }
        // Offline or with empty conversations, none of the session setup below runs.
        // evvavelDataExecutor stays uninitialised and urlFileCache stays null on those paths.
        if (!LibUtils.isInternetOnline()) {
            // Network error
            showSingleButtonDialog(
                this,
                Localization.getString("CONNECTION_ERROR"),
                Localization.getString("ERROR_NO_NETWORK_MESSAGE"),
                Localization.getString("OK"),
                NoNetworkAction(this)
            )
        } else {
            // With no conversations loaded, the activity returns RESULT_OK with
            // ASSESSMENT_IS_EMPTY_EXTRA set to true and finishes instead of starting a session.
            if (TextUtils.isEmpty(ConversationsAndSettings.conversationsJSON)) {
                val backIntent = Intent()
                backIntent.putExtra(ASSESSMENT_IS_EMPTY_EXTRA, true)
                setResult(Activity.RESULT_OK, backIntent)
                finishActivityAnimated()
            } else {
                // One session ID is shared by LibUtils, the state machine and the data executor,
                // so all three must be set from the same value before any of them is used.
                val sessionID = UUID.randomUUID().toString()
                LibUtils.conversationSessionID = sessionID
                EvvavelStateMachine.instance.sessionID = sessionID
                EvvavelStateMachine.instance.setAnonymousMode(anonymousMode)
                evvavelDataExecutor = EvvavelDataExecutor(sessionID, this)

                // A procedure ID passed in the intent takes precedence. The assessment index is
                // used only when that extra is absent or empty.
                if (procedureId.isEmpty()) {
                    procedureId =
                        EvvavelStateMachine.instance.getProcedureIdAtIndex(assessmentIndex)
                }

                val urlFromStateMachine =
                    EvvavelStateMachine.instance.oddcastEndpointParams.get("__oddcast_endpoint_url") as String?
                val urlSuffix =
                    EvvavelStateMachine.instance.oddcastEndpointParams.get("__oddcast_suffix") as String?

                val oddcastEnpoint = if (urlFromStateMachine.isNullOrEmpty()) {
                    "https://apis.example/cdn/getAvatarAudio?mode=gen.php&orgID=1&cache_flag=3&"
                } else {
                    "$urlFromStateMachine${urlSuffix ?: ""}"
                }

                urlFileCache = URLFileCache(oddcastEnpoint, LibUtils.applicationContext, null)
                evvavelDeviceManager = LibUtils.deviceManager
                // The device manager is optional. Without one, no device integration is
                // initialised.
                if (evvavelDeviceManager != null) {
                    evvavelDeviceManager!!.initialize(EvvavelStateMachine.instance, this)
                }

                binding.pluggableWidgetControl.preload()
                // Audio mode is checked whether or not permission is granted. Only the speech
                // recognizer depends on the grant.
                checkRecordAudioPermission { isGranted ->
                    if (isGranted) {
                        setupSpeechRecognizer()
                    }
                    checkAudioMode(AudioModeResultAction(this))
                }
            }
        }

        // Runs on every path, including the offline dialog and the branch that has already started
        // finishing.
        applyThemeColors()
    }

}
