/*
 * Lets a host app sign in, load the assessment list, check a procedure ID and then open
 * EvvavelActivity, using either an ActivityResultLauncher or the older startActivityForResult.
 * Each public initialize overload first stores a start handler for its launch style. It then calls
 * the private initialize, which checks the inputs, keeps the settings and callbacks in this
 * singleton's fields, and asks SDKLoaderAssessment for assessments with this object as its
 * listener. The loader answers through onError or onGetAssessments, which turn the outcome into
 * the public result codes. On success the complete callback runs, then the stored handler starts
 * the assessment and is cleared.
 */
package com.evvavel.sdk.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.ExtendedDataHolder
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import org.json.JSONObject

object EvvavelWidget : SDKLoaderAssessment.ILoadAssessment {
    //**************  SDK Result Codes    *********************************************************
    const val UNKNOWN_ERROR = 1;
    /**
     * Codes passed to onLoadError; the loader's own error ids are translated to these in onError.
     */
    const val INVALID_LOGIN_PASSWORD_ERROR = 2;
    const val LOADING_ASSESSMENT_LIST_ERROR = 3;
    const val EMPTY_ASSESSMENT_LIST_ERROR = 4;
    const val INVALID_PROCEDURE_ID_ERROR = 5;
    const val SESSION_EXPIRED_ERROR = 6;
    /**
     * Empty until initialize runs, and initialize never leaves it empty.
     */
    private var defaultAudio = ""
    /**
     * Read by onGetAssessments and both startAssessment methods, so reading it before initialize
     * has set it throws UninitializedPropertyAccessException.
     */
    private lateinit var procedureId: String
    /**
     * Set only by the deprecated overload, so the launcher path leaves whatever value an earlier
     * call stored.
     */
    private var requestCode: Int = 0


    private var completeCallback: (() -> Unit)? = null
    private var errorCallback: ((Int) -> Unit)? = null

    /**
     * Closure that captures the launcher or context given to the public initialize, run once
     * loading has succeeded.
     */
    private var startAssessmentHandler: (() -> Unit)? = null

    /**
     * Holds the conversationData argument and is sent to EvvavelActivity as the USER_INFO extra.
     */
    private lateinit var userInfo: String

    data class EvvavelActivityResult(
        val fullResults: String,
        val simplifiedResults: String
    )

    class EvvavelActivityContract : ActivityResultContract<Bundle, EvvavelActivityResult?>() {
        override fun createIntent(context: Context, input: Bundle): Intent {
            return Intent(context, EvvavelActivity::class.java).putExtras(input)
        }

        /**
         * Reads the result string from the ExtendedDataHolder singleton rather than from the
         * returned intent, and gives null when the activity did not return RESULT_OK or no
         * "result" was stored.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): EvvavelActivityResult? {
            if (resultCode == Activity.RESULT_OK) {
                val extendedDataHolder = ExtendedDataHolder.getInstance()
                return if (extendedDataHolder.hasExtra("result")) {
                    val result = extendedDataHolder.getExtra("result") as String
                    // Removed after reading so that a later launch cannot pick up this stale
                    // result.
                    extendedDataHolder.removeExtra("result")
                    try {
                        val jsonObject = JSONObject(result)
                        val simplifiedResults = jsonObject.getString("conversationOutput")
                        EvvavelActivityResult(result, simplifiedResults)
                    } catch (e: Exception) {
                        EvvavelActivityResult(result, "")
                    }
                } else {
                    null
                }
            } else {
                return null
            }
        }

        override fun getSynchronousResult(
            context: Context,
            input: Bundle
        ): ActivityResultContract.SynchronousResult<EvvavelActivityResult?>? {
            // Returning null means every launch goes through the activity.
            return null
        }
    }


    /**
     * Runs on first access to the object, so the native library is loaded before any SDK call
     * proceeds.
     */
    init {
        //**************  Native StateMachine *********************************************************
        System.loadLibrary("nativestatemachine");
    }

    fun initialize(
        context: Context,
        launcher: ActivityResultLauncher<Bundle>,
        userName: String,

        password: String,
        procedureId: String,
        language: String = "",
        conversationData: String = "",
        theme: String = "",
        defaultAudio: String = "",
        onLoadComplete: (() -> Unit)? = null,
        onLoadError: ((Int) -> Unit)? = null
    ) {

        startAssessmentHandler = {
            startAssessment(launcher)
        }

        // Arguments are passed by position to the private overload, so their order must match its
        // parameter list.
        initialize(
            context,
            userName,
            password,
            procedureId,
            language,
            conversationData,
            theme,
            defaultAudio,
            onLoadComplete,
            onLoadError
        )
    }

    @Deprecated(message = "Uses the 'onActivityResult' method to receive the results which is deprecated")
    fun initialize(
        context: Context,
        userName: String,
        password: String,
        procedureId: String,
        language: String = "",
        conversationData: String = "",
        theme: String = "",
        defaultAudio: String = "",
        requestCode: Int = 0,
        onLoadComplete: (() -> Unit)? = null,
        onLoadError: ((Int) -> Unit)? = null
    ) {
        startAssessmentHandler = {
            startAssessment(context)
        }

        this.requestCode = requestCode

        initialize(
            context,
            userName,
            password,
            procedureId,
            language,
            conversationData,
            theme,
            defaultAudio,
            onLoadComplete,
            onLoadError
        )
    }

    private fun initialize(
        context: Context,
        userName: String,
        password: String,
        procedureId: String,
        language: String = "",
        conversationData: String = "",
        theme: String = "",
        defaultAudio: String = "",
        onLoadComplete: (() -> Unit)? = null,
        onLoadError: ((Int) -> Unit)? = null
    ) {
        this.procedureId = procedureId

        // For example "" becomes "on", while "off" is kept as given.
        this.defaultAudio = if (defaultAudio.isNotEmpty()) defaultAudio else "on"

        this.userInfo = conversationData

        completeCallback = onLoadComplete
        errorCallback = onLoadError

        // A blank user name or password is reported as UNKNOWN_ERROR, and the loader is never
        // called, so neither onError nor onGetAssessments follows.
        if (userName.isEmpty() || password.isEmpty()) {
            errorCallback?.invoke(UNKNOWN_ERROR);
        } else if (this.procedureId.isEmpty()) {
            errorCallback?.invoke(INVALID_PROCEDURE_ID_ERROR);
        } else { // Get list of assessment IDs and names

            // Stores the application context, not the activity, in LibUtils.
            LibUtils.applicationContext = context.applicationContext
            AvatarSettings.setAvatarDefaults("Molly", "3", "1", "3")

            //Get list of assessments
            SDKLoaderAssessment(context, this).getAssessments(userName, password, language, theme)
        }
    }

    override fun onError(id: Int, message: String) {
        // Translates loader ids: 1 becomes 2, 2 becomes 6, 3 becomes 3, and any other id becomes
        // 1.
        when (id) {
            1 -> errorCallback?.invoke(
                INVALID_LOGIN_PASSWORD_ERROR
            )
            2 -> errorCallback?.invoke(
                SESSION_EXPIRED_ERROR
            )
            3 -> errorCallback?.invoke(
                LOADING_ASSESSMENT_LIST_ERROR
            )
            else -> {
                errorCallback?.invoke(UNKNOWN_ERROR)
            }
        }
    }

    override fun onGetAssessments() {

        try {

            // Create a new state machine
            EvvavelStateMachine.createNewInstance()

            // With a null name list, the safe call gives null, which is not equal to 0, so the
            // check falls through to the procedure ID test.
            if (EvvavelStateMachine.getInstance().assessmentNames?.size == 0) {
                errorCallback?.invoke(EMPTY_ASSESSMENT_LIST_ERROR)
            } else {
                // Check that procedure ID provided is valid
                if (!EvvavelStateMachine.getInstance().containsProcedureID(procedureId)) {
                    errorCallback?.invoke(INVALID_PROCEDURE_ID_ERROR)
                } else {

                    // The host's complete callback runs before the assessment is launched.
                    completeCallback?.invoke()
                    startAssessmentHandler?.invoke()

                    // Cleared so that a repeated onGetAssessments cannot launch a second time
                    // unless initialize is called again.
                    startAssessmentHandler = null
                }
            }
        } catch (e: Exception) {
            // Any exception from creating or querying the state machine is reported as a
            // list-loading error.
            errorCallback?.invoke(LOADING_ASSESSMENT_LIST_ERROR)
        }
    }

    /**
     * The context must be an Activity, because the cast below throws ClassCastException otherwise,
     * and the result arrives in that activity's onActivityResult under requestCode.
     */
    private fun startAssessment(context: Context) {
        val intent = Intent(context, EvvavelActivity::class.java).apply {
            putExtra("com.evvavel.sdk.USER_INFO", userInfo)
            putExtra("com.evvavel.sdk.ASSESSMENT_PROCEDURE_ID", procedureId)
            putExtra("com.evvavel.sdk.DEFAULT_AUDIO_EXTRA", defaultAudio)
            putExtra("com.evvavel.sdk.HOST_APP_EXTRA", "HOST_APP_SDK")
            // If EvvavelActivity is already on top of the task, it is reused and receives the
            // intent through onNewIntent.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        (context as Activity).startActivityForResult(intent, requestCode)
    }

    /**
     * EvvavelActivityContract wraps this bundle in the intent, and the SINGLE_TOP flag used on the
     * other path is not added here.
     */
    private fun startAssessment(launcher: ActivityResultLauncher<Bundle>) {
        val bundle = Bundle().also {
            // Same extras as the intent-based start, so EvvavelActivity reads both paths alike.
            it.putString("com.evvavel.sdk.USER_INFO", userInfo)
            it.putString("com.evvavel.sdk.ASSESSMENT_PROCEDURE_ID", procedureId)
            it.putString("com.evvavel.sdk.DEFAULT_AUDIO_EXTRA", defaultAudio)
            it.putString("com.evvavel.sdk.HOST_APP_EXTRA", "HOST_APP_SDK")
        }
        launcher.launch(bundle)
    }
}
