/*
 * Stand-in for the kpermissions library (com.github.fondesa:kpermissions), which the registries
 * here do not serve: only the members this app calls.
 */
package com.fondesa.kpermissions.request

import com.fondesa.kpermissions.PermissionStatus

/** A request for a set of runtime permissions; send() asks the user for those not granted. */
interface PermissionRequest {
    fun send()

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    interface Listener {
        fun onPermissionsResult(result: List<PermissionStatus>)
    }
}
