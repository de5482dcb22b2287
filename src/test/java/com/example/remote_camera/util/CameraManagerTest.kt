/*
 * Robolectric tests for CameraManager, built on a set-up activity that is passed as both of its
 * first two arguments. The exposure callback appends min, max, current and step to reports, and
 * each test's initialize callback appends its boolean result after them, so one list checks both
 * the values and their order. Each test calls release at its end.
 */
package com.example.remote_camera.util

import android.hardware.camera2.CameraCharacteristics
import android.util.Range
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraManagerTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val reports = mutableListOf<Any>()
    /**
     * Runnable::run runs each task at once on the calling thread, so every callback has landed by
     * the time initialize returns.
     */
    private val cameraManager = CameraManager(activity, activity, Runnable::run).apply {
        setOnExposureStateChanged { min, max, current, step -> reports.addAll(listOf(min, max, current, step)) }
    }

    @Test
    fun initializeFindsAShadowedCameraAndReportsItsExposureState() {
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // In camera2 terms a range of -4..4 at a step of 1/2 spans -2 EV to +2 EV.
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-4, 4))
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 2))
        // Registering the characteristics as camera "0" on the shadowed system camera service is
        // what initialize finds.
        shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(android.hardware.camera2.CameraManager::class.java)).addCamera("0", back)

        cameraManager.initialize { reports.add(it) }

        // The back lens stands in for the missing front one.
        assertEquals(listOf(-4, 4, 0, Rational(1, 2), true), reports)
        // The expected list reads min -4, max 4, current index 0, step 1/2, then true from
        // initialize.
        cameraManager.release()
    }

    @Test
    fun initializeWithoutACameraFails() {
        // No camera is registered in this test, so no exposure state is reported and the list
        // holds only initialize's false.
        cameraManager.initialize { reports.add(it) }
        assertEquals(listOf<Any>(false), reports)
        cameraManager.release()
    }
}
