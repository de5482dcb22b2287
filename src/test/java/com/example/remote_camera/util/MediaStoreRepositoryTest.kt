/*
 * Robolectric tests of MediaStoreRepository against a freshly installed FakeMediaStore. They seed
 * images on either side of month and day boundaries, then check ordering, unit conversion, URI
 * form and the half-open ranges of each filter. A second test checks that deleting the app's own
 * image happens at once, while another app's image produces a confirmation request and stays in
 * place.
 */
package com.example.remote_camera.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.util.FakeMediaStore.Companion.addImage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MediaStoreRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var store: FakeMediaStore
    /**
     * The repository is lazy so that it is built only after setUp has installed the fake provider.
     */
    private val repository by lazy { MediaStoreRepository(app) }

    @Before
    fun setUp() {
        store = FakeMediaStore.install()
    }

    @Test
    fun imagesComeNewestFirstInMillisAndWithinTheFiltersRange() = runBlocking {
        // Seeded one minute apart around the June boundaries, these show exactly which edge each
        // filter includes.
        val lastOfMay = addImage(app, 2024, 5, 31, 23, 59)
        val firstOfJune = addImage(app, 2024, 6, 1, 0, 0)
        val midJune = addImage(app, 2024, 6, 15)
        val firstOfJuly = addImage(app, 2024, 7, 1, 0, 0)

        val all = repository.getAllImageMetadata()
        assertEquals(listOf(firstOfJuly, midJune, firstOfJune, lastOfMay), all.map { it.id })
        // Calendar month 6 is July; dateAdded comes back in milliseconds, whereas the store holds
        // seconds.
        val july = Calendar.getInstance().apply { clear(); set(2024, 6, 1) }.timeInMillis
        assertEquals(july, all.first().dateAdded)
        assertEquals(1024L, all.first().size)
        assertEquals("content://media/external/images/media/$firstOfJuly", all.first().uri.toString())

        // [start, end): the first instant of the next month or day is outside.
        assertEquals(listOf(midJune, firstOfJune), repository.getImages(PhotoCleanerFilter.Month(2024, 6)).map { it.id })
        assertEquals(listOf(firstOfJune), repository.getImages(PhotoCleanerFilter.Day(2024, 6, 1)).map { it.id })
        assertEquals(listOf(lastOfMay), repository.getImages(PhotoCleanerFilter.Day(2024, 5, 31)).map { it.id })
        // PhotoCleanerFilter.All applies no date range, so all four images come back.
        assertEquals(4, repository.getImages(PhotoCleanerFilter.All).size)
    }

    @Test
    fun ownImagesAreDeletedDirectlyOthersNeedTheUsersConfirmation() = runBlocking {
        val own = addImage(app, 2024, 6, 1, own = true)
        val other = addImage(app, 2024, 6, 2)
        val photos = repository.getAllImageMetadata().associateBy { it.id }

        // The app's own image is deleted directly: there is no confirmation to return, and only
        // the other image's row remains.
        assertNull(repository.deleteImages(listOf(photos.getValue(own).uri)))
        assertEquals(listOf(other), store.ids())

        // Another app's image yields a confirmation sender, one recorded request, and a row that
        // stays until the user confirms.
        val sender = repository.deleteImages(listOf(photos.getValue(other).uri))
        assertNotNull(sender)
        assertEquals(listOf(listOf(photos.getValue(other).uri)), store.deleteRequests)
        assertEquals(listOf(other), store.ids())
    }
}
