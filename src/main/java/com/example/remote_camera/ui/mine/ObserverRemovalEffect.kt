/*
 * Removes the held observer from the owner's lifecycle when Compose disposes this effect, so the
 * observer stops getting lifecycle events once the effect leaves composition.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Disposable effect for removing lifecycle observer
 */
class ObserverRemovalEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
