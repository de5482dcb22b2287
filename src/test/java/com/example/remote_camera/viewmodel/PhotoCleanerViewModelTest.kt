/*
 * Runs PhotoCleanerRangeSelectionViewModel and PhotoCleanerViewModel on Robolectric against a
 * FakeMediaStore, and checks month and day summaries, marking, restored progress and deletion.
 * Images are added by date, with an optional hour, size or app ownership. The view models load
 * asynchronously, so each step waits with waitUntil before it asserts. Marks and the current index
 * carry over only to a new view model with the same filter. Deleting app-owned images needs no
 * confirmation and leaves no pending marks in PhotoCleanerPersistenceService.
 */
package com.example.remote_camera.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.util.FakeMediaStore
import com.example.remote_camera.util.FakeMediaStore.Companion.addImage
import com.example.remote_camera.util.FakeMediaStore.Companion.waitUntil
import com.example.remote_camera.util.PhotoCleanerPersistenceService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoCleanerViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var store: FakeMediaStore
    private val june = PhotoCleanerFilter.Month(2024, 6)

    @Before
    fun setUp() {
        // The installed store is kept so that the delete test can read the delete requests it
        // recorded.
        store = FakeMediaStore.install()
    }

    /**
     * Blocks until the asynchronous load has put count photos in the list, so callers can index
     * into photos.value right away.
     */
    private fun cleaner(filter: PhotoCleanerFilter, count: Int) =
        PhotoCleanerViewModel(app, filter).also { vm -> waitUntil { vm.photos.value.size == count } }

    @Test
    fun summariesGroupByMonthAndDayNewestFirst() = runBlocking {
        // Five images: one in May, three in June and one in July. The month counts that follow are
        // therefore 1, 3 and 1, newest month first.
        addImage(app, 2024, 5, 20)
        addImage(app, 2024, 6, 1, 8)
        val newestOfJune = addImage(app, 2024, 6, 15, 9)
        addImage(app, 2024, 6, 15, 7)
        val newest = addImage(app, 2024, 7, 2)

        val vm = PhotoCleanerRangeSelectionViewModel(app)
        vm.loadSummaries()
        waitUntil { vm.allSummary.value != null && !vm.isLoading.value }
        val all = vm.allSummary.value!!
        assertEquals(PhotoCleanerFilter.All, all.filter)
        assertEquals(5, all.assetCount)
        assertEquals(newest, all.representativeAsset!!.id)
        val months = vm.monthSummaries.value
        assertEquals(listOf("2024-7", "2024-6", "2024-5"), months.map { it.id })
        assertEquals(listOf(1, 3, 1), months.map { it.assetCount })
        // June 15 at hour 9 is later than the same day at hour 7 and than June 1 at hour 8, so it
        // represents both the month and its day.
        assertEquals(newestOfJune, months[1].representativeAsset!!.id)

        val days = vm.loadDaySummaries(months[1])
        assertEquals(listOf(PhotoCleanerFilter.Day(2024, 6, 15), PhotoCleanerFilter.Day(2024, 6, 1)), days.map { it.filter })
        assertEquals(listOf(2, 1), days.map { it.assetCount })
        assertEquals(newestOfJune, days[0].representativeAsset!!.id)
    }

    @Test
    fun marksCountEachPhotoOnceAndProgressIsRestoredOnlyForTheSameFilter() {
        addImage(app, 2024, 6, 1, size = 1000)
        addImage(app, 2024, 6, 2, size = 500)
        val vm = cleaner(june, 2)
        // The list is newest first, so second is the 500-byte June 2 image and first is the
        // 1000-byte June 1 image.
        val (second, first) = vm.photos.value

        vm.markPhoto(first)
        vm.markPhoto(first)
        vm.toggleMark(second)
        assertEquals(setOf(first.id, second.id), vm.markedPhotoIds.value)
        // Marking first twice still counts its 1000 bytes once, and the toggle adds 500, giving
        // 1500. Unmarking second twice then leaves 1000.
        assertEquals(1500L, vm.markedSize.value)
        vm.unmarkPhoto(second)
        vm.unmarkPhoto(second)
        assertEquals(1000L, vm.markedSize.value)
        vm.setCurrentIndex(1)

        val again = cleaner(june, 2)
        // The restore arrives after the photos have loaded, so the test waits a second time for
        // the marks to appear.
        waitUntil { again.markedPhotoIds.value.isNotEmpty() }
        assertEquals(setOf(first.id), again.markedPhotoIds.value)
        assertEquals(1000L, again.markedSize.value)
        assertEquals(1, again.currentIndex.value)

        val other = cleaner(PhotoCleanerFilter.All, 2)
        assertEquals(emptySet<Long>(), other.markedPhotoIds.value)
        assertEquals(0, other.currentIndex.value)
    }

    @Test
    fun deletingMarkedPhotosAsksForConfirmationUnlessTheAppOwnsThem() {
        val own = addImage(app, 2024, 6, 1, own = true)
        val other = addImage(app, 2024, 6, 2)
        val vm = cleaner(june, 2)
        val photos = vm.photos.value.associateBy { it.id }

        // The app owns this image, so deletion goes ahead without an intent sender, and the saved
        // pending marks are cleared.
        vm.markPhoto(photos.getValue(own))
        vm.deleteMarked()
        waitUntil { vm.photos.value.size == 1 }
        assertEquals(emptySet<Long>(), vm.markedPhotoIds.value)
        assertNull(vm.intentSender.value)
        assertNull(PhotoCleanerPersistenceService.loadPendingMarks(app))

        vm.markPhoto(photos.getValue(other))
        vm.deleteMarked()
        waitUntil { vm.intentSender.value != null }
        // For an image the app does not own, the store records one request holding that image's
        // URI.
        assertEquals(listOf(listOf(photos.getValue(other).uri)), store.deleteRequests)
        // The user declines: the marks stay.
        vm.clearIntentSender()
        assertNull(vm.intentSender.value)
        assertEquals(setOf(other), vm.markedPhotoIds.value)
        // The user confirms (the platform deletes): reload and clear.
        vm.deleteMarked()
        waitUntil { vm.intentSender.value != null }
        vm.onDeleteSuccess()
        waitUntil { vm.intentSender.value == null && vm.markedPhotoIds.value.isEmpty() }
        assertEquals(0L, vm.markedSize.value)
    }

    @Test
    fun deletingFromTheEndKeepsTheIndexInsideTheShorterList() {
        repeat(3) { addImage(app, 2024, 6, it + 1, own = true) }
        val vm = cleaner(june, 3)
        // Marks the two older images and leaves the newest unmarked. With the index at 2, only one
        // photo remains after the delete, so the index must come down to 0.
        vm.photos.value.drop(1).forEach(vm::markPhoto)
        vm.setCurrentIndex(2)
        vm.deleteMarked()
        waitUntil { vm.photos.value.size == 1 }
        assertEquals(0, vm.currentIndex.value)
    }
}
