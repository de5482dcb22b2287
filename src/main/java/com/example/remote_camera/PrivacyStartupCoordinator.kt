/*
 * Gates startup work on privacy consent: the first consented call initializes, later ones refresh,
 * and the checks run on every consented call.
 */
package com.example.remote_camera

internal class PrivacyStartupCoordinator {
    private var initialized = false

    fun onAppActive(
        privacyAgreed: Boolean,
        initialize: () -> Unit,
        refresh: () -> Unit,
        runChecks: () -> Unit
    ) {
        if (!privacyAgreed) return

        if (!initialized) {
            initialize()
            initialized = true
        } else {
            refresh()
        }

        runChecks()
    }
}
