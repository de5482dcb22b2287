/*
 * Robolectric Compose tests that render the watermark overlay in editing mode on a fixed 300 x 400
 * card, drive it with touch gestures and semantics actions, and read the results back from
 * WatermarkManager. Each test first calls show(), which composes the overlay and waits until the
 * image node exists. The @Before step resets the stored edits of both built-in watermarks, because
 * WatermarkManager keeps them between tests. Every test edits only the white watermark and then
 * checks that the black one still holds its default values, which shows that edits are stored by
 * watermark id.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.example.remote_camera.videoextraction.watermark.Watermark
import com.example.remote_camera.videoextraction.watermark.WatermarkCatalogPolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkManager
import com.example.remote_camera.videoextraction.watermark.WatermarkPlacement
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Editing the watermark on the player card: drag, corner resize, rotation and opacity, each saved per watermark. */
@RunWith(RobolectricTestRunner::class)
class VideoFrameWatermarkOverlayTest {
    /** Effects run on a standard test dispatcher, so a bitmap loaded on IO resumes on the main thread. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    /**
     * The watermark the tests edit.
     */
    private val white = WatermarkCatalogPolicy.builtInWhite()
    /**
     * The control watermark: its stored values must never change when the white one is edited.
     */
    private val black = WatermarkCatalogPolicy.builtInBlack()

    /**
     * WatermarkManager state outlives a single test, so each run starts from the default
     * placement, full opacity and no rotation; otherwise one test's drag would shift the next
     * test's starting point.
     */
    @Before
    fun resetStoredEdits() {
        listOf(white, black).forEach {
            WatermarkManager.resetScaleAndPosition(it.id)
            WatermarkManager.setOpacity(it.id, 1f)
            WatermarkManager.setRotation(it.id, 0f)
        }
    }

    /** A 300 x 400 card showing a 3:4 video, so the content frame is the whole card. */
    private fun show(watermark: Watermark = white) {
        // The outer Box fixes the card size, so the overlay's content frame and its margins come
        // out the same on every run.
        rule.setContent {
            Box(Modifier.size(300.dp, 400.dp)) {
                VideoFrameWatermarkOverlay(
                    watermark = watermark, revision = 0, scale = 0.75f, editing = true, enabled = true,
                    onEditingChanged = {}, onReplace = {}, modifier = Modifier.size(300.dp, 400.dp),
                )
            }
        }
        // The bitmap loads off the main thread; nothing is drawn before it.
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("video_frame_watermark_image")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Presses at the node's centre and moves in ten equal steps, so the gesture passes the touch
     * slop and counts as a drag rather than a tap; Offset(0, -150) gives ten moves of 15 px up.
     */
    private fun drag(tag: String, by: Offset) = rule.onNodeWithTag(tag).performTouchInput {
        down(center)
        repeat(10) { moveBy(by / 10f) }
        up()
    }

    @Test
    fun aDragMovesTheWatermarkAndStopsAtTheContentMargins() {
        show()
        // A purely vertical drag leaves the horizontal ratio centred at 0.5 and lowers only the
        // vertical ratio.
        drag("video_frame_watermark_image", Offset(0f, -150f))
        val moved = WatermarkManager.placement(white.id)
        assertEquals(0.5f, moved.horizontalRatio, 0.001f)
        assertTrue(moved.verticalRatio < 0.9f)

        // A 2000 px push far past the right edge is clamped, so the horizontal ratio stops at
        // exactly 1.
        drag("video_frame_watermark_image", Offset(2_000f, 0f))
        assertEquals(1f, WatermarkManager.placement(white.id).horizontalRatio, 0f)
        // 2 % of the 300 px content width is kept free at the edge.
        val bounds = rule.onNodeWithTag("video_frame_watermark_image").getBoundsInRoot()
        // 300 - 6 = 294, checked within half a unit.
        assertEquals(294f, bounds.right.value, 0.5f)
        // The white watermark's drags left the black one at its default placement.
        assertEquals(WatermarkPlacement.DEFAULT, WatermarkManager.placement(black.id))
    }

    @Test
    fun aCornerDragResizesOnlyThisOrientationsScale() {
        show()
        // Handle 3 and handle 0 take the same (30, 8) drag but move the scale in opposite
        // directions: the first grows it to between 0.3 and 0.6, the second shrinks it again but
        // keeps it above 0.2.
        drag("watermark_resize_3", Offset(30f, 8f))
        val grown = WatermarkManager.verticalScale(white.id)
        assertTrue("scale $grown", grown > 0.3f && grown < 0.6f)
        drag("watermark_resize_0", Offset(30f, 8f))
        val shrunk = WatermarkManager.verticalScale(white.id)
        assertTrue("scale $shrunk", shrunk < grown && shrunk > 0.2f)
        // On this portrait card only the vertical scale changes; the horizontal scale keeps its
        // 0.1 and black keeps its 0.3.
        assertEquals(0.1f, WatermarkManager.horizontalScale(white.id), 0f)
        assertEquals(0.3f, WatermarkManager.verticalScale(black.id), 0f)
    }

    @Test
    fun rotationSnapsAndTurnsDragsBackIntoScreenAxes() {
        show()
        // The rotation control has to be tapped before its slider exists.
        rule.onNodeWithTag("watermark_rotation").performClick()
        // Setting progress to 88 stores 90, so the rotation snaps to the nearby right angle.
        rule.onNodeWithTag("watermark_rotation_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(88f) }
        assertEquals(90f, WatermarkManager.rotation(white.id), 0f)
        val before = WatermarkManager.placement(white.id)
        // Moving up the screen moves the turned watermark up, not sideways.
        drag("video_frame_watermark_image", Offset(0f, -150f))
        val after = WatermarkManager.placement(white.id)
        // The horizontal ratio stays within 0.001 and the vertical ratio falls by more than 0.2,
        // so the drag was turned back from the rotated frame into screen axes.
        assertEquals(before.horizontalRatio, after.horizontalRatio, 0.001f)
        assertTrue(after.verticalRatio < before.verticalRatio - 0.2f)
        assertEquals(0f, WatermarkManager.rotation(black.id), 0f)
    }

    @Test
    fun opacityIsClampedAndStoredPerWatermark() {
        show()
        // The slider appears only after the opacity control is tapped.
        rule.onNodeWithTag("watermark_opacity").performClick()
        rule.onNodeWithTag("watermark_opacity_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        assertEquals(0.4f, WatermarkManager.opacity(white.id), 0.001f)
        assertEquals(1f, WatermarkManager.opacity(black.id), 0f)
        // Writing 0 directly through the manager is raised to the 0.1 floor, so the clamp sits in
        // the manager and not only in the slider.
        WatermarkManager.setOpacity(white.id, 0f)
        assertEquals(0.1f, WatermarkManager.opacity(white.id), 0f)
    }
}
