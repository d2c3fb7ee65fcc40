/*
 * Stand-in for the kpermissions library (com.github.fondesa:kpermissions), which the registries
 * here do not serve: only the members this app calls.
 */
package com.fondesa.kpermissions

/** The state of one permission after a request. */
sealed class PermissionStatus(val permission: String) {
    class Granted(permission: String) : PermissionStatus(permission)

    class RequestRequired(permission: String) : PermissionStatus(permission)

    sealed class Denied(permission: String) : PermissionStatus(permission) {
        /** Refused with "don't ask again": only the app settings can grant it now. */
        class Permanently(permission: String) : Denied(permission)

        /** Refused once: asking again is allowed. */
        class ShouldShowRationale(permission: String) : Denied(permission)
    }
}

fun List<PermissionStatus>.allGranted(): Boolean = all { it is PermissionStatus.Granted }

fun List<PermissionStatus>.anyDenied(): Boolean = any { it is PermissionStatus.Denied }

fun List<PermissionStatus>.anyPermanentlyDenied(): Boolean =
    any { it is PermissionStatus.Denied.Permanently }

fun List<PermissionStatus>.anyShouldShowRationale(): Boolean =
    any { it is PermissionStatus.Denied.ShouldShowRationale }
