package com.evvavel.sdk.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runtime permission checks for the given activity. The answer arrives in the activity's
 * onRequestPermissionsResult with the request code below.
 */
class MarshMallowPermission(private val activity: Activity) {

    fun checkCallPhonePermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    fun requestPermissionCallPhone() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CALL_PHONE),
            CALL_PHONE_PERMISSION_REQUEST_CODE
        )
    }

    companion object {
        const val CALL_PHONE_PERMISSION_REQUEST_CODE = 7
    }
}
