/*
 * Drives the main assessments screen: it shows a loading heartbeat until the view model reports
 * that initial data is ready, then fades in a menu of assessments and an avatar, and launches an
 * assessment activity when a menu row is tapped. The view model's LiveData events decide each
 * transition, such as session expiry and network errors, and an expired session or empty
 * assessment sends the user back to the welcome screen. A video-call button and dialog appear when
 * a session exists in LibUtils, either through a local broadcast or the view model. Starting a
 * call first checks camera and microphone permissions.
 */
package com.evvavel.asknhs

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.anyShouldShowRationale
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.request.PermissionRequest
import com.evvavel.databinding.ActivityAsknhsAssessmentsBinding
import com.evvavel.sdk.api.EvvavelActivity
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.extensions.startHeartBeatAnimation
import com.evvavel.sdk.extensions.stopAllAnimations
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.ui.AssessmentMenuAdapter
import com.evvavel.videovisit.OpenTokConfig
import com.evvavel.videovisit.EvvavelVideoCallActivity
import com.evvavel.viewmodel.AssessmentsViewModel

class AskNHSAssessmentsActivity : EvvavelBaseActivity() {
    /**
     * Created in onCreate before any observer is attached; onResume, setupAvatar and
     * onActivityResult all read it, so they rely on onCreate having run.
     */
    private lateinit var viewModel: AssessmentsViewModel

    companion object {
        /**
         * Milliseconds used to fade the white overlay off the avatar once it has loaded or failed.
         */
        private const val AVATAR_OVERLAY_ANIMATION_DURATION = 250L
    }

    private lateinit var binding: ActivityAsknhsAssessmentsBinding

    /**
     * Listens for "videoCallSession" local broadcasts; only an intent whose
     * "videoCallSessionReady" extra is true opens the join dialog, and a null intent or missing
     * extra counts as false.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val isVideoCallSessionReady = intent?.getBooleanExtra("videoCallSessionReady", false) ?: false
            if (isVideoCallSessionReady) {
                showVideoCallMessage()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAsknhsAssessmentsBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // Registered here and unregistered in onDestroy, so the dialog can pop up for the whole
        // lifetime of the activity, including while it is in the background.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("videoCallSession"))

        // The OpenTok credentials are reset when the screen is created and set again only in
        // startVideoCall, just before the call activity is launched.
        OpenTokConfig.TOKEN = ""
        OpenTokConfig.SESSION_ID = ""

        binding.btnVideoCallText.text = Localization.getString("JOIN_VISIT")

        binding.btnVideoCall.setOnClickListener {
            checkPermissionsAndStartVideoCall()
        }

        // Hide main container at the beginning (shown once initial data is ready)
        binding.mainContainer.visibility = View.INVISIBLE

        // Start hearth beat animation
        binding.imageCircle.startHeartBeatAnimation()

        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")
        KeyboardUtils.hideKeyboard(this)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The observers below are the only path from view model events to UI changes; each
        // LiveData emission maps to one handler.
        viewModel = ViewModelProvider(this)[AssessmentsViewModel::class.java]

        viewModel.onSessionExpired.observe(this) {
            openWelcomeActivity()
        }
        viewModel.onNetworkError.observe(this) {
            onNetworkError()
        }
        viewModel.videoCallButtonVisible.observe(this) { visible ->
            if (visible) {
                this.showVideoCallButton()
            } else {
                this.hideVideoCallButton()
            }
        }
        viewModel.navigateToWelcome.observe(this) {
            openWelcomeActivity()
        }
        viewModel.onInitialDataReady.observe(this) {
            onInitialDataReady()
        }
        viewModel.onConversationsListUpdated.observe(this) {
            updateConversationsList()
        }
        // The overlay is shown first so the avatar swap is hidden; the avatar view callbacks
        // registered in setupAvatar remove it when loading ends or fails.
        viewModel.onNewAvatarId.observe(this) {
            showAvatarWhiteOverlay()
            binding.avatarView.loadAvatarByUrl(AvatarSettings.getUrlById(it))
        }

        // Only next actions require internet connection
        if(!LibUtils.isInternetOnline()) {
            // With no connection the initial fetch never starts, so the main container stays
            // invisible and the only way out is the dialog button, which finishes the activity.
            this.showSingleButtonDialog(
                Localization.getString("CONNECTION_ERROR"),
                Localization.getString("ERROR_NO_NETWORK_MESSAGE"),
                Localization.getString("OK"), ::finish)
        } else {
            viewModel.fetchInitialData()
        }

        applyThemeColors()
    }

    private fun applyThemeColors() {
        binding.settingsImage.setColorFilter(Themes.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP)
        Themes.stylizeVideoCallButton(binding.btnVideoCallImage, binding.btnVideoCallText, binding.btnVideoCallLayout)
        Themes.stylizeImageViewTint(binding.imageCircle)
        Themes.stylizeAvatarBackground(binding.avatarViewBackgroundImage)
    }

    private fun showVideoCallMessage() {
        val title = Localization.getString("VIDEO_CALL_DIALOG_TITLE")
        val message = Localization.getString("VIDEO_CALL_DIALOG_MESSAGE")
        val okText = Localization.getString("OK")
        val cancelText = Localization.getString("CANCEL")

        val builder = createAlertDialogBuilder(title, message)

        // Confirming runs the same permission check as the join button, so the call can still
        // start after permissions are granted.
        builder.setPositiveButton(okText, { dialogInterface, i ->
            checkPermissionsAndStartVideoCall()
        })

        // Declining or dismissing leaves a way back into the call: the join button is shown again
        // when a session still exists.
        builder.setNegativeButton(cancelText, { dialogInterface, i ->
            if(LibUtils.videoCallSession != null) {
                showVideoCallButton()
            }
        })

        builder.setCancelable(true)
        builder.setOnCancelListener({
            if(LibUtils.videoCallSession != null) {
                showVideoCallButton()
            }
        })

        val alert = builder.show()
        Themes.stylizeDialogButtons(alert)
    }

    override fun onResume() {
        super.onResume()

        // Matches the button to the cached session right away; the fetch that follows may later
        // change it through the videoCallButtonVisible observer.
        if(LibUtils.videoCallSession == null) {
            hideVideoCallButton()
        } else {
            showVideoCallButton()
        }

        viewModel.fetchVideoCallSession()
    }

    private fun checkPermissionsAndStartVideoCall() {
        val cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val microphonePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)

        // Both permissions must be granted up front; if either one is missing, both are requested
        // together.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && microphonePermission == PackageManager.PERMISSION_GRANTED) {
            startVideoCall()
        } else {
            // Permissions are missing - request neccessary permissions
            val request = permissionsBuilder(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).build()
            request.addListener(object : PermissionRequest.Listener {
                override fun onPermissionsResult(result: List<PermissionStatus>) {

                    // If a permission was denied without being permanently denied and with no
                    // rationale flag, nothing further happens.
                    if (result.allGranted()) {
                        startVideoCall()
                    } else if (result.anyPermanentlyDenied() || result.anyShouldShowRationale()) {
                        showVideoCallPermissionsDialog()
                    }

                    // The listener removes itself after the first result, so listeners do not pile
                    // up on this request.
                    request.removeListener(this)
                }
            })

            request.send()
        }
    }

    private fun showVideoCallPermissionsDialog() {
        val cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val microphonePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)

        // Chooses the text by which permission is still missing. For example, with camera granted
        // and microphone denied, the first two branches fail and the microphone-only message is
        // used.
        val message: String = if(cameraPermission != PackageManager.PERMISSION_GRANTED && microphonePermission != PackageManager.PERMISSION_GRANTED) {
            Localization.getString("ANDROID_PERMISSIONS_DIALOG_MESSAGE_CAM_AND_MIC")
        } else if(cameraPermission != PackageManager.PERMISSION_GRANTED) {
            Localization.getString("ANDROID_PERMISSIONS_DIALOG_MESSAGE_CAM")
        } else if(microphonePermission != PackageManager.PERMISSION_GRANTED) {
            Localization.getString("ANDROID_PERMISSIONS_DIALOG_MESSAGE_MIC")
        } else {
            ""
        }

        // If both permissions are granted by the time this runs, no branch above applies and no
        // dialog is shown.
        if(message.isNotEmpty()) {
            val title = Localization.getString("PERMISSIONS")
            val openSettings = Localization.getString("OPEN_SETTINGS")
            val cancel = Localization.getString("CANCEL")

            val builder = createAlertDialogBuilder(title, message)

            // Opens this app's system details page, where the user can grant the permissions by
            // hand.
            builder.setPositiveButton(openSettings, { dialogInterface, i ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            })

            builder.setNegativeButton(cancel, { dialogInterface, i ->   })

            builder.setCancelable(true)
            builder.setOnCancelListener({ })

            val alert = builder.show()
            Themes.stylizeDialogButtons(alert)
        }
    }

    private fun startVideoCall() {

        // Without a session this does nothing, so a tap that comes after the session has gone
        // leaves the screen unchanged.
        if(LibUtils.videoCallSession != null) {

            hideVideoCallButton()

            OpenTokConfig.TOKEN = LibUtils.videoCallSession.token
            OpenTokConfig.SESSION_ID = LibUtils.videoCallSession.sessionId

            val intent = Intent(this, EvvavelVideoCallActivity::class.java)
            // SINGLE_TOP keeps a repeated launch from stacking a second call screen on top of an
            // existing one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivityAnimated(intent)
        }
    }

    private fun showVideoCallButton() {
        binding.btnVideoCall.visibility = View.VISIBLE
    }

    private fun hideVideoCallButton() {
        binding.btnVideoCall.visibility = View.GONE
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this activity stays in the
     * task and is resumed when the app is reopened.
     */
    override fun onBackPressed() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun setupAvatar() {
        // Once the avatar page has loaded, it loads the avatar for the view model's current id; a
        // later id change is handled by the onNewAvatarId observer instead.
        binding.avatarView.onPageLoaded {
                val url = AvatarSettings.getUrlById(viewModel.avatarId)
                binding.avatarView.loadAvatarByUrl(url)
        }

        binding.avatarView.onAvatarError {
            hideAvatarWhiteOverlay()
        }

        // Both the success and error callbacks remove the white overlay, so the overlay never
        // stays up after a load attempt ends.
        binding.avatarView.onAvatarLoaded {
            binding.avatarView.makeAvatarStatic()
            hideAvatarWhiteOverlay()
        }

        binding.avatarView.start()
    }

    private fun onNetworkError() {
        val title = Localization.getString("APP_ERR_DIALOG_TITLE")
        val message = Localization.getString("SERVER_ERROR_MSG")
        val okText = Localization.getString("OK")
        val cancelText = Localization.getString("CANCEL")

        val builder = createAlertDialogBuilder(title, message)

        // Retry calls recreate(), which runs onCreate again, including the connectivity check and
        // the initial data fetch.
        builder.setPositiveButton(okText, { dialogInterface, i ->
            recreate()
        })

        builder.setNegativeButton(cancelText, { dialogInterface, i ->
            openWelcomeActivity()
        })

        // Dismissing the dialog acts the same as Cancel and goes back to the welcome screen.
        builder.setCancelable(true)
        builder.setOnCancelListener({
            openWelcomeActivity()
        })

        val alert = builder.show()
        Themes.stylizeDialogButtons(alert)
    }

    /**
     * Runs once the view model reports initial data; it builds the avatar and menu, then
     * cross-fades the main container in and the heartbeat circle out, each over 500 ms.
     */
    private fun onInitialDataReady() {
        // Avatar ready - prepare avatar view
        setupAvatar()

        updateConversationsList()

        binding.mainContainer.visibility = View.VISIBLE
        // Alpha is set to zero before the view becomes visible in a frame, so the container fades
        // in instead of flashing at full opacity.
        binding.mainContainer.alpha = 0.0f
        binding.mainContainer
            .animate()
            .alpha(1.0f)
            .setDuration(500)
            .setInterpolator(AccelerateInterpolator())
            .start()

        // The heartbeat animation is stopped first so its own alpha changes do not fight the
        // fade-out; the circle is made invisible only when the fade ends.
        binding.imageCircle.stopAllAnimations()
        binding.imageCircle
            .animate()
            .alpha(0.0f)
            .setDuration(500)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction({binding.imageCircle.visibility = View.INVISIBLE})
            .start()
    }

    /**
     * Rebuilds the menu from the state machine's parallel lists. For example, three icons give
     * rows 0 to 2, each paired with the name at the same index, so the names list needs at least
     * as many entries as the icons list.
     */
    private fun updateConversationsList() {
        val assessmentIcons: ArrayList<String> =
            EvvavelStateMachine.getInstance().getAssessmentIcons()
        val assessmentNames: ArrayList<String> =
            EvvavelStateMachine.getInstance().getAssessmentNames()

        val assessmentItems: MutableList<AssessmentMenuAdapter.AssessmentMenuItem> = ArrayList<AssessmentMenuAdapter.AssessmentMenuItem>()

        for (i in assessmentIcons.indices) {
            assessmentItems.add(
                AssessmentMenuAdapter.AssessmentMenuItem(
                    assessmentIcons[i], assessmentNames[i]
                )
            )
        }

        // A new adapter and layout manager are attached on every refresh instead of updating the
        // existing adapter; the guideline's bottom position is passed to the adapter.
        val adapter = AssessmentMenuAdapter(
            assessmentItems,
            binding.guidelineHalfScreen.bottom,
            AssessmentMenuAdapter.AssessmentMenuListener { position -> onAssessmentMenuClick(position) }
        )

        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        binding.assessmentMenuRecyclerView.setLayoutManager(linearLayoutManager)
        binding.assessmentMenuRecyclerView.setAdapter(adapter)
        adapter.notifyDataSetChanged()
    }

    /**
     * withLayer renders the fade on a hardware layer; the overlay is set to GONE only at the end
     * of the animation so it stops covering the avatar.
     */
    private fun hideAvatarWhiteOverlay() {
        binding.avatarViewWhiteOverlay
            .animate()
            .alpha(0.0f)
            .setDuration(AVATAR_OVERLAY_ANIMATION_DURATION)
            .withLayer()
            .withEndAction({
                binding.avatarViewWhiteOverlay.visibility = View.GONE
            })
            .start()
    }

    /**
     * Resets alpha as well as visibility, because an earlier hide leaves alpha at zero.
     */
    private fun showAvatarWhiteOverlay() {
        binding.avatarViewWhiteOverlay.alpha = 1.0f
        binding.avatarViewWhiteOverlay.visibility = View.VISIBLE
    }

    private fun onAssessmentMenuClick(position: Int) {
        val myIntent = Intent(this, EvvavelActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an assessment activity that is already running, rather
        // than starting a second one.
        myIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The index passed is the conversation's index (the adapter leaves out its header row),
        // which matches the order of the state machine's assessment lists.
        myIntent.putExtra("com.evvavel.sdk.ASSESSMENT_INDEX", position)
        myIntent.putExtra("AVATAR_ID_EXTRA", viewModel.avatarId)
        myIntent.putExtra("com.evvavel.sdk.HOST_APP_EXTRA", "HOST_APP_ASKFIRST")
        myIntent.putExtra("com.evvavel.sdk.DISABLE_BACK_BUTTON", true)

        // The result comes back through onActivityResult under ASSESSMENT_REQUEST.
        startActivityAnimatedForResult(myIntent, EvvavelActivity.ASSESSMENT_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The checks run in this order on purpose: the list refresh is requested even when the
        // result also reports an expired session, while an expired session or empty assessment
        // returns early so no new avatar id is applied to a screen that is being left.
        if (EvvavelActivity.ASSESSMENT_REQUEST == requestCode) {
            if (data != null && data.hasExtra("UPDATE_CONVERSATIONS_LIST_EXTRA") && data.getBooleanExtra(
                    "UPDATE_CONVERSATIONS_LIST_EXTRA",
                    false
                )
            ) {
                viewModel.updateConversationsList()
            }
            if (data != null && data.hasExtra("SESSION_EXPIRED_EXTRA") && data.getBooleanExtra(
                    "SESSION_EXPIRED_EXTRA",
                    false
                )
            ) {
                openWelcomeActivity()
                return
            }
            if (data != null && data.hasExtra("ASSESSMENT_IS_EMPTY_EXTRA") && data.getBooleanExtra(
                    "ASSESSMENT_IS_EMPTY_EXTRA",
                    false
                )
            ) {
                openWelcomeActivity()
                return
            }
            if (data != null && data.hasExtra("AVATAR_ID_EXTRA")) {
                // If the extra is present but is not an int, the id passed on is -1.
                val newAvatarId = data.getIntExtra("AVATAR_ID_EXTRA", -1)
                viewModel.newAvatarIdReceived(newAvatarId)
            }
        }
    }

    /**
     * Any route that ends the session comes here: it overwrites the saved user name and token,
     * then starts the welcome screen as the root of a new task.
     */
    private fun openWelcomeActivity() {
        //reset data
        LibUtils.saveUserName("")
        LibUtils.saveToken(AccessToken())

        //go to welcome scene
        val i = Intent(this, AskNHSWelcomeActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every activity in the task, including this one, so back
        // cannot return to the assessments screen; the finish() that follows also ends this
        // instance.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(i)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onCreate; this is what stops broadcasts from reaching a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    /**
     * Public and takes a View, the form a click handler needs; it opens settings with SINGLE_TOP
     * so repeated taps reuse the top instance.
     */
    fun onSettingClick(view: View) {
        val intent = Intent(this, AskNHSSettingsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivityAnimated(intent)
    }

}
