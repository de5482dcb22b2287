/*
 * A Compose test that RequestPermissionEffect launches its request only once, even though a denial
 * changes state the caller reads and so recomposes it. A registry that only records request codes
 * stands in for the system's permission dialog, and the test feeds a denial back through
 * dispatchResult.
 */
package com.example.remote_camera.util

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.app.ActivityOptionsCompat
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun thePermissionIsAskedOnceThoughItsAnswerRecomposesTheCaller() {
        val launches = mutableListOf<Int>()
        // onLaunch records the request code instead of starting anything, so the test controls the
        // answer.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                launches += requestCode
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        var denials by mutableStateOf(0)
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                // Reading denials here subscribes this content to it, so each denial recomposes
                // the effect's caller.
                val seen = denials
                PermissionManager.RequestPermissionEffect(Manifest.permission.CAMERA, onPermissionGranted = {}, onPermissionDenied = { denials = seen + 1 })
            }
        }
        // false answers the single recorded launch as a denial.
        rule.runOnIdle { registry.dispatchResult(launches.single(), false) }
        rule.waitForIdle()

        assertEquals(1, denials)
        // After the recomposition there is still one launch, so the effect did not ask again.
        assertEquals(1, launches.size)
    }
}
