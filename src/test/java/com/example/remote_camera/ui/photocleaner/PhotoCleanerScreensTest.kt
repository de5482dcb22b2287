/*
 * Exercises the photo cleaner's range list and swipe screen on images added to FakeMediaStore,
 * which setUp installs before every test. Media permission is granted through the shadow
 * Application only in the tests that need the list; the swipe test renders PhotoCleanerScreen
 * directly for a month filter. Chosen ranges are collected from onStartCleaning, on-screen order
 * is compared through boundsInRoot, and the delete confirmation is answered by dispatching an
 * activity result for the activity's last IntentSender request.
 */
package com.example.remote_camera.ui.photocleaner

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.util.FakeMediaStore
import com.example.remote_camera.util.FakeMediaStore.Companion.addImage
import com.example.remote_camera.util.PhotoCleanerPersistenceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoCleanerScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FakeMediaStore.install()
    }

    /**
     * fetchSemanticsNode fails unless exactly one node carries the text, so every caller here
     * expects a unique label.
     */
    private fun bounds(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot

    @Test
    fun withoutPermissionTheReasonIsShownAndNothingLoads() {
        addImage(app, 2024, 6, 1)
        rule.setContent { PhotoCleanerRangeSelectionScreen(onStartCleaning = {}, onNavigateBack = {}) }
        rule.onNodeWithText("Photo Access").assertIsDisplayed()
        // Without READ_MEDIA_IMAGES no range is listed, not even the row that starts an all-photos
        // cleaning.
        assertEquals(0, rule.onAllNodesWithTextCount("所有照片"))
    }

    @Test
    fun rangesAreListedNewestFirstAndATapStartsCleaningThatRange() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        addImage(app, 2024, 5, 20)
        addImage(app, 2024, 6, 1)
        addImage(app, 2024, 6, 15)
        addImage(app, 2024, 7, 2)
        val started = mutableListOf<PhotoCleanerFilter>()
        rule.setContent { PhotoCleanerRangeSelectionScreen(onStartCleaning = { started += it }, onNavigateBack = {}) }
        // May is the oldest month, so its row appearing means the list is fully loaded.
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("2024年05月") == 1 }

        val order = listOf("所有照片", "2024年07月", "2024年06月", "2024年05月").map { bounds(it).top }
        // Ascending top coordinates in this order put the all-photos row first, then months from
        // newest to oldest.
        assertEquals(order.sorted(), order)
        // The expand tag uses the month number without zero padding, unlike the displayed label.
        rule.onNodeWithTag("expand_2024-6").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("15日") == 1 }
        // Days within a month are also laid out newest first: day 15 sits left of day 1.
        assertTrue(bounds("15日").left < bounds("1日").left)

        rule.onNodeWithText("1日").performClick()
        rule.onNodeWithText("2024年06月").performClick()
        rule.onNodeWithText("所有照片").performClick()
        // Each tap starts cleaning at once with the matching filter: a day chip gives Day, a month
        // row Month, the all-photos row All.
        assertEquals(
            listOf(PhotoCleanerFilter.Day(2024, 6, 1), PhotoCleanerFilter.Month(2024, 6), PhotoCleanerFilter.All),
            started
        )
    }

    @Test
    fun startingAnotherRangeOverSavedMarksAsksToStartOver() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        addImage(app, 2024, 6, 1)
        addImage(app, 2024, 5, 1)
        // Leaves pending marks for May, including id "2", as if an earlier May session was
        // interrupted.
        PhotoCleanerPersistenceService.saveMarks(app, PhotoCleanerFilter.Month(2024, 5), setOf("2"), 1024L, 0)
        val started = mutableListOf<PhotoCleanerFilter>()
        rule.setContent { PhotoCleanerRangeSelectionScreen(onStartCleaning = { started += it }, onNavigateBack = {}) }
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("2024年05月") == 1 }

        // Choosing the same range as the saved marks starts directly without a prompt.
        rule.onNodeWithText("2024年05月").performClick()
        // A different range over pending marks asks before discarding them.
        rule.onNodeWithText("2024年06月").performClick()
        rule.onNodeWithText("Start Over?").assertIsDisplayed()
        rule.onNodeWithText("Confirm").performClick()
        assertEquals(listOf(PhotoCleanerFilter.Month(2024, 5), PhotoCleanerFilter.Month(2024, 6)), started)
        // Confirming discards the saved marks before cleaning June.
        assertFalse(PhotoCleanerPersistenceService.hasPendingMarks(app))
    }

    @Test
    fun swipeLeftMarksSwipeRightKeepsAndTheStripAndTotalFollow() {
        // The three images are dated June 3, 2 and 1; the first card shown is the newest, June 3,
        // with 2048 bytes.
        addImage(app, 2024, 6, 3, size = 2048)
        addImage(app, 2024, 6, 2, size = 3 * 1024 * 1024)
        addImage(app, 2024, 6, 1, size = 4096)
        rule.setContent { PhotoCleanerScreen(filter = PhotoCleanerFilter.Month(2024, 6), onNavigateBack = {}) }
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("1 / 3") == 1 }

        // Swiping left marks the current card and advances; the strip then reads one marked photo
        // of 2048 bytes, "2.0 KB".
        rule.onNodeWithTag("photo_cleaner_card").performTouchInput { swipeLeft() }
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("2 / 3") == 1 }
        rule.onNodeWithTag("photo_cleaner_marked").assertTextEquals("1 · 2.0 KB")

        // A tap marks the current card without advancing: 2048 + 3 × 1024 × 1024 bytes rounds to
        // "3.0 MB".
        rule.onNodeWithTag("photo_cleaner_card").performClick()
        rule.onNodeWithTag("photo_cleaner_marked").assertTextEquals("2 · 3.0 MB")
        // Swiping right keeps the second photo, taking its mark back, and moves on to the third.
        rule.onNodeWithTag("photo_cleaner_card").performTouchInput { swipeRight() }
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("3 / 3") == 1 }
        rule.onNodeWithTag("photo_cleaner_marked").assertTextEquals("1 · 2.0 KB")

        // Delete goes through the system confirmation: declined keeps the marks, confirmed clears them.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            // Read inside the loop because each pass waits for a new IntentSender request.
            val shadow = shadowOf(rule.activity)
            // Compared by identity so the wait ends only when the Delete click has produced a new
            // request.
            val before = shadow.lastIntentSenderRequest
            rule.onNodeWithText("Delete").performClick()
            // The delete request's PendingIntent is made off the main thread; idle its looper too.
            FakeMediaStore.waitUntil { rule.waitForIdle(); shadow.lastIntentSenderRequest !== before }
            // Answers the system confirmation with this pass's result: cancelled first, then OK.
            rule.activity.activityResultRegistry.dispatchResult(shadow.lastIntentSenderRequest.requestCode, result, null)
            rule.waitForIdle()
        }
        // After the confirmed pass the marked total reads zero photos and "0.0 KB".
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("0 · 0.0 KB") == 1 }
    }

    /**
     * Counts matching nodes without asserting, so waits can poll until a count is reached.
     */
    private fun AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String) =
        onAllNodesWithText(text).fetchSemanticsNodes().size
}
