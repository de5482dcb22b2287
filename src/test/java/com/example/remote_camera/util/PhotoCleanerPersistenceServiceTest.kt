/*
 * Robolectric round-trip test of PhotoCleanerPersistenceService: marks saved for each kind of
 * filter are loaded back with the same filter, ids and index, and an empty mark set leaves nothing
 * pending.
 */
package com.example.remote_camera.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoCleanerPersistenceServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun savedFilterIdParsesBackToTheSameFilter() {
        for (filter in listOf(PhotoCleanerFilter.All, PhotoCleanerFilter.Month(2024, 12), PhotoCleanerFilter.Day(2023, 1, 31))) {
            // Each save replaces the one before it, so every iteration checks its own filter's id
            // parsing.
            PhotoCleanerPersistenceService.saveMarks(app, filter, setOf("7"), 10L, 3)
            assertTrue(PhotoCleanerPersistenceService.hasPendingMarks(app))
            val restored = PhotoCleanerPersistenceService.loadPendingMarks(app)!!
            assertEquals(filter, restored.filter)
            assertEquals(setOf("7"), restored.markedPhotoIds)
            assertEquals(3, restored.currentIndex)
        }
        // A snapshot without marks is not offered again.
        PhotoCleanerPersistenceService.saveMarks(app, PhotoCleanerFilter.All, emptySet(), 0L, 0)
        assertFalse(PhotoCleanerPersistenceService.hasPendingMarks(app))
        assertNull(PhotoCleanerPersistenceService.loadPendingMarks(app))
    }
}
