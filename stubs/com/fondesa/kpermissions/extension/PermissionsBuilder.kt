/*
 * Stand-in for the kpermissions library (com.github.fondesa:kpermissions), which the registries
 * here do not serve: only the members this app calls. The request runs through the activity's
 * ActivityResultRegistry, so the activity's onRequestPermissionsResult delivers the answer.
 */
package com.fondesa.kpermissions.extension

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.request.PermissionRequest
import java.util.concurrent.atomic.AtomicInteger

class PermissionRequestBuilder(
    private val activity: FragmentActivity,
    private val permissions: Array<out String>
) {
    fun build(): PermissionRequest = ActivityPermissionRequest(activity, permissions)
}

fun FragmentActivity.permissionsBuilder(vararg permissions: String): PermissionRequestBuilder =
    PermissionRequestBuilder(this, permissions)

/** Sends the request and hands the result to [callback] once. */
fun PermissionRequest.send(callback: (List<PermissionStatus>) -> Unit) {
    addListener(object : PermissionRequest.Listener {
        override fun onPermissionsResult(result: List<PermissionStatus>) {
            removeListener(this)
            callback(result)
        }
    })
    send()
}

private class ActivityPermissionRequest(
    private val activity: FragmentActivity,
    private val permissions: Array<out String>
) : PermissionRequest {
    private val listeners = mutableListOf<PermissionRequest.Listener>()

    override fun addListener(listener: PermissionRequest.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: PermissionRequest.Listener) {
        listeners.remove(listener)
    }

    override fun send() {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            deliver(permissions.map { PermissionStatus.Granted(it) })
            return
        }
        val key = "kpermissions#" + requestCounter.incrementAndGet()
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            key, ActivityResultContracts.RequestMultiplePermissions()
        ) { answers ->
            launcher?.unregister()
            deliver(permissions.map { permission ->
                when {
                    answers[permission] != false &&
                        ContextCompat.checkSelfPermission(activity, permission) ==
                        PackageManager.PERMISSION_GRANTED -> PermissionStatus.Granted(permission)
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ->
                        PermissionStatus.Denied.ShouldShowRationale(permission)
                    else -> PermissionStatus.Denied.Permanently(permission)
                }
            })
        }
        launcher.launch(missing.toTypedArray())
    }

    private fun deliver(result: List<PermissionStatus>) {
        listeners.toList().forEach { it.onPermissionsResult(result) }
    }

    companion object {
        private val requestCounter = AtomicInteger()
    }
}
