package com.evvavel.sdk.api

import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.anyDenied
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.anyShouldShowRationale
import com.fondesa.kpermissions.request.PermissionRequest
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.utils.EvvavelStateMachine

class EvvavelActivityBluetoothPermissionListener(
    private val request: PermissionRequest,
    private val activity: EvvavelActivity
) : PermissionRequest.Listener {

    override fun onPermissionsResult(result: List<PermissionStatus>) {
        when {
            // When every permission is granted, success is reported to the state machine; a
            // permanent denial or one that needs a rationale opens the permissions dialog, and any
            // other denial reports failure under the same "__device_status" key.
            result.allGranted() -> {
                EvvavelStateMachine.instance.apply {
                    receivedResult(
                        "__device_status",
                        "success"
                    )
                }
            }
            result.anyPermanentlyDenied() || result.anyShouldShowRationale() -> {
                activity.showBluetoothPermissionsDialog()
            }
            result.anyDenied() -> {
                EvvavelStateMachine.instance.apply {
                    receivedResult(
                        "__device_status",
                        "failure"
                    )
                }
            }
        }

        // The listener is removed after every result, so it handles only one permission result of
        // this request.
        request.removeListener(this)
    }

}
