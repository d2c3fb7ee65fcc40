package com.evvavel.sdk.api

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.request.PermissionRequest
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.dataexecutor.EvvavelDataExecutor
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import java.util.concurrent.atomic.AtomicBoolean

class EvvavelActivity : EvvavelBaseActivity() {
    companion object {
        private const val DOWNLOAD_FAILED_TIMEOUT = 8000L

        private const val PERMISSION_REQ_CODE_APP_SETTINGS = 1201
    }

    lateinit var binding: ActivityEvvavelBinding
    internal lateinit var viewModel: EvvavelViewModel
    private var evvavelDeviceManager: IDeviceManager? = null

    internal var procedureId: String = ""
    private var evvavelDataExecutor: EvvavelDataExecutor? = null

    internal var isAssessmentStarted = AtomicBoolean(false)
    private var isAssessmentPaused = AtomicBoolean(false)
    private var readyToLoadAssessment = AtomicBoolean(false)

    private var isAvatarPaused = false

    internal var isMuteMode = true

    private var speechRecognizer = SpeechRecognizer()


    private fun onExitButtonClick() {
        KeyboardUtils.hideKeyboard(this)

        val yesButtonListener = DialogInterface.OnClickListener { _, _ ->
            stopAssessmentByButtonOrMenu()
        }

        val negativeButtonListener = DialogInterface.OnClickListener { _, _ ->
            resumeAssessment()
        }

        // A paused avatar stays paused. resumeAssessment makes the same check, so cancelling the
        // dialog does not restart speech.
        if (!isAvatarPaused) {
            pauseAssessment()
        }

        val builder =
            createAlertDialogBuilder(Localization.getString("EXIT_HEADER"), Localization.getString("EXIT_MSG"))
        builder.setPositiveButton(Localization.getString("YES"), yesButtonListener)
        builder.setNegativeButton(Localization.getString("CANCEL"), negativeButtonListener)
        builder.setCancelable(true)

        // Tapping outside the dialog or pressing back acts like Cancel.
        builder.setOnCancelListener {
            resumeAssessment()
        }

        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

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

    internal fun stopAvatarSpeech() {
        // Nothing plays in mute mode or before the assessment starts, so there is nothing to stop.
        if (isAssessmentStarted.get() && !isMuteMode) {
            binding.avatarView.stopAudio()

            stopAvatarSpeechDownloadTimer()
            stopRecognition()
        }
    }

    private val avatarSpeechDownloadTimer = Handler(Looper.getMainLooper())

    /**
     * Cancelling first keeps at most one pending timeout. If speech is not stopped within
     * DOWNLOAD_FAILED_TIMEOUT (8000 ms), the failure dialog shows.
     */
    private fun startAvatarSpeechDownloadTimer() {
        stopAvatarSpeechDownloadTimer()
        avatarSpeechDownloadTimer.postDelayed({ showAvatarFailedDialog() }, DOWNLOAD_FAILED_TIMEOUT)
    }

    private fun stopAvatarSpeechDownloadTimer() {
        // A null token removes every callback on this handler, which only this timer uses.
        avatarSpeechDownloadTimer.removeCallbacksAndMessages(null)
    }

    private fun stopAssessmentByButtonOrMenu() {
        if (isAssessmentStarted.get()) {
            // The state machine is finished and detached from its executor before the result JSON
            // is built, so no further action runs during the report.
            EvvavelStateMachine.getInstance().forceFinish()
            EvvavelStateMachine.getInstance().setActionExecutor(null)

            viewModel.sendAssessmentFinalReport(
                EvvavelStateMachine.getInstance().composeAssessmentResultJson(false)
            )
        }
        // State records are saved and the device is cancelled even if the assessment never
        // started.
        evvavelDataExecutor?.saveStateRecords()
        evvavelDeviceManager?.handleCancel()
        finishActivityWithResult()
    }

    private fun finishActivityWithResult() {
        viewModel.getSymptomCheckerOutcomeResult()
    }

    /**
     * isAssessmentPaused is set even before the assessment starts. The speech recognizer is
     * stopped on every stop, not only when the avatar is active.
     */
    override fun onStop() {
        super.onStop()
        isAssessmentPaused.set(true)
        if (!isAvatarPaused && isAssessmentStarted.get()) {
            stopAvatarSpeechDownloadTimer()
            // The volume is muted here and set back to 10 in onStart.
            binding.avatarView.setHostVolume(0)
            binding.avatarView.stopAudio()
        }
        speechRecognizer.stop()
    }

    /**
     * A first start with a loaded assessment begins the procedure. A later start after onStop
     * restores the volume and, unless the avatar is paused, replays the current state from its
     * beginning.
     */
    override fun onStart() {
        super.onStart()
        isAssessmentPaused.set(false)
        if (isAssessmentStarted.get()) {
            if (!isAvatarPaused) {
                binding.avatarView.setHostVolume(10)

                // Map, pluggable widget and auth token states keep their progress
                val contentId = EvvavelStateMachine.getInstance().getCurrentState().getType()
                if (contentId != StateType.DOS_LOCATOR_WITH_MAP
                        && contentId != StateType.PLUGGABLE_WIDGET
                        && contentId != StateType.GOOGLE_AUTH_TOKEN) // This will restart the same flow
                    EvvavelStateMachine.getInstance().resetToBeginOfCurrentState()
            }
        } else if (readyToLoadAssessment.get()) {
            // The procedure starts only from onStart, so it never runs before the activity is
            // visible. isAssessmentStarted then routes every later onStart to the resume branch.
            EvvavelStateMachine.getInstance().startWithProcedureID(procedureId)
            isAssessmentStarted.set(true)
        }
    }


    private fun requestPermissionsForBluetoothDeviceUsage() {
        val permissionGranted =
                ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

        val permissionWriteGranted =
                ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED

        // Both permissions must already be granted to skip the request. Otherwise both are
        // requested again.
        if (permissionGranted && permissionWriteGranted) {
            EvvavelStateMachine.getInstance().receivedResult("__device_status", "success")
        } else {
            val request = permissionsBuilder(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).build()
            request.addListener(PermissionResultListener(request, this))
            request.send()
        }
    }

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
        // Declining or dismissing the settings prompt ends the state machine at once.
        builder.setNegativeButton(Localization.getString("CANCEL"), NegativeButtonListener())
        builder.setCancelable(true)

        builder.setOnCancelListener(CancelListener())

        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    private class PermissionResultListener internal constructor(private val request: PermissionRequest, private val activity: EvvavelActivity) : PermissionRequest.Listener {
        override fun onPermissionsResult(result: List<PermissionStatus>) {
            // Checks whether all the permissions are granted, denied or permanently denied.
            // This method is invoked when all the permissions specified in the request were answered by the user.
            val allGranted = result.all { it is PermissionStatus.Granted }
            if (allGranted) {
                EvvavelStateMachine.getInstance().receivedResult("__device_status", "success")
            } else {
                // A permanent denial is checked first, because a new request cannot reach the
                // user. Any other denial mix that has no rationale state gets no response.
                val hardDenied = result.any { it is PermissionStatus.Denied.Permanently }
                val softDenied = result.any { it is PermissionStatus.Denied.ShouldShowRationale }
                when {
                    hardDenied -> activity.showBluetoothPermissionsDialog()
                    // This asks again for the same permissions while the system still allows a
                    // prompt.
                    softDenied -> request.send()
                }
            }
        }
    }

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

    private fun startAppSettingsActivityForResult(requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI opens this app's own details page in system settings.
        val uri = Uri.fromParts("package", this.packageName, null)
        intent.data = uri
        startActivityForResult(intent, requestCode)
    }

}
