/*
 * Reads a device ID only after privacy consent, and turns blank results into null.
 */
package com.example.remote_camera.util

fun resolveDeviceId(
    privacyAgreed: Boolean,
    readDeviceId: () -> String?
): String? {
    if (!privacyAgreed) return null
    return readDeviceId()?.takeIf { it.isNotBlank() }
}
