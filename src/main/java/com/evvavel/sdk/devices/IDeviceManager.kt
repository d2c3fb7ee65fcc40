package com.evvavel.sdk.devices

import android.app.Activity
import com.evvavel.sdk.logic.StateMachine

/**
 * Optional medical-device integration supplied by a host app. It reports outcomes to the state
 * machine it was initialised with; the conversation waits for them.
 */
interface IDeviceManager {
    fun initialize(stateMachine: StateMachine, activity: Activity)

    /**
     * Registers the device; false means the model or type is not supported.
     */
    fun addDevice(deviceModel: String?, deviceType: String?): Boolean

    fun devicePrepare(deviceModel: String?, deviceType: String?, preparationsType: String?)

    fun deviceScan(deviceModel: String?, deviceType: String?, cancelText: String?, timeout: Int)

    fun devicePair(deviceModel: String?, deviceType: String?, cancelText: String?, timeout: Int)

    fun deviceStart(deviceModel: String?, deviceType: String?, cancelText: String?, timeout: Int)

    fun deviceRead(deviceModel: String?, deviceType: String?, cancelText: String?, timeout: Int)

    fun deviceReset(deviceModel: String?, deviceType: String?)

    /**
     * The conversation was left or moved on while a device operation may still run.
     */
    fun handleCancel()

    /**
     * The user pressed Cancel on the device waiting screen.
     */
    fun userCancelledDeviceWait()
}
